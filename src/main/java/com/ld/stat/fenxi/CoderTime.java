/*
 * Holds accumulated typing time and the latest input timestamp, both in milliseconds.
 */
package com.ld.stat.fenxi;

/* 代码输入时长状态: 累计时长和上次输入时间(毫秒) */
public class CoderTime {
    public long time;
    public long lastTime;
}

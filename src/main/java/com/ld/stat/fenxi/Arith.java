/*
 * Divides through BigDecimal, rounding half up to scale places, so div(2, 3, 2) gives 0.67.
 */
package com.ld.stat.fenxi;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Arith {
    /* 除法, 结果按 scale 位小数四舍五入 */
    public static double div(double v1, double v2, int scale) {
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }
}

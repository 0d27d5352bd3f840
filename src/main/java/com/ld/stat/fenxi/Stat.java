/*
 * Builds one usage-statistics record from several plugin log files, appends it to a JSON array
 * kept in the fenxiJson file, and can also upload that array or edit an enterprise config file.
 * calculateStat drives the flow: it counts fix successes and failures, typed and accepted
 * characters, accepted lines, tokens and inlay adoptions, estimates coding hours, adds identity
 * fields from findBaseParameters, then reads the existing output, appends the record and rewrites
 * the whole file. Every path field is passed to Paths.get during calculateStat, so all seven input
 * paths and fenxiJson must be set first, the token and inlay paths through their setters.
 * sendServer is static and reads whatever array file it is given.
 */
package com.ld.stat.fenxi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Stat {
    private String fixFile;
    private String fixErrFile;
    private String coderFilename;
    private String adoptCoderFilename;
    private String uploadUrl;
    private String fenxiJson;
    /**
     * When true, calculateStat deletes the input logs after reading them; each run counts whole
     * files, so keeping them makes the next run count the same lines again.
     */
    private boolean delFile = true;
    private String uuid;
    private String userName;
    private String ideaType;
    private String pluginVserion;
    private String remark;
    private String type;
    private String tokenTotalFilename;
    private String tokenGenerateFilename;
    /**
     * One line per accepted inlay completion; addCompletionStats counts these lines and their
     * characters.
     */
    private String postInlayAdoptionFileName;
    /**
     * Must be set before calculateStat, which reads this path and also deletes it when delFile is
     * true.
     */
    public void setPostInlayAdoptionFileName(String postInlayAdoptionFileName) {
        this.postInlayAdoptionFileName = postInlayAdoptionFileName;
    }

    /**
     * 输入框-提问功能 提问总tokens 文件
     */
    public String getTokenTotalFilename() {
        return tokenTotalFilename;
    }

    /**
     * 输入框-提问功能 提问总tokens 文件
     */
    public void setTokenTotalFilename(String tokenTotalFilename) {
        this.tokenTotalFilename = tokenTotalFilename;
    }

    /**
     * 输入框-提问功能 回答tokens 文件
     */
    public String getTokenGenerateFilename() {
        return tokenGenerateFilename;
    }

    /**
     * 输入框-提问功能 回答tokens 文件
     */
    public void setTokenGenerateFilename(String tokenGenerateFilename) {
        this.tokenGenerateFilename = tokenGenerateFilename;
    }

    /**
     * 参数格式
     * @param fixFile fix 采纳文件路径
     * @param fixErrFile  fix err 采纳文件路径
     * @param coderFilename 代码输入时间文件路径
     * @param adoptCoderFilename 代码采纳文件路径
     * @param fenxiJson 最终数据生存文件路径
     */
    public Stat(String fixFile, String fixErrFile, String coderFilename, String adoptCoderFilename, String fenxiJson) {
        // Only five paths are taken here; the token and inlay paths are left null until their
        // setters are called.
        this.fixFile = fixFile;
        this.fixErrFile = fixErrFile;
        this.coderFilename = coderFilename;
        this.adoptCoderFilename = adoptCoderFilename;
        this.fenxiJson = fenxiJson;
    }


    /* 读取统计数据文件并上传到服务器 */
    public static String sendServer(Path filePath, String uploadUrl, int timeout) throws IOException {
        // A missing, empty or non-array file yields an empty array, so the request body is then
        // "[]"; the same timeout value bounds both connecting and reading the response.
        JSONArray dataArray = getStatArray(filePath);
        HttpEntity httpEntity = new StringEntity(dataArray.toString(), ContentType.APPLICATION_JSON);
        return Request.Post(uploadUrl).body(httpEntity).connectTimeout(timeout).socketTimeout(timeout).execute().returnContent().asString(StandardCharsets.UTF_8);
    }

    /**
     * The "type" entry is 1 or 0 from openAixcoder, not the type field; null values stay null here
     * and calculateStat turns them into empty strings.
     */
    public Map<String, Object> findBaseParameters(boolean openAixcoder, String email) {

        Map<String, Object> baseParameters = new HashMap<>();
        baseParameters.put("email", email);
        baseParameters.put("uuid", uuid);
        baseParameters.put("userName", userName);
        baseParameters.put("ideaType", ideaType);
        baseParameters.put("pluginVersion", pluginVserion);
        baseParameters.put("remark", remark);
        baseParameters.put("type", openAixcoder ? 1 : 0);

        return baseParameters;
    }

    /**
     * The reply JSON decides the edit: data 0 sets remoteEnabled false, 1 sets it true, any other
     * number removes the key; with no data key the file is left untouched.
     */
    public String updateEnterpriseConfig(String enterpriseConfigFilename, String data) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(enterpriseConfigFilename));
        JSONObject jsonConfig = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject dataJson = JSON.parseObject(data);
        if (!dataJson.containsKey("data")) {
            return "不需要修改";
        } else {
            switch (dataJson.getIntValue("data")) {
                case 0 -> {
                    jsonConfig.put("remoteEnabled", false);
                }
                case 1 -> {
                    jsonConfig.put("remoteEnabled", true);
                }
                default -> {
                    jsonConfig.remove("remoteEnabled");
                }
            }
        }
        // TRUNCATE_EXISTING clears the old bytes so a shorter new config leaves no leftover tail;
        // without CREATE the file must still exist, which the earlier read already required.
        Files.write(Paths.get(enterpriseConfigFilename), jsonConfig.toJSONString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        return "修改完毕";
    }

    public JSONArray calculateStat(boolean openAixcoder, String email) throws IOException {
        Path jsonPath = Paths.get(this.fenxiJson);
        // A created file is empty, and an empty file is read back as an empty array.
        if (!Files.exists(jsonPath)) {
            Files.createFile(jsonPath);
        }

        JSONObject newItem = new JSONObject();
        // newItem starts empty, so each getIntValue here returns 0 and the stored value is just
        // the helper's count.
        newItem.put("fixNum", newItem.getIntValue("fixNum") + fixSuccessNum(fixFile));
        newItem.put("fixErrNum", newItem.getIntValue("fixErrNum") + fixErrNum(fixErrFile));
        newItem.put("code_all", newItem.getIntValue("code_all") + coderCharAll(coderFilename));
        newItem.put("sum_adoption_num", newItem.getIntValue("sum_adoption_num") + adoptCharNum(adoptCoderFilename));

        // Reads the adopt file a second time, so this always equals sum_adoption_num.
        newItem.put("sum_adoption_num_real", newItem.getIntValue("sum_adoption_num_real") + adoptCharNum(adoptCoderFilename));
        newItem.put("sum_adoption_num_accuracy", "");
        // Percentage of typed characters that were accepted, e.g. 100 accepted of 400 typed gives
        // 0.25 from Arith.div, times 100 is 25.0.
        newItem.put("ratio_recommend", ratioRecommend(newItem.getIntValue("code_all"), newItem.getIntValue("sum_adoption_num")));
        newItem.put("adoption_char_num", newItem.getIntValue("sum_adoption_num"));

        newItem.put("adoption_num", newItem.getIntValue("adoption_num") + adoptionNum(adoptCoderFilename));
        // Accepted characters per accepted line, e.g. 90 characters over 4 lines gives 22.5.
        newItem.put("average_adoption_num", averageAdoptionNum(newItem.getIntValue("adoption_char_num"), newItem.getIntValue("adoption_num")));
        // Besides returning hours, this stores a coderTime object into newItem, so it is written
        // out with the record.
        newItem.put("duration", coderDuration(coderFilename, newItem));

        // Both token counts use tokenTotal, which counts whitespace-separated words.
        newItem.put("tokenTotalNum", newItem.getIntValue("tokenTotalNum") + tokenTotal(tokenTotalFilename));
        newItem.put("tokenGenerateNum", newItem.getIntValue("tokenGenerateNum") + tokenTotal(tokenGenerateFilename));
        newItem.put("time", System.currentTimeMillis());
        newItem.put("item_uuid", UUID.randomUUID().toString());
        // Inlay counts must be read here, before the deletion below; reversing the order would
        // record zeros.
        addCompletionStats(newItem);
        //  默认把一些无用的文件删除掉
        if (delFile) {
            // Every input log is deleted only after all counts above have been taken.
            for (String s : Arrays.asList(fixFile, fixErrFile, coderFilename, adoptCoderFilename,
                    tokenGenerateFilename,tokenTotalFilename,postInlayAdoptionFileName)) {
                Files.deleteIfExists(Paths.get(s));
            }
        }

        // Values are stored as strings, so type becomes "1" or "0" in the record.
        Map<String, Object> baseParameters = findBaseParameters(openAixcoder, email);
        baseParameters.forEach((k, v) -> {
            //保留
            newItem.put(k, v == null ? "" : v.toString());
        });

        // An older output holding a single object is wrapped into an array here, so the new item
        // is always appended to an array.
        JSONArray array = this.getStatArrayCompatibleWithOldVersion(jsonPath, baseParameters);
        array.add(newItem);
        Files.deleteIfExists(jsonPath);
        // The full array is rewritten on each call, so the file grows by one record per run.
        Files.write(jsonPath, array.toJSONString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return array;
    }

    private void addCompletionStats(JSONObject item) throws IOException {
        addCompletionStats(item,postInlayAdoptionFileName,"postInlayAdoptionsNum","postInlayAdoptionCharsNum");

    }

    /**
     * Stores the line count and total characters, e.g. lines "ab" and "cde" give 2 and 5; a
     * missing or unreadable file stores 0 for both.
     */
    private void addCompletionStats(JSONObject item,String fileName,String numVarName,String charNumVarName) throws IOException {
        Path path = Paths.get(fileName);
        if(Files.isReadable(path)){
            List<String> lines = Files.readAllLines(path);
            // Identity 0 with Integer::sum as combiner lets the parallel stream add partial totals
            // correctly.
            int charsNum= lines.stream().parallel().reduce(0,(i,s)->{return i + s.length();},Integer::sum);
            item.put(numVarName,lines.size());
            item.put(charNumVarName,charsNum);
        }else{
            item.put(numVarName,0);
            item.put(charNumVarName,0);
        }
    }


    /* 兼容老版本 */
    private JSONArray getStatArrayCompatibleWithOldVersion(Path jsonPath, Map<String, Object> baseParameters) throws IOException {
        if (!Files.isReadable(jsonPath)) {
            return new JSONArray();
        }
        byte[] bytes = Files.readAllBytes(jsonPath);
        JSONArray array = null;
        if (bytes.length > 0) {
            String fileContent = new String(Files.readAllBytes(jsonPath), "UTF-8");
            try (JSONValidator validator = JSONValidator.from(fileContent)) {
                if (validator.validate()) {
                    //兼容
                    if (JSONValidator.Type.Object == validator.getType()) {
                        array = new JSONArray();
                        JSONObject oldData = JSON.parseObject(fileContent);
                        baseParameters.forEach((k, v) -> {
                            //保留
                            oldData.put(k, v == null ? "" : v.toString());
                        });
                        oldData.put("time", System.currentTimeMillis());
                        array.add(oldData);
                    } else if (JSONValidator.Type.Array == validator.getType()) {
                        array = JSON.parseArray(fileContent);
                    }
                }
            }
        }
        if (array == null) {
            array = new JSONArray();
        }
        return array;

    }

    /**
     * Unlike the reader above, only array content is accepted; a single object also yields an
     * empty array.
     */
    private static JSONArray getStatArray(Path jsonPath) throws IOException {
        if (!Files.isReadable(jsonPath)) {
            return new JSONArray();
        }
        byte[] bytes = Files.readAllBytes(jsonPath);
        JSONArray array = null;
        if (bytes.length > 0) {
            String fileContent = new String(Files.readAllBytes(jsonPath), "UTF-8");
            try (JSONValidator validator = JSONValidator.from(fileContent)) {
                if (validator.validate() && JSONValidator.Type.Array == validator.getType()) {
                    array = JSON.parseArray(fileContent);
                }
            }
        }
        if (array == null) {
            array = new JSONArray();
        }
        return array;
    }

    /* 问答对话功能 统计token的大小 */
    private int  tokenTotal(String filename) throws IOException {

        // Trims and splits on runs of whitespace, e.g. "a b\n c" gives 3; the blank check is
        // needed because splitting "" returns one element.
        Path path = Paths.get(filename);
        if(Files.exists(path)){
            String s = new String(Files.readAllBytes(path)).trim();
            if (s.length() == 0) {
                return 0;
            }
           return  s.split("\\s+").length;
        }
        return 0;
    }
    /* 问答对话功能 统计token的大小 */
    private int tokenGenerate(String tokenGenerateFilename) throws IOException {
        // Decodes with the platform default charset and counts the pieces between single spaces,
        // without trimming.
        if(Files.exists(Paths.get(tokenGenerateFilename))){
            return new String(Files.readAllBytes(Paths.get(tokenGenerateFilename))).split(" ").length;
        }
        return 0;
    }

    /* 计算代码输入时长 */
    private double coderDuration(String coderFilename,JSONObject item) throws IOException {
        //如果和上个时间差大于5分钟则+5分钟
        CoderTime coderTime = new CoderTime();
            // Resumes from a coderTime object already in item; in calculateStat the item is new,
            // so counting starts from zero.
            if(item.containsKey("coderTime")){
                CoderTime time = item.getObject("coderTime", CoderTime.class);
                coderTime.time = time.time;
                coderTime.lastTime = time.lastTime;

            }
            if(Files.exists(Paths.get(coderFilename))){
                List<String> lines = Files.readAllLines(Paths.get(coderFilename));
                // Five minutes in milliseconds, used both as the credit for the first event and as
                // the cap on any gap.
                long defaultTime = 1000 * 60 * 5;
                for (String line : lines) {
                    // Each line must be a JSON object holding a millisecond "time"; a missing time
                    // reads as 0.
                    JSONObject json = JSON.parseObject(line);
                    long time = json.getLongValue("time");
                    if (coderTime.time == 0) {
                        coderTime.time = defaultTime;
                    } else {
                        //首次
                        if (coderTime.lastTime == 0) {
                            // Reached only when resumed state has a total but no last timestamp;
                            // this event just sets the reference point.
                            coderTime.lastTime = time;
                            continue;
                        }
                        long intervalTime = time - coderTime.lastTime;
                        // Idle gaps count as at most five minutes, e.g. events at 0, 10 and 15
                        // minutes give 5 + 5 + 5 = 15 minutes.
                        if (intervalTime > defaultTime) {
                            coderTime.time += defaultTime;
                        } else {
                            coderTime.time += intervalTime;
                        }
                    }
                    coderTime.lastTime = time;
                }
            }
        item.put("coderTime",coderTime);
        // Converts milliseconds to hours, so the 15-minute example returns 0.25.
        return Arith.div(coderTime.time, 1000 * 60 * 60, 2);
    }
    /* 计算(平均)采纳数 */
    private double averageAdoptionNum(int adoption_char_num, int adoption_num) {
        // Either count being zero returns 0 and avoids dividing by zero.
        if(adoption_char_num == 0 || adoption_num == 0) {
            return 0D;
        }
            return Arith.div(adoption_char_num,adoption_num, 2);

    }
    /* 采纳行数 */
    private int adoptionNum(String adoptCoderFilename) throws IOException {
        if(!Files.exists(Paths.get(adoptCoderFilename))){
            return 0;
        }
        // Blank lines are counted too, since the filter only drops nulls.
        return (int) Files.readAllLines(Paths.get(adoptCoderFilename)).stream().filter(Objects::nonNull).count();
    }
    /* 采纳率 */
    private double ratioRecommend(int code_all, int sum_adoption_num) {
        // Zero typed or accepted characters returns 0 rather than dividing by zero.
        if(code_all ==0 || sum_adoption_num==0){
            return 0;
        }
        return Arith.div(sum_adoption_num, code_all, 2)*100;

    }
    /* 请求代码字符数 */
    public int coderCharAll(String filename) throws IOException {
        if(!Files.exists(Paths.get(filename))){
            return 0;
        }
        // Each line is a JSON object; only its "content" string length is added, e.g.
        // {"content":"abc"} adds 3, and lines without that key add nothing.
        List<String> lines = Files.readAllLines(Paths.get(filename));
        int count = 0;
        for (String line : lines) {
            JSONObject object = JSON.parseObject(line);
            if (object.containsKey("content")) {
                count += object.getString("content").length();
            }
        }
        return count;
    }
    /* 采纳字符数 */
    public int adoptCharNum(String adoptFilename) throws IOException {
        if(!Files.exists(Paths.get(adoptFilename))){
            return 0;
        }
        List<String> lines = Files.readAllLines(Paths.get(adoptFilename));
        // Sums line lengths with line breaks excluded; empty lines add nothing.
        return lines.stream().filter(e->!e.isEmpty()).mapToInt(String::length).sum();
    }

    /* 修复成功数 */
    public int fixSuccessNum(String fixFilename) throws IOException {
        if(!Files.exists(Paths.get(fixFilename))){
            return 0;
        }
        // Counts non-empty lines, so a whitespace-only line still counts as a success.
        return (int) Files.readAllLines(Paths.get(fixFilename)).stream().filter(e -> !"".equals(e)).count();
    }

    /* 修复失败数 */
    public int fixErrNum(String fixErrFilename) throws IOException {
        if(!Files.exists(Paths.get(fixErrFilename))){
            return 0;
        }
        // Same rule as fixSuccessNum, applied to the failure log.
        return (int) Files.readAllLines(Paths.get(fixErrFilename)).stream().filter(e -> !"".equals(e)).count();
    }





    public String getFixFile() {
        return fixFile;
    }

    public void setFixFile(String fixFile) {
        this.fixFile = fixFile;
    }

    public String getFixErrFile() {
        return fixErrFile;
    }

    public void setFixErrFile(String fixErrFile) {
        this.fixErrFile = fixErrFile;
    }

    public String getCoderFilename() {
        return coderFilename;
    }

    public void setCoderFilename(String coderFilename) {
        this.coderFilename = coderFilename;
    }

    public String getAdoptCoderFilename() {
        return adoptCoderFilename;
    }

    public void setAdoptCoderFilename(String adoptCoderFilename) {
        this.adoptCoderFilename = adoptCoderFilename;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFenxiJson() {
        return fenxiJson;
    }

    public void setFenxiJson(String fenxiJson) {
        this.fenxiJson = fenxiJson;
    }

    public boolean isDelFile() {
        return delFile;
    }

    public void setDelFile(boolean delFile) {
        this.delFile = delFile;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Copied into every new record and stamped onto an older single-object record when it is
     * converted.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdeaType() {
        return ideaType;
    }

    public void setIdeaType(String ideaType) {
        this.ideaType = ideaType;
    }

    public String getPluginVserion() {
        return pluginVserion;
    }

    /**
     * Written to records under the key "pluginVersion".
     */
    public void setPluginVserion(String pluginVserion) {
        this.pluginVserion = pluginVserion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

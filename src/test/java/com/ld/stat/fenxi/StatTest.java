/*
 * Exercises Stat end to end in a temporary directory. Each test writes input files, runs
 * calculateStat, and checks both the returned JSON array and the fenxi.json it persists. Further
 * tests cover an old or corrupt stats file and absent inputs. They also cover uploading to a local
 * HttpServer and setting remoteEnabled in an enterprise config. Every test builds a fresh Stat
 * through newStat, so setters called in one test never affect another.
 */
package com.ld.stat.fenxi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class StatTest {
    /**
     * These are all the inputs the tests create; after a run that deletes inputs, none of them
     * should remain.
     */
    private static final List<String> INPUTS = List.of("fix.txt", "fixErr.txt", "coder.txt", "adoptCoder.txt",
            "tokenTotal.txt", "tokenGenerate.txt", "postInlayAdoption.txt");

    /**
     * JUnit supplies an empty directory per test, so every file is absent unless a test writes it.
     */
    @TempDir
    Path dir;

    /**
     * Points every path into the temp directory and sets the identity fields. Remark and delFile
     * keep their defaults, and the assertions rely on that: an empty remark, and inputs deleted
     * after counting.
     */
    private Stat newStat() {
        Stat stat = new Stat(file("fix.txt"), file("fixErr.txt"), file("coder.txt"), file("adoptCoder.txt"), file("fenxi.json"));
        stat.setTokenTotalFilename(file("tokenTotal.txt"));
        stat.setTokenGenerateFilename(file("tokenGenerate.txt"));
        stat.setPostInlayAdoptionFileName(file("postInlayAdoption.txt"));
        stat.setUuid("u-1");
        stat.setUserName("ann");
        stat.setIdeaType("IU");
        stat.setPluginVserion("2.1");
        return stat;
    }

    private String file(String name) {
        return dir.resolve(name).toString();
    }

    private void write(String name, String content) throws IOException {
        Files.writeString(dir.resolve(name), content);
    }

    /**
     * Builds one coder.txt line as JSON with an epoch-millisecond time and the typed text; the
     * content is inserted raw, so it must not need JSON escaping.
     */
    private String coderLine(long time, String content) {
        return "{\"time\":" + time + ",\"content\":\"" + content + "\"}\n";
    }

    @Test
    void calculateStatCountsInputsAndAppendsRecords() throws IOException {
        long t0 = 1_700_000_000_000L;
        long t1 = t0 + 60_000;
        // Gaps of one and ten minutes between the three inputs drive the duration check below.
        long t2 = t1 + 10 * 60_000;
        // The blank middle line is not counted, so fixNum is 2.
        write("fix.txt", "f1\n\nf2\n");
        write("fixErr.txt", "e1\ne2\ne3\n");
        write("coder.txt", coderLine(t0, "abcd") + coderLine(t1, "efghij") + coderLine(t2, "kl"));
        write("adoptCoder.txt", "abc\ndef\nij\n");
        // Tokens are whitespace-separated, and the double space adds none, so a, b, c and d give
        // 4.
        write("tokenTotal.txt", "a b  c\nd\n");
        write("tokenGenerate.txt", "x y\n");
        write("postInlayAdoption.txt", "abc\nde\n");

        JSONArray array = newStat().calculateStat(true, "ann@example.com");

        assertEquals(1, array.size());
        JSONObject record = array.getJSONObject(0);
        assertEquals(2, record.getIntValue("fixNum"));
        assertEquals(3, record.getIntValue("fixErrNum"));
        // This is the sum of typed content lengths, 4 + 6 + 2 = 12.
        assertEquals(12, record.getIntValue("code_all"));
        // Adopted characters are 3 + 3 + 2 = 8, spread over 3 adopted lines.
        assertEquals(8, record.getIntValue("sum_adoption_num"));
        assertEquals(8, record.getIntValue("adoption_char_num"));
        assertEquals(3, record.getIntValue("adoption_num"));
        // 8 / 12 = 0.6667, expressed as a percentage and rounded to 67.0.
        assertEquals(67.0, record.getDoubleValue("ratio_recommend"), 1e-9);
        // 8 characters over 3 adoptions is 2.666..., rounded to two places.
        assertEquals(2.67, record.getDoubleValue("average_adoption_num"), 1e-9);
        // 首条记 5 分钟, 间隔 1 分钟, 间隔 10 分钟按 5 分钟计: 共 11 分钟 = 0.18 小时
        assertEquals(0.18, record.getDoubleValue("duration"), 1e-9);
        assertEquals(4, record.getIntValue("tokenTotalNum"));
        assertEquals(2, record.getIntValue("tokenGenerateNum"));
        assertEquals(2, record.getIntValue("postInlayAdoptionsNum"));
        // The two lines, abc and de, hold 5 characters.
        assertEquals(5, record.getIntValue("postInlayAdoptionCharsNum"));
        assertEquals("ann@example.com", record.getString("email"));
        assertEquals("u-1", record.getString("uuid"));
        assertEquals("2.1", record.getString("pluginVersion"));
        // No remark was set, so it comes back as an empty string.
        assertEquals("", record.getString("remark"));
        // Passing true as the first calculateStat argument yields type "1"; the second run below
        // passes false and gets "0".
        assertEquals("1", record.getString("type"));

        JSONArray stored = JSON.parseArray(Files.readString(dir.resolve("fenxi.json")));
        // The returned array matches exactly what was persisted.
        assertEquals(JSON.parseArray(array.toJSONString()), stored);
        JSONObject coderTime = stored.getJSONObject(0).getJSONObject("coderTime");
        // The 11 minutes are stored in milliseconds, with lastTime equal to the newest input time.
        assertEquals(11 * 60_000L, coderTime.getLongValue("time"));
        assertEquals(t2, coderTime.getLongValue("lastTime"));
        // With delFile at its default, every input file is deleted after counting.
        for (String input : INPUTS) {
            assertFalse(Files.exists(dir.resolve(input)), input);
        }

        // A second run sees only the new fix.txt and appends its record after the stored one.
        write("fix.txt", "f3\n");
        JSONArray second = newStat().calculateStat(false, "ann@example.com");
        assertEquals(2, second.size());
        assertEquals(2, second.getJSONObject(0).getIntValue("fixNum"));
        assertEquals(1, second.getJSONObject(1).getIntValue("fixNum"));
        assertEquals("0", second.getJSONObject(1).getString("type"));
        // The stats file keeps both records, not just the newest.
        assertEquals(2, JSON.parseArray(Files.readString(dir.resolve("fenxi.json"))).size());
    }

    @Test
    void oldStatsFileIsKeptAsFirstElementOrStartedAfresh() throws IOException {
        // A single object rather than an array is kept as the first element, with email and
        // userName filled in.
        write("fenxi.json", "{\"fixNum\":5}");
        JSONArray array = newStat().calculateStat(true, "ann@example.com");
        assertEquals(2, array.size());
        JSONObject old = array.getJSONObject(0);
        assertEquals(5, old.getIntValue("fixNum"));
        assertEquals("ann@example.com", old.getString("email"));
        assertEquals("ann", old.getString("userName"));

        // Unparseable content is discarded and a new one-element array is started.
        write("fenxi.json", "not json");
        assertEquals(1, newStat().calculateStat(true, "ann@example.com").size());
    }

    @Test
    void missingInputsCountZeroAndDelFileFalseKeepsInputs() throws IOException {
        // No inputs are written here, so every count is zero and the ratios come out as 0.0 even
        // though their denominators are zero.
        JSONObject empty = newStat().calculateStat(true, "ann@example.com").getJSONObject(0);
        for (String key : List.of("fixNum", "fixErrNum", "code_all", "sum_adoption_num", "adoption_num",
                "tokenTotalNum", "tokenGenerateNum", "postInlayAdoptionsNum", "postInlayAdoptionCharsNum")) {
            assertEquals(0, empty.getIntValue(key), key);
        }
        assertEquals(0.0, empty.getDoubleValue("ratio_recommend"));
        assertEquals(0.0, empty.getDoubleValue("average_adoption_num"));
        assertEquals(0.0, empty.getDoubleValue("duration"));

        write("fix.txt", "f1\n");
        write("adoptCoder.txt", "abc\n");
        Stat stat = newStat();
        // Turning deletion off leaves the counted inputs in place.
        stat.setDelFile(false);
        stat.calculateStat(true, "ann@example.com");
        assertTrue(Files.exists(dir.resolve("fix.txt")));
        assertTrue(Files.exists(dir.resolve("adoptCoder.txt")));
    }

    @Test
    void sendServerPostsStoredArrayAndReturnsReply() throws IOException {
        write("fenxi.json", "[{\"fixNum\":1},{\"fixNum\":2}]");
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 binds a free port, which is read back from getAddress to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Echoing the request method lets the test confirm that sendServer uses POST.
            byte[] reply = ("收到 " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            // sendServer returns the reply body as a string, and the request body must parse to
            // the stored array.
            String reply = Stat.sendServer(dir.resolve("fenxi.json"), url, 5000);
            assertEquals("收到 POST", reply);
            assertEquals(JSON.parseArray("[{\"fixNum\":1},{\"fixNum\":2}]"), JSON.parseArray(received.get()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void updateEnterpriseConfigSetsClearsOrRemovesRemoteEnabled() throws IOException {
        Path config = dir.resolve("enterprise.json");
        Files.writeString(config, "{\"server\":\"s\"}");
        Stat stat = newStat();

        // A data value of 1 writes remoteEnabled true and reports 修改完毕.
        assertEquals("修改完毕", stat.updateEnterpriseConfig(config.toString(), "{\"data\":1}"));
        assertEquals(Boolean.TRUE, JSON.parseObject(Files.readString(config)).getBoolean("remoteEnabled"));
        stat.updateEnterpriseConfig(config.toString(), "{\"data\":0}");
        assertEquals(Boolean.FALSE, JSON.parseObject(Files.readString(config)).getBoolean("remoteEnabled"));
        // A data value of 2 removes the key, while other keys such as server survive.
        stat.updateEnterpriseConfig(config.toString(), "{\"data\":2}");
        JSONObject removed = JSON.parseObject(Files.readString(config));
        assertFalse(removed.containsKey("remoteEnabled"));
        assertEquals("s", removed.getString("server"));

        String before = Files.readString(config);
        // Without a data field nothing is written, and the reply is 不需要修改 instead.
        assertEquals("不需要修改", stat.updateEnterpriseConfig(config.toString(), "{\"other\":1}"));
        assertEquals(before, Files.readString(config));
    }
}

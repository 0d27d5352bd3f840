/*
 * Builds a Stat over input files in the directory given as the first argument and tallies them
 * into fenxi.json. It then uploads that file to the URL in the second argument. Finally it hands
 * the third argument, a server reply, to updateEnterpriseConfig for enterprise.json. The upload
 * comes after calculateStat because it posts the array that call stores.
 */
import com.ld.stat.fenxi.Stat;

import java.nio.file.Path;
import java.nio.file.Paths;

/* 示例: 统计 DIR 下的输入文件, 上传统计数据, 再按服务器应答修改企业配置 */
public class StatExample {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        Stat stat = new Stat(dir.resolve("fix.txt").toString(), dir.resolve("fixErr.txt").toString(),
                dir.resolve("coder.txt").toString(), dir.resolve("adoptCoder.txt").toString(),
                dir.resolve("fenxi.json").toString());
        stat.setTokenTotalFilename(dir.resolve("tokenTotal.txt").toString());
        stat.setTokenGenerateFilename(dir.resolve("tokenGenerate.txt").toString());
        stat.setPostInlayAdoptionFileName(dir.resolve("postInlayAdoption.txt").toString());
        stat.setUuid("demo-uuid");
        stat.setUserName("demo");
        stat.setIdeaType("IU");
        stat.setPluginVserion("1.0.0");
        stat.setRemark("example");

        System.out.println(stat.calculateStat(true, "demo@example.com"));
        // The reply body from the server is printed as returned.
        System.out.println(Stat.sendServer(dir.resolve("fenxi.json"), args[1], 5000));
        // A reply whose data field is 1 or 0 sets remoteEnabled true or false, and 2 removes it.
        System.out.println(stat.updateEnterpriseConfig(dir.resolve("enterprise.json").toString(), args[2]));
    }
}

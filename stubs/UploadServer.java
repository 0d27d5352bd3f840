/*
 * Stand-in for the plug-in maker's statistics server, which can't be had here.
 * It takes the POST that Stat.sendServer makes (a JSON array), prints each record
 * and answers {"received":N} with the number of records it got.
 * Run: java -cp "target/lib/*" stubs/UploadServer.java 8090   (listens on 127.0.0.1 only)
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            JSONArray records = JSON.parseArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            records.forEach(System.out::println);
            byte[] reply = ("{\"received\":" + records.size() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("statistics stand-in listening on 127.0.0.1:" + args[0]);
    }
}

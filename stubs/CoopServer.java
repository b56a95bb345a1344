/*
 * Stand-in for the owner's server, which is not to be had here. It takes Coop Watch's POSTs of raw
 * 16 kHz mono 16-bit PCM, answers 401 to any token but its own, appends each mic's PCM to <mic>.pcm in
 * its folder and prints what arrived. Listens on loopback only.
 * Run: java stubs/CoopServer.java PORT TOKEN [FOLDER]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class CoopServer {
    private final HttpServer http;

    public CoopServer(int port, String token, Path dir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            byte[] pcm = ex.getRequestBody().readAllBytes();
            String mic = String.valueOf(ex.getRequestHeaders().getFirst("X-Mic")).replaceAll("[^A-Za-z0-9_-]", "_");
            int code = 204;
            if (!"POST".equals(ex.getRequestMethod())) code = 405;
            else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else Files.write(dir.resolve(mic + ".pcm"), pcm, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println(mic + ": " + pcm.length + " bytes, answered " + code);
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        new CoopServer(Integer.parseInt(args[0]), args[1], Path.of(args.length > 2 ? args[2] : "."));
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }
}

// Stand-in for the scanner registration server, which can't be had: a small HTTP server that
// answers GET <base>/registration/scanners/<ADDRESS> with 200 for a registered address and 404
// otherwise, and records the request paths it saw. Tests start it in-process on 127.0.0.1 (an
// ephemeral port) and point the app at it with the system property "registration.server".
package com.belvomex.registrationserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class RegistrationServer {
    public static final String PROPERTY = "registration.server";
    private static final String SCANNERS = "/registration/scanners/";

    private final HttpServer server;
    private final Set<String> registered = new CopyOnWriteArraySet<String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile boolean log;

    /** Starts the server on 127.0.0.1:port (0 picks a free port) knowing the given addresses. */
    public static RegistrationServer start(int port, String... registeredAddresses) throws IOException {
        return new RegistrationServer(port, registeredAddresses);
    }

    private RegistrationServer(int port, String... registeredAddresses) throws IOException {
        registered.addAll(Arrays.asList(registeredAddresses));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            boolean known = "GET".equals(exchange.getRequestMethod()) && path.startsWith(SCANNERS)
                    && registered.contains(path.substring(SCANNERS.length()));
            if (log) {
                System.out.println(requests.get(requests.size() - 1) + " -> " + (known ? 200 : 404));
            }
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
    }

    /** The base address to give the app, e.g. http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests seen so far, as "METHOD path". */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    /** java RegistrationServer [port [ADDRESS...]]: serves until stopped (port 0 picks one). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        RegistrationServer s = start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        s.log = true;
        System.out.println("Registration stand-in at " + s.base() + " (registered: " + s.registered
                + "); run the app with -D" + PROPERTY + "=" + s.base());
    }
}

/*
 * Stand-in for the salary server, which can't be had here. It keeps each user's shifts in memory
 * and answers the two requests of salary.com.ApiRequests on /shift?userId=<id>:
 *   GET  the ongoing shift as {"StartTime":"dd/MM/yyyy HH:mm"}, or {} when none is ongoing;
 *   POST starts a shift now when none is ongoing, ends the ongoing one otherwise.
 * Start: java stubs/ShiftServer.java [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShiftServer {
    // Each user's shifts, oldest first, as {start, end} in milliseconds; end is 0 while ongoing.
    private final Map<String, List<long[]>> shifts = new HashMap<>();
    public final HttpServer server;

    public ShiftServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/shift", exchange -> {
            String userId = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^userId=", ""), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                setShift(userId, System.currentTimeMillis());
            }
            Long start = ongoingStart(userId);
            byte[] body = (start == null ? "{}" : "{\"StartTime\":\"" + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(start)) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /* Starts a shift at the given time when none is ongoing, or ends the ongoing one then. */
    public synchronized void setShift(String userId, long time) {
        List<long[]> userShifts = shifts.computeIfAbsent(userId, id -> new ArrayList<>());
        if (ongoingStart(userId) == null) {
            userShifts.add(new long[] { time, 0 });
        } else {
            userShifts.get(userShifts.size() - 1)[1] = time;
        }
    }

    /* The start of the user's ongoing shift, or null when none is ongoing. */
    public synchronized Long ongoingStart(String userId) {
        List<long[]> userShifts = shifts.getOrDefault(userId, List.of());
        long[] last = userShifts.isEmpty() ? null : userShifts.get(userShifts.size() - 1);
        return (last != null && last[1] == 0) ? last[0] : null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ShiftServer(port);
        System.out.println("Shift server stand-in on http://localhost:" + port);
    }
}

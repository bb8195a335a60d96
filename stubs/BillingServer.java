/*
 * Stand-in for the billing server, which can't be had here. It serves /billing/api/checkRate.jsp
 * (the rows of a country from a rate table, "code,name,rate" joined by "</br>") and
 * /billing/api/checkBalance.jsp (an account's balance from an accounts file) on 127.0.0.1.
 *
 * Run: java stubs/BillingServer.java PORT stubs/rates.csv stubs/accounts.csv
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingServer {

    public static void main(String[] args) throws IOException {
        List<String[]> rates = read(args[1], 4);     // country,code,name,rate
        List<String[]> accounts = read(args[2], 2);  // username,balance
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/billing/api/checkRate.jsp", exchange -> {
            String country = query(exchange).get("country");
            List<String> rows = new ArrayList<>();
            for (String[] rate : rates) {
                if (rate[0].equalsIgnoreCase(country)) {
                    rows.add(rate[1] + "," + rate[2] + "," + rate[3]);
                }
            }
            answer(exchange, 200, String.join("</br>", rows));
        });
        server.createContext("/billing/api/checkBalance.jsp", exchange -> {
            String username = query(exchange).get("username");
            for (String[] account : accounts) {
                if (account[0].equals(username)) {
                    answer(exchange, 200, account[1]);
                    return;
                }
            }
            answer(exchange, 404, "");
        });
        server.start();
        System.out.println("billing stand-in on 127.0.0.1:" + args[0]);
    }

    private static List<String[]> read(String file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.trim().split(",", fields));
            }
        }
        return rows;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

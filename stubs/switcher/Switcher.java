/*
 * Stand-in for a video switcher on the LAN (a device, not rebuilt here): the HTTP/SOAP service the
 * relate mode talks to. Start it with its port, its password and the RTMP URLs it hands out, each
 * URL optionally followed by ",user,password":
 *
 *   java stubs/switcher/Switcher.java 8800 secret rtmp://127.0.0.1/live/cam
 *
 * GET /info gives the SOAP port (its own). SOAP POSTs (SOAPAction urn:WSAgent<Name>) answer
 * TestConnect, GetRtmpUrls and GetDeviceStates; a wrong password gets <result>0</result>. The
 * switcher reports itself ready (nState 0, stateno-app reaching stateno-err-first) when it has an
 * RTMP URL to hand out.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Switcher {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String password = args[1];
        StringBuilder items = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            String[] parts = args[i].split(",", 3);
            items.append("<item><enabled>1</enabled><rtmp-url>").append(escape(parts[0]))
                    .append("</rtmp-url><user-name>").append(parts.length > 1 ? escape(parts[1]) : "")
                    .append("</user-name><password>").append(parts.length > 2 ? escape(parts[2]) : "")
                    .append("</password></item>");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("GET".equals(exchange.getRequestMethod())) {
                boolean info = exchange.getRequestURI().getPath().equals("/info");
                send(exchange, info ? 200 : 404, info ? "<?xml version=\"1.0\"?><Info><WebServicesPort>" + port
                        + "</WebServicesPort></Info>" : "not found");
                return;
            }
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String name = action.startsWith("urn:WSAgent") ? action.substring("urn:WSAgent".length()) : "";
            if (!password.equals(unescape(between(body, "<password>", "</password>")))) {
                send(exchange, 200, envelope(name, "<result>0</result>"));
            } else if (name.equals("TestConnect")) {
                send(exchange, 200, envelope(name, "<result>1</result>"));
            } else if (name.equals("GetRtmpUrls")) {
                send(exchange, 200, envelope(name, "<result>1</result><rul>" + items + "</rul>"));
            } else if (name.equals("GetDeviceStates")) {
                send(exchange, 200, envelope(name, "<result>1</result><nState>0</nState><stateno-app>"
                        + (args.length - 2) + "</stateno-app><stateno-err-first>1</stateno-err-first>"));
            } else {
                send(exchange, 500, envelope(name, "<result>0</result>"));
            }
        });
        server.start();
        System.out.println("switcher listening on 127.0.0.1:" + port);
    }

    private static String envelope(String name, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns=\"urn:WSAgent\"><SOAP-ENV:Body><ns:" + name + "Response>" + content + "</ns:" + name
                + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>\n";
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        int to = text.indexOf(end);
        return from < 0 || to < from ? null : text.substring(from + start.length(), to);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text == null ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// A stand-in for the Tomcat 4/5 manager that the loader calls over HTTP; Tomcat itself is not
// rebuilt here. It keeps a table of installed applications and answers in the manager's plain
// text lines. Start: java stubs/TomcatManager.java PORT REALM USER PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TomcatManager {

    /**
     * Undeploy here only drops the table entry, unlike Tomcat's manager, which also deletes the
     * application's files.
     */
    static Map<String, String> apps = new TreeMap<String, String>();

    public static void main(String[] args) throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/manager", exchange -> {
            if ( !auth.equals(exchange.getRequestHeaders().getFirst("Authorization")) ) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + args[1] + "\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            String command = exchange.getRequestURI().getPath().replaceFirst("^/manager(/html)?", "");
            byte[] body = (answer(command, query(exchange)) + "\n").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.out.println("Tomcat manager stand-in on 127.0.0.1:" + args[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getQuery();
        if ( query != null ) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                // Values are not URL-decoded here, unlike Tomcat, which decodes request
                // parameters.
                params.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
            }
        }
        return params;
    }

    static synchronized String answer(String command, Map<String, String> params) {
        String path = params.get("path");
        if ( command.equals("/list") ) {
            StringBuilder list = new StringBuilder("OK - Listed applications for virtual host localhost");
            for (Map.Entry<String, String> app : apps.entrySet()) {
                list.append('\n').append(app.getKey()).append(':').append(app.getValue())
                    .append(":0:").append(app.getKey().substring(1));
            }
            return list.toString();
        }
        if ( command.equals("/install") ) {
            String war = params.getOrDefault("war", "");
            if ( apps.containsKey(path) ) {
                return "FAIL - Application already exists at path " + path;
            }
            if ( !war.startsWith("file:") || !new File(war.substring(5)).exists() ) {
                return "FAIL - Invalid application URL " + war;
            }
            apps.put(path, "running");
            return "OK - Installed application at context path " + path;
        }
        String done;
        if ( command.equals("/start") ) {
            done = "Started";
        }
        else if ( command.equals("/stop") ) {
            done = "Stopped";
        }
        else if ( command.equals("/reload") ) {
            done = "Reloaded";
        }
        else if ( command.equals("/undeploy") || command.equals("/remove") ) {
            done = "Undeployed";
        }
        else {
            return "FAIL - Unknown command " + command;
        }
        if ( !apps.containsKey(path) ) {
            return "FAIL - No context exists for path " + path;
        }
        if ( done.equals("Undeployed") ) {
            apps.remove(path);
        }
        else {
            apps.put(path, done.equals("Stopped") ? "stopped" : "running");
        }
        return "OK - " + done + " application at context path " + path;
    }
}

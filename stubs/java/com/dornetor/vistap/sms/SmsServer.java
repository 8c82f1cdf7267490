package com.dornetor.vistap.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMS gateway server that PollingMaster polls, on 127.0.0.1:
 * "?command=get" hands out the queued lines once, "?command=log&message=" prints the message,
 * "?number=N&message=M" queues the line "N M" (the gateway's path for an incoming message).
 * Usage: java com.dornetor.vistap.sms.SmsServer [port], then serverURL=http://127.0.0.1:port/sms
 */
public class SmsServer implements HttpHandler
{
    private final HttpServer server;
    private final StringBuilder queue = new StringBuilder();

    public SmsServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }

        String reply = "";
        synchronized (queue)
        {
            if ("get".equals(params.get("command")))
            {
                reply = queue.toString();
                queue.setLength(0);
            }
            else if ("log".equals(params.get("command")))
            {
                System.out.println("SMS server log: " + URLDecoder.decode(String.valueOf(params.get("message")), "UTF-8"));
            }
            else if (params.containsKey("number") && params.containsKey("message"))
            {
                // Bots encode their messages in ISO-8859-1
                queue.append(URLDecoder.decode(params.get("number"), "ISO-8859-1")).append(' ')
                    .append(URLDecoder.decode(params.get("message"), "ISO-8859-1")).append('\n');
            }
        }

        byte[] body = reply.getBytes();
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        SmsServer server = new SmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SMS server stand-in at http://127.0.0.1:" + server.getPort() + "/sms");
    }
}

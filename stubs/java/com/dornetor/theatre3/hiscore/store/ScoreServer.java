/*
 * A single background thread accepts loopback connections and handles one request per connection
 * under the object's lock, sending one HTTP/1.0 reply before closing it. Scores exist only in this
 * process's memory and are gone once it ends.
 */
package com.dornetor.theatre3.hiscore.store;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's online highscore server (OnlineHighscore), on 127.0.0.1, keeping scores in memory.
 * Like a web server it answers any path, the client's "//scoreserver.php" too, taking the
 * parameters from a GET query or a POST body.
 * a=s checks the MD5 checksum and stores the score for page p (every table of the page shows it),
 * a=r replies "N|name|score|...|" padded to N entries, best first, a=ic the entry's custom item,
 * a=lc the list text (none is kept, so it is empty).
 * Usage: java com.dornetor.theatre3.hiscore.store.ScoreServer [port] [entries] [asc|desc],
 * then HiscoreMenu.SERVER_HOST = "localhost:port".
 */
public class ScoreServer implements Runnable
{
    private final ServerSocket server;
    private final int entries;
    private final boolean ascending;
    // page -> entries {name, score, item}, best first; name and item kept as received (once decoded)
    private final Map<String, List<String[]>> pages = new HashMap<String, List<String[]>>();

    public ScoreServer(int port, int entries, boolean ascending) throws IOException
    {
        this.entries = entries;
        this.ascending = ascending;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this, "ScoreServer").start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void stop()
    {
        try
        {
            server.close();
        }
        catch (IOException e)
        {
        }
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try (Socket socket = server.accept())
            {
                handle(socket);
            }
            catch (IOException e)
            {
            }
        }
    }

    private synchronized void handle(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String target = in.readLine().split(" ")[1];
        int length = 0;
        for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine())
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        String query;
        if (target.indexOf('?') >= 0)
            query = target.substring(target.indexOf('?') + 1);
        else
        {
            char[] body = new char[length];
            int n = 0, read;
            while (n < length && (read = in.read(body, n, length - n)) > 0)
                n += read;
            query = new String(body, 0, n);
        }
        Map<String, String> raw = new HashMap<String, String>();
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) raw.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String a = String.valueOf(raw.get("a"));
        List<String[]> list = pages.get(raw.get("p"));
        if (list == null) pages.put(raw.get("p"), list = new ArrayList<String[]>());

        String reply = "";
        if (a.equals("s"))
        {
            String name = URLDecoder.decode(raw.get("n"), "UTF-8");
            String score = raw.get("s");
            String check = "%ENCRYPTEDNAME%=" + name + "+%ENCRYPTEDSCORE%=" + score + "+%ENCRYPTEDPAGE%=" + raw.get("p");
            if (hex(check).equals(raw.get("c")))
            {
                float value = Float.parseFloat(URLDecoder.decode(score, "UTF-8"));
                int i = 0;
                while (i < list.size() && !(ascending ? value <= Float.parseFloat(list.get(i)[1]) : value >= Float.parseFloat(list.get(i)[1])))
                    i++;
                String item = raw.get("u") == null ? "" : URLDecoder.decode(raw.get("u"), "UTF-8");
                list.add(i, new String[] { name, URLDecoder.decode(score, "UTF-8"), item });
                reply = "ok";
            }
            else
                reply = "checksum mismatch";
        }
        else if (a.equals("r"))
        {
            StringBuilder s = new StringBuilder().append(entries).append('|');
            for (int i = 0; i < entries; i++)
            {
                if (i < list.size())
                    s.append(list.get(i)[0]).append('|').append(list.get(i)[1]).append('|');
                else
                    s.append(ascending ? "|99999|" : "|0|");
            }
            reply = s.toString();
        }
        else if (a.equals("ic"))
        {
            int i = Integer.parseInt(raw.get("i"));
            reply = i < list.size() ? list.get(i)[2] : "";
        }

        byte[] body = reply.getBytes("US-ASCII");
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    private static String hex(String text)
    {
        try
        {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("US-ASCII")))
                s.append(String.format("%02x", b));
            return s.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static void main(String[] args) throws IOException
    {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
            args.length > 1 ? Integer.parseInt(args[1]) : 20, args.length <= 2 || !args[2].equals("desc"));
        System.out.println("Score server stand-in at http://localhost:" + server.getPort() + "/scoreserver.php");
    }
}

/*
 * A stand-in for the calendar server, for trying and testing the library; it is not the real
 * server. Run from the project's root:
 *     java stubs/CalendarServer.java <port, 0 for any> <data file> <idle seconds>
 * It prints the service URL it listens on. Users, passwords, preferences and calendars come from
 * the data file (stubs/calendar-data.properties says how); sessions and changes live in memory.
 *
 * Wire format: each request is a POST of URL-encoded parameters, "cmd" naming the call, "session"
 * the session ID, and the call's arguments; the answer is blocks in java.util.Properties syntax,
 * separated by a line "%%". Block 0 holds ERROR-CODE and, for an error, ERROR-MESSAGE.
 *
 * Error numbers:
 *   0  none
 *   1  session unknown or expired (idle longer than the idle seconds)
 *   2  login refused: wrong user or password, or unknown proxy user
 *   3  unknown command or missing argument
 *   4  calendar ID already taken
 *   5  no such calendar
 *   6  calendar owned by another user
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CalendarServer {

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (Reader in = new FileReader(args[1], UTF_8)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            String[] part = key.split("\\.", 3);
            String value = data.getProperty(key);
            if (part[0].equals("password"))
                passwords.put(part[1], value);
            else if (part[0].equals("server"))
                serverPrefs.setProperty(part[1], value);
            else if (part[0].equals("pref"))
                properties(prefs, part[1]).setProperty(part[2], value);
            else if (part[0].equals("calendar"))
                properties(calendars, part[1]).setProperty(part[2], value);
        }
        calendars.forEach((id, calendar) -> calendar.setProperty("CALENDAR-ID", id));
        idleMillis = (long) (Double.parseDouble(args[2]) * 1000);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", CalendarServer::handle);
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Answers one request. The server's default executor runs one at a time. */
    static void handle(HttpExchange exchange) throws IOException {
        Properties args = new Properties();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                args.setProperty(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
        }
        List<Properties> blocks = new ArrayList<>();
        blocks.add(new Properties());
        try {
            answer(args, blocks);
            blocks.get(0).setProperty("ERROR-CODE", "0");
        } catch (Refusal refusal) {
            blocks.get(0).setProperty("ERROR-CODE", String.valueOf(refusal.error));
            blocks.get(0).setProperty("ERROR-MESSAGE", refusal.getMessage());
        }
        StringWriter text = new StringWriter();
        for (int i = 0; i < blocks.size(); i++) {
            if (i > 0)
                text.write("%%\n");
            blocks.get(i).store(text, null);
        }
        byte[] body = text.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Does the call that args name, adding the answer's blocks after block 0. */
    static void answer(Properties args, List<Properties> blocks) throws Refusal {
        String command = String.valueOf(args.remove("cmd"));
        String id = (String) args.remove("session");
        Session session = live(id);
        Properties status = blocks.get(0);
        if (command.equals("login")) {
            String user = args.getProperty("user");
            String password = passwords.get(user);
            String asUser = args.getProperty("proxy", user);
            if (password == null || !password.equals(args.getProperty("password")) || !passwords.containsKey(asUser))
                throw new Refusal(2, "Login refused");
            session = new Session();
            session.user = asUser;
            session.filter = args.getProperty("filter");
            session.lastUsed = System.currentTimeMillis();
            id = UUID.randomUUID().toString();
            sessions.put(id, session);
            status.setProperty("SESSION-ID", id);
            status.putAll(ids(asUser));
            return;
        }
        if (command.equals("check")) {
            status.setProperty("CHECK-ID", session == null ? "0" : "1");
            return;
        }
        if (session == null)
            throw new Refusal(1, "Session unknown or expired");
        switch (command) {
        case "logout":
            sessions.remove(id);
            break;
        case "getprefs":
            blocks.add(ids(session.user));
            blocks.add(properties(prefs, session.user));
            blocks.add(serverPrefs);
            break;
        case "setprefs":
            properties(prefs, session.user).putAll(args);
            break;
        case "search": {
            // Calendars whose ID or name holds the criteria, ignoring case, and whose properties
            // equal each further parameter; with filter "1", only the session user's own.
            String criteria = args.getProperty("criteria", "").toLowerCase();
            String sortKey = "0".equals(args.getProperty("sort")) ? "CALENDAR-ID" : "NAME";
            int max = Integer.parseInt(args.getProperty("max", "0"));
            for (String name : new String[] {"criteria", "sort", "max"})
                args.remove(name);
            List<Properties> found = new ArrayList<>();
            for (Properties calendar : calendars.values()) {
                boolean match = calendar.getProperty("CALENDAR-ID").toLowerCase().contains(criteria)
                        || calendar.getProperty("NAME").toLowerCase().contains(criteria);
                for (String name : args.stringPropertyNames())
                    match &= args.getProperty(name).equals(calendar.getProperty(name));
                if ("1".equals(session.filter))
                    match &= session.user.equals(calendar.getProperty("OWNER"));
                if (match)
                    found.add(calendar);
            }
            found.sort(Comparator.comparing(calendar -> calendar.getProperty(sortKey)));
            blocks.addAll(max > 0 && max < found.size() ? found.subList(0, max) : found);
            break;
        }
        case "create": {
            String calendarID = (String) args.remove("name");
            if (calendarID == null)
                throw new Refusal(3, "No calendar name");
            if (calendars.containsKey(calendarID))
                throw new Refusal(4, "Calendar " + calendarID + " already exists");
            Properties calendar = new Properties();
            calendar.setProperty("NAME", calendarID);
            calendar.putAll(args);
            calendar.setProperty("CALENDAR-ID", calendarID);
            calendar.setProperty("OWNER", session.user);
            calendars.put(calendarID, calendar);
            blocks.add(calendar);
            break;
        }
        case "delete": {
            String calendarID = args.getProperty("calendar");
            Properties calendar = calendars.get(calendarID);
            if (calendar == null)
                throw new Refusal(5, "No calendar " + calendarID);
            if (!session.user.equals(calendar.getProperty("OWNER")))
                throw new Refusal(6, "Calendar " + calendarID + " belongs to another user");
            calendars.remove(calendarID);
            break;
        }
        default:
            throw new Refusal(3, "Unknown command " + command);
        }
    }

    /** The session of the ID, or null when it is unknown or expired. */
    static Session live(String id) {
        Session session = sessions.get(id);
        long now = System.currentTimeMillis();
        if (session != null && now - session.lastUsed > idleMillis) {
            sessions.remove(id);
            return null;
        }
        if (session != null)
            session.lastUsed = now;
        return session;
    }

    static Properties ids(String user) {
        Properties ids = new Properties();
        ids.setProperty("USER-ID", user);
        ids.setProperty("CALENDAR-ID", user);
        return ids;
    }

    static Properties properties(Map<String, Properties> map, String key) {
        return map.computeIfAbsent(key, k -> new Properties());
    }

    static class Session {
        String user;
        String filter;
        long   lastUsed;
    }

    static class Refusal extends Exception {
        final int error;

        Refusal(int error, String message) {
            super(message);
            this.error = error;
        }
    }

    static Map<String, String>     passwords   = new HashMap<>();
    static Map<String, Properties> prefs       = new HashMap<>();
    static Properties              serverPrefs = new Properties();
    static Map<String, Properties> calendars   = new HashMap<>();
    static Map<String, Session>    sessions    = new HashMap<>();
    static long                    idleMillis;
}

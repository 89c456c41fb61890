/*
 * Turns each session call into one HTTP POST to a SOCS server and hands the answer to
 * SOCSResponse, which parses it and throws any error the server reports. A request is built either
 * on a store alone, for login, or on a session, optionally with a service URL that replaces the
 * store's. Every call goes through send. send reads the session's store and ID again on each call,
 * so a request object follows the session's current state rather than the state when it was built.
 */
package com.sun.comclient.calendar.socs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A request to a SOCS server. Each call posts its command ("cmd"), the
 *  session ID ("session") and its arguments as URL-encoded parameters to the
 *  service URL, and returns the parsed answer. A null argument is not sent.
 */
class SOCSRequest {

    /** Creates a request without a session, for login.
     */
    SOCSRequest(SOCSCalendarStore calStore) {
        // Without a session, send uses this store and sends no session parameter.
        this.calStore = calStore;
    }

    /**
     * Leaves the service URL null, so send posts to the URL of the session's store.
     */
    SOCSRequest(SOCSSession session) {
        this(null, session);
    }

    /**
     * The calStore field stays null here, so send takes the store from the session. A non-null
     * serviceURL replaces that store's URL.
     */
    SOCSRequest(URL serviceURL, SOCSSession session) {
        this.serviceURL = serviceURL;
        this.session    = session;
    }

    /**
     * A null proxyUser is not sent, so the server acts as userName itself.
     */
    SOCSResponse login(String userName, String password, String proxyUser)
    throws SOCSException {
        return login(userName, password, proxyUser, null);
    }

    SOCSResponse login(String userName, String password, String proxyUser,
                       String applyAuthFilter)
    throws SOCSException {
        return send("login", null, "user", userName, "password", password,
                    "proxy", proxyUser, "filter", applyAuthFilter);
    }

    void logout() throws SOCSException {
        send("logout", null);
    }

    /**
     * The answer's block 0 carries the check result. An unknown session still comes back with
     * error 0, so this call does not throw for it.
     */
    SOCSResponse isSOCSSessionValid() throws SOCSException {
        return send("check", null);
    }

    SOCSResponse getUserPrefs() throws SOCSException {
        return send("getprefs", null);
    }

    void setUserPrefs(Properties prefs) throws SOCSException {
        send("setprefs", prefs);
    }

    SOCSResponse searchCalendars(String criteria, int sortKey,
                                 int maxNbrOfCalendarsReturned, Properties props)
    throws SOCSException {
        // Both numbers go as decimal text. For example, sortKey 0 and maximum 0 send
        // "sort=0&max=0".
        return send("search", props, "criteria", criteria, "sort", String.valueOf(sortKey),
                    "max", String.valueOf(maxNbrOfCalendarsReturned));
    }

    SOCSResponse createCalendar(String name, Properties props) throws SOCSException {
        return send("create", props, "name", name);
    }

    void deleteCalendar(String id) throws SOCSException {
        send("delete", null, "calendar", id);
    }

    /** Sends the command with its name-value pairs and the properties. The
     *  session ID is read now, so a retry after validate() sends the new one.
     */
    private SOCSResponse send(String command, Properties props, String... args)
    throws SOCSException {
        // A session whose store is null fails here with COMMUNICATION_ERROR before any connection
        // is opened.
        SOCSCalendarStore store = (session == null) ? calStore : session.getCalStore();
        if (store == null) {
            throw new SOCSException("SOCSSession has been closed", SOCSException.COMMUNICATION_ERROR);
        }
        // args is read as name-value pairs, so it must have an even length, or args[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        StringBuffer query = new StringBuffer("cmd=").append(command);
        if (session != null)
            append(query, "session", session.getID());
        for (int i = 0; i < args.length; i += 2)
            append(query, args[i], args[i + 1]);
        if (props != null) {
            // Properties go after the named arguments. Each one travels as its own parameter, so
            // the server sees them next to the arguments.
            for (String name : props.stringPropertyNames())
                append(query, name, props.getProperty(name));
        }
        try {
            URL url = (serviceURL == null) ? store.getServiceURL() : serviceURL;
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // The body must be written and closed before getInputStream, which sends the request
            // and waits for the reply.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.toString().getBytes(UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                // SOCSResponse throws SOCSException for a non-zero ERROR-CODE, and that exception
                // passes out of send unchanged.
                return new SOCSResponse(store, new String(in.readAllBytes(), UTF_8));
            }
        } catch (IOException e) {
            // Connection failures, HTTP error statuses and answers that Properties can't load all
            // end here, reported as COMMUNICATION_ERROR (-1).
            throw new SOCSException(e.toString(), SOCSException.COMMUNICATION_ERROR);
        }
    }

    private static void append(StringBuffer query, String name, String value) {
        // A null value drops the whole pair. Names and values are encoded as UTF-8 form data, so
        // "a b" is sent as "a+b".
        if (value != null)
            query.append('&').append(URLEncoder.encode(name, UTF_8))
                 .append('=').append(URLEncoder.encode(value, UTF_8));
    }

    private SOCSCalendarStore  calStore;
    private URL                serviceURL;
    private SOCSSession        session;
}

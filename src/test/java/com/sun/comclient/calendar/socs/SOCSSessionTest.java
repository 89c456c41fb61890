/*
 * Tests SOCSSession against the server program in stubs/, started once for the whole class with
 * sessions that expire after two idle seconds. Every test shares one store and the server's
 * in-memory state. Each test logs in on its own and checks the IDs, names or error numbers that
 * come back against the server's data file. describe turns a calendar vector into one comparable
 * string.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Runs the session's calls against the stand-in server of stubs/, started as the README starts
 *  it, with sessions that expire after two idle seconds.
 */
public class SOCSSessionTest {

    /**
     * One server process serves every test, so a change made by one test is seen by the tests that
     * run after it.
     */
    private static Process server;
    private static SOCSCalendarStore store;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the last argument sets the idle limit to
        // two seconds. The error stream is passed through so the server's failures show in the
        // test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CalendarServer.java",
                                    "0", "stubs/calendar-data.properties", "2")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints its service URL as its first output line. Reading that line also waits
        // until the server is listening.
        String serviceURL = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        store = new SOCSCalendarStore(new URL(serviceURL));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The calendars as "id$name,...", the form of icsSubscribed. */
    private static String describe(Vector calendars) {
        StringBuffer buf = new StringBuffer();
        for (Object element : calendars) {
            SOCSCalendar calendar = (SOCSCalendar) element;
            // The separator is added only once the buffer holds something. For example, two
            // calendars give "a$A,b$B", and an empty vector gives "".
            buf.append(buf.length() == 0 ? "" : ",").append(calendar.getCalendarID()).append('$').append(calendar.getName());
        }
        return buf.toString();
    }

    @Test
    public void loginLoadsIDsPreferencesAndTimeZone() throws Exception {
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null);
        assertNotNull(session.getID());
        assertEquals("alice", session.getUserName());
        assertEquals("alice", session.getDefaultCalendar());
        assertEquals("week", session.getServerPreference("defaultView"));
        assertEquals("America/New_York", session.getTimeZone().getID());
        // With proxy "bob", the server makes bob the session user, so the answer's CALENDAR-ID is
        // bob.
        assertEquals("bob", SOCSSession.login(store, "alice", "alice-secret", "bob").getCalendarID());

        CalendarException e = assertThrows(CalendarException.class,
                                           () -> SOCSSession.login(store, "alice", "wrong", null));
        // The server's error 2 means a wrong user or password.
        assertEquals(2, e.getError());
    }

    @Test
    public void loginWithAuthFilterSearchesOwnCalendarsOnly() throws Exception {
        // Filter "1" makes the server keep only calendars whose OWNER is the session user.
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null, "1");
        assertEquals("alice$Alice Smith,release$Release Plan,team$All Hands",
                     describe(session.searchForCalendars("", 0, 0)));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null);
        String sessionID = session.getID();
        session.logout();

        HttpURLConnection check = (HttpURLConnection) store.getServiceURL().openConnection();
        check.setDoOutput(true);
        // The check goes straight to the server, outside the session, so the logged-out ID is
        // tested on the server itself. CHECK-ID=0 means the server no longer knows it.
        check.getOutputStream().write(("cmd=check&session=" + sessionID).getBytes());
        assertTrue(new String(check.getInputStream().readAllBytes()).contains("CHECK-ID=0"));
        assertThrows(IllegalStateException.class, session::refresh);
    }

    @Test
    public void idleSessionTurnsInvalidAndLogsInAgainOnceKeepingItsFilter() throws Exception {
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null, "1");
        String sessionID = session.getID();
        assertTrue(session.isValid());
        // 2500 ms is past the two-second idle limit, so the server drops the session on its next
        // request.
        Thread.sleep(2500);
        assertFalse(session.isValid());

        // The test expects this call to succeed under a new session ID with the same owner-only
        // result. The session must therefore log in again and keep filter "1".
        assertEquals("alice$Alice Smith,release$Release Plan,team$All Hands",
                     describe(session.searchForCalendars("", 0, 0)));
        assertNotEquals(sessionID, session.getID());
        assertTrue(session.isValid());
    }

    @Test
    public void updatedPreferencesReachAnotherSessionOnRefresh() throws Exception {
        SOCSSession writer = SOCSSession.login(store, "bob", "bob-secret", null);
        SOCSSession reader = SOCSSession.login(store, "bob", "bob-secret", null);
        // Only the writer's preferences are changed and sent. The reader gets the new time zone
        // only through refresh.
        writer.getPreferences().setProperty("icsTimezone", "Asia/Tokyo");
        writer.update();
        reader.refresh();
        assertEquals("Asia/Tokyo", reader.getTimeZone().getID());
    }

    @Test
    public void subscribedCalendarsAndGroupsFollowThePreferences() throws Exception {
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null);
        assertEquals("alice$Alice Smith,team$All Hands,holidays$Absence Plan",
                     describe(session.getSubscribedCalendars()));
        assertEquals("team$Work,alice$Home", describe(session.getSubscribedGroups()));
    }

    @Test
    public void searchAppliesCriteriaPropertySortKeyAndMaximum() throws Exception {
        SOCSSession session = SOCSSession.login(store, "alice", "alice-secret", null);
        Properties props = new Properties();
        props.setProperty("OWNER", "alice");
        // Without the criteria "Alice Smith" comes first, without the property "Absence Plan",
        // sorted by ID "release", and without the maximum both "All Hands" and "Release Plan".
        assertEquals("team$All Hands", describe(session.searchForCalendars("an", 1, 1, props)));
    }

    @Test
    public void createReturnsTheNewCalendar() throws Exception {
        SOCSSession session = SOCSSession.login(store, "bob", "bob-secret", null);
        Properties props = new Properties();
        props.setProperty("NAME", "Trips");
        SOCSCalendar calendar = session.createCalendar("bob-trips", props);
        assertEquals("bob-trips", calendar.getCalendarID());
        assertEquals("Trips", calendar.getName());
        // The calendar is deleted again because the server keeps its calendars for the whole
        // class. A second create of "bob-trips" in the same run would otherwise get error 4.
        session.deleteCalendar("bob-trips");
    }

    @Test
    public void deleteRemovesTheCalendarAndAnErrorOtherThanOneIsNotRetried() throws Exception {
        SOCSSession session = SOCSSession.login(store, "bob", "bob-secret", null);
        session.createCalendar("bob-old", null);
        session.deleteCalendar("bob-old");
        String sessionID = session.getID();

        CalendarStoreException e = assertThrows(CalendarStoreException.class,
                                                () -> session.deleteCalendar("bob-old"));
        // The server's error 5 means there is no such calendar. The unchanged session ID shows
        // that the session did not log in again.
        assertEquals(5, e.getError());
        assertEquals(sessionID, session.getID());
    }
}

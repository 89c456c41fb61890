/*
 * Runs one session against a calendar server from the command line, taking the service URL, user
 * name and password as its three arguments. It prints each result as it goes.
 */
import com.sun.comclient.calendar.socs.SOCSCalendar;
import com.sun.comclient.calendar.socs.SOCSCalendarStore;
import com.sun.comclient.calendar.socs.SOCSSession;

import java.net.URL;

/** Logs in to the server at the service URL given, shows the session's calendars, creates and
 *  deletes one, and logs out. Arguments: service URL, user name, password.
 */
public class SessionExample {

    public static void main(String[] args) throws Exception {
        // The store only holds the URL, and login is the first call that contacts the server.
        SOCSCalendarStore store = new SOCSCalendarStore(new URL(args[0]));
        // The null proxy user is left out of the request, so the session acts for the user who
        // logged in.
        SOCSSession session = SOCSSession.login(store, args[1], args[2], null);
        System.out.println("Logged in:            " + session);
        System.out.println("Time zone:            " + session.getTimeZone().getID());
        System.out.println("Subscribed calendars: " + session.getSubscribedCalendars());
        System.out.println("Subscribed groups:    " + session.getSubscribedGroups());
        // Searches with sort key 1 and at most 10 calendars.
        System.out.println("Search for \"a\":       " + session.searchForCalendars("a", 1, 10));
        // The null properties add nothing to the create request, so the new calendar's ID and name
        // are both this text.
        SOCSCalendar calendar = session.createCalendar(args[1] + "-example", null);
        System.out.println("Created:              " + calendar);
        session.deleteCalendar(calendar.getCalendarID());
        System.out.println("Deleted:              " + calendar.getCalendarID());
        System.out.println("Session valid:        " + session.isValid());
        session.logout();
        System.out.println("Logged out, valid:    " + session.isValid());
    }
}

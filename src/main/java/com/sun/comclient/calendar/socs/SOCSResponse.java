package com.sun.comclient.calendar.socs;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

/** The answer of a SOCS server: blocks in java.util.Properties syntax,
 *  separated by a line "%%". Block 0 holds ERROR-CODE and, for an error,
 *  ERROR-MESSAGE; a calendar answer has a block with CALENDAR-ID and NAME
 *  for each calendar after it.
 */
class SOCSResponse {

    /** Parses the answer and throws its error unless the error number is 0.
     */
    SOCSResponse(SOCSCalendarStore calStore, String answer)
    throws IOException, SOCSException {
        this.calStore = calStore;
        for (String block : answer.split("(?m)^%%$")) {
            Properties props = new Properties();
            props.load(new StringReader(block));
            blocks.addElement(props);
        }
        Properties status = getProperties(0);
        int error;
        try {
            error = Integer.parseInt(status.getProperty("ERROR-CODE"));
        } catch (NumberFormatException e) {
            throw new SOCSException("Unreadable answer from the server", SOCSException.COMMUNICATION_ERROR);
        }
        if (error != 0)
            throw new SOCSException(status.getProperty("ERROR-MESSAGE"), error);
    }

    /** Gets a block of the answer
     *  @return the block's properties, null for a block the answer doesn't have
     */
    Properties getProperties(int block) {
        if (block >= blocks.size())
            return null;
        return (Properties) blocks.elementAt(block);
    }

    /** Gets the calendars of the answer
     *  @return a vector of SOCSCalendar objects
     */
    Vector getCalendars() {
        Vector calendars = new Vector();
        for (int i = 1; i < blocks.size(); i++) {
            Properties props = getProperties(i);
            calendars.addElement(new SOCSCalendar(calStore, props.getProperty("CALENDAR-ID"),
                                                  props.getProperty("NAME")));
        }
        return calendars;
    }

    /** Gets the first calendar of the answer
     *  @return the calendar, null when there is none
     */
    SOCSCalendar getFirstCalendar() {
        Vector calendars = getCalendars();
        return calendars.isEmpty() ? null : (SOCSCalendar) calendars.firstElement();
    }

    private SOCSCalendarStore calStore;
    private Vector            blocks = new Vector();
}

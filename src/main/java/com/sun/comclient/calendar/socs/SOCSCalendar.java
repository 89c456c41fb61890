package com.sun.comclient.calendar.socs;

/** A calendar of a SOCS server, as a session lists or creates it.
 */
public class SOCSCalendar {

    public SOCSCalendar(SOCSCalendarStore calStore, String calendarID, String name) {
        this.calStore   = calStore;
        this.calendarID = calendarID;
        this.name       = name;
    }

    /** Gets the calender store object
     *  @return the calStore, null for a group
     */
    public SOCSCalendarStore getCalStore() {
        return calStore;
    }

    /** Gets the calendar id
     *  @return the calendar ID
     */
    public String getCalendarID() {
        return calendarID;
    }

    /** Gets the calendar name
     *  @return the name
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return "SOCSCalendar[calendarID=" + calendarID + " name=" + name + "]";
    }

    private SOCSCalendarStore calStore;
    private String            calendarID;
    private String            name;
}

package com.sun.comclient.calendar;

/** Thrown when searching, creating or deleting calendars fails.
 */
public class CalendarStoreException extends CalendarException {

    public CalendarStoreException(String message, int error) {
        super(message, error);
    }
}

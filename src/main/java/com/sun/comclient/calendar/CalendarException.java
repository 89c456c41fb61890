package com.sun.comclient.calendar;

/** Thrown when a calendar operation fails. It carries the error number
 *  given by the server.
 */
public class CalendarException extends Exception {

    public CalendarException(String message, int error) {
        super(message);
        this.error = error;
    }

    /** Gets the error number
     *  @return the error number
     */
    public int getError() {
        return error;
    }

    private int error;
}

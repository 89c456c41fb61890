package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarException;

/** Thrown by a SOCS request. Error 1 means that the session is unknown
 *  or expired.
 */
public class SOCSException extends CalendarException {

    /** The error number for a server that can't be reached or an answer
     *  that can't be read.
     */
    public static final int COMMUNICATION_ERROR = -1;

    public SOCSException(String message, int error) {
        super(message, error);
    }
}

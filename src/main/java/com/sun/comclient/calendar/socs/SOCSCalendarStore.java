package com.sun.comclient.calendar.socs;

import java.net.URL;

/** A handle on one calendar server, reached at its service URL.
 */
public class SOCSCalendarStore {

    public SOCSCalendarStore(URL serviceURL) {
        this.serviceURL = serviceURL;
    }

    /** Gets the service URL of the server
     *  @return the service URL
     */
    public URL getServiceURL() {
        return serviceURL;
    }

    private URL serviceURL;
}

/*
 * Holds one calendar server session: its session, user and calendar IDs, the credentials used to
 * log in, and the user and server preference sets fetched after login. The static login methods
 * send a login request through SOCSRequest, read the IDs from the first property set of the
 * response, then call refresh to load preferences and the time zone. When the server reports error
 * 1, calendar search, create and delete call validate, which logs in again with the stored
 * credentials and replaces the session ID, and then retry once. A successful logout clears the
 * store, after which refresh and update throw IllegalStateException.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/** This class implements the semantics for a SOCS session.
 */

public class SOCSSession {
    
   
    /** Returns a session to initiate login.
     */
    public static SOCSSession getInstance(SOCSCalendarStore calStore) {
        // Only the store is set and no request is sent; every ID, credential and the filter stay
        // null.
        return new SOCSSession(calStore, null, null, null, 
                               null, null, null);
    }
    
    /**
     * Leaves applyAuthFilter null, so validate later repeats the login form without a filter.
     */
    private SOCSSession(SOCSCalendarStore calStore, String sessionID, 
                        String userID, String calendarID, 
                        String userName, String password, 
                        String proxyUser) {
        this.calStore		= calStore;
        this.sessionID  	= sessionID;
        this.userID     	= userID;
        this.calendarID 	= calendarID;
        this.userName      	= userName;
        this.password     	= password;
        this.proxyUser  	= proxyUser;
    }
    
    /**
     * Keeps the filter so that validate repeats the same filtered login form.
     */
    private SOCSSession(SOCSCalendarStore calStore, String sessionID, 
                        String userID, String calendarID, 
                        String userName, String password, 
                        String proxyUser, String applyAuthFilter) {
        this.calStore		= calStore;
        this.sessionID  	= sessionID;
        this.userID     	= userID;
        this.calendarID 	= calendarID;
        this.userName      	= userName;
        this.password     	= password;
        this.proxyUser  	= proxyUser;
        this.applyAuthFilter    = applyAuthFilter;
    }
    
   
    
    /** Logs in and returns a session
     */
    public static SOCSSession login(SOCSCalendarStore calStore, String userName, 
                         String password, String proxyUser)
    throws CalendarException {
        Properties props;
        
        // Built from the store alone because no session exists yet to pass in.
        SOCSRequest request = new SOCSRequest(calStore);
        try {
            SOCSResponse response = request.login(userName, password, proxyUser);	
            // The property set at index 0 holds SESSION-ID, USER-ID and CALENDAR-ID; a missing key
            // gives a null field rather than an error.
            props = response.getProperties(0);
            
            SOCSSession session = new SOCSSession(calStore, props.getProperty("SESSION-ID"),
                                                  props.getProperty("USER-ID"), props.getProperty("CALENDAR-ID"),
                                                  userName, password, proxyUser);
            
            // Preferences and time zone are loaded before the session is returned; if this fails,
            // the CalendarException escapes and the session is dropped even though the server
            // accepted the login.
            session.refresh(); // get User Preferences
            
            return session;
        } catch (SOCSException e) {
            // Keeps both the message and the numeric error code so callers can still tell failures
            // apart.
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }
    
    /** Logs in applying an authorization filter and returns a session
     */
    public static SOCSSession login(SOCSCalendarStore calStore, String userName, 
                                    String password, String proxyUser, 
                                    String applyAuthFilter)
    throws CalendarException {
        Properties props;
        
        SOCSRequest request = new SOCSRequest(calStore);
        try {
            // Same flow as the login without a filter, except that the filter goes to the server
            // and is stored in the session for validate.
            SOCSResponse response = request.login(userName, password, proxyUser, applyAuthFilter);	
            props = response.getProperties(0);
            
            SOCSSession session = new SOCSSession(calStore, props.getProperty("SESSION-ID"),
                                                  props.getProperty("USER-ID"), props.getProperty("CALENDAR-ID"),
                                                  userName, password, proxyUser, applyAuthFilter);
            
            session.refresh(); // get User Preferences
            
            return session;
        } catch (SOCSException e) {
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }	
    
    /**
     * Logs in again with the stored user name, password and proxy user, choosing the filtered form
     * when a filter was given at login. Only sessionID is replaced; the user and calendar IDs and
     * both preference sets keep their old values. The calendar methods below call it before their
     * single retry.
     */
    void validate() throws SOCSException {	
        URL serviceURL = calStore.getServiceURL();
        // Unlike login, the request is bound to this session as well as to the store's service
        // URL.
        SOCSRequest request = new SOCSRequest(serviceURL, this);
        SOCSResponse response = null;
        try {
            if (applyAuthFilter != null)
                response = request.login(userName, password, proxyUser, applyAuthFilter);
            else
                response = request.login(userName, password, proxyUser);
        } catch (SOCSException e) {
            // Rethrown unchanged, so callers receive the original error code.
            throw e;
        }
        Properties props =  response.getProperties(0);	
        // A response without SESSION-ID sets sessionID to null instead of failing here.
        sessionID = props.getProperty("SESSION-ID");						
    }
    
    /** Logs out
     */
    public void logout() {
        // If the logout request fails, the method returns quietly and every field keeps its value,
        // so the object can still be used.
        SOCSRequest request = new SOCSRequest(this);
        
        try {
            request.logout();
        } catch (SOCSException e) {
            return;
        }
        
        // A null calStore is the closed marker that refresh and update check; timezone and
        // applyAuthFilter are not cleared.
        calStore = null;
        sessionID  = null;
        userID     = null;
        calendarID = null;
        userPrefs = null; 
        serverPrefs = null; 
        userName = null; 
        password = null; 
        proxyUser = null; 
    }
    
    /** Determines whether the session is valid
     */
    public boolean isValid() {
        // Never throws: a failed request, a missing or empty property set, or a CHECK-ID other
        // than "1" all give false.
        Properties props = null;
        SOCSRequest request = new SOCSRequest(this);
        SOCSResponse response = null;
        
        try {
            response = request.isSOCSSessionValid();
        } catch (SOCSException e) {
            return false;
        }
        
        props = response.getProperties(0);
        if (props == null || props.isEmpty()) {
            return false;
        } else {
            String chk = props.getProperty("CHECK-ID");
            if (chk == null) {
                return false;
            } else if (chk.equals("1")) {
                return true;
            } else {
                return false;
            }
        }
        
    }
    
    /** Refreshes user preferences
     */
    public void refresh() throws CalendarException {
        // The guard relies on logout having nulled calStore.
        if (calStore == null) {
            throw new IllegalStateException("SOCSSession has been closed");
        }
        
        SOCSRequest request = new SOCSRequest(this);
        try {
             SOCSResponse response = request.getUserPrefs();
             // User preferences come from property set 2 and server preferences from set 3; both
             // replace the held sets, so local changes made through setPreferences and not yet
             // sent by update are lost.
             userPrefs = response.getProperties(2);
             serverPrefs = response.getProperties(3);
            
            // refresh time zone 
            if (getPreference("icsTimezone") != null) {
                // The value is trimmed first; TimeZone.getTimeZone returns GMT for an ID it does
                // not know, so an unknown value such as "Foo/Bar" sets the zone to GMT instead of
                // failing.
                setTimeZone(TimeZone.getTimeZone(getPreference("icsTimezone").trim()));
            }
        }  catch (SOCSException e) {
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }	

    /** Updates Server for user preferences
     */
    public void update() throws CalendarException {
        
        if (calStore == null) {
            throw new IllegalStateException("SOCSSession has been closed");
        }
        
        SOCSRequest request = new SOCSRequest(this);
        try {
	    // Sends the whole current user preference set; server preferences are never sent from
	    // here.
	    request.setUserPrefs(this.userPrefs);    
        }  catch (SOCSException e) {
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }   

    /** Gets the default calendar id for this session
     *  @return the calendar Id
     */
    public String getDefaultCalendar() {
        return calendarID;
    }
		
    /** Gets the calender store object
     *  @return the calStore
     */
    public SOCSCalendarStore getCalStore() {
        return calStore;
    }
		
    /** Gets the session id
     *  @return the session ID
     */
    public String getID() {
        return sessionID;
    }
    
    /** Gets the user id
     *  @return the user ID
     */
    public String getUserName() {
        // Returns the server-assigned user ID, not the name given at login.
        return userID;
    }

    /** Gets the calendar id
     *  @return the calId
     */
    public String getCalendarID() {
        return calendarID;
    }
        
    /** Gets an user preference value for a given user preference name
     *  @return the preference value
     */
    public String getPreference(String name) {
        // Gives null both before refresh has loaded preferences and when the name is absent.
        if (userPrefs == null)
	    return null;
        else
            return userPrefs.getProperty(name); 
    }
    
    
    /** Gets the user preference properties
     *  @return the user preference properties
     */
    public Properties getPreferences() {
	    // Returns the held set itself, so changes made to it show up in later reads and are sent
	    // by the next update.
	    return userPrefs; 
    }
    
    /** Sets the user preference properties
     *  @param props name-value pairs
     */
    public void setPreferences(Properties props) {
		userPrefs = props;
    }
    

    /** Gets a server preference value for a given server preference name
     *  @return the server preference value
     */
    public String getServerPreference(String name) {
        if (serverPrefs == null)
	    return null;
        else		
            return serverPrefs.getProperty(name); 
    }
	
    /** Gets the server level user preference properties
     *  @return the user preference properties
     */
    public Properties getServerPreferences() {	
        return serverPrefs; 
    }
    
    /** Sets the server level user preference properties
     *  @param props name-value pairs
     */
    public void setServerPreferences(Properties props) {
        serverPrefs = props;	
    }
    
    /** Gets the users TimeZone
     *  @return the users TimeZone
     */	
    public TimeZone getTimeZone() {
        // Falls back to the JVM default on first use and stores it, so a later change of the JVM
        // default does not affect this session.
        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }
        return timezone;
    }
    
    /** Sets the users TimeZone
     *  @param tz the new TimeZone
     */	
    public void setTimeZone(TimeZone tz) {
        timezone = tz;
    }
    
    /** Returns a string representation of the receiver, suitable
     * for debugging.
     *
     * @return    a string representation of the receiver, suitable
     *            for debugging.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SOCSSession[sessionID=").append(sessionID);
        buf.append(" userID=").append(userID);
        buf.append(" calendarID=").append(calendarID);
        buf.append("]");
        return	buf.toString();
    }			   
    
    /** Returns a vector of subscribed calendars
     *  @returns a vector of subscribed calendars
     */	
    public Vector getSubscribedCalendars() {
        // Each comma-separated entry is split on "$": the first part is the ID and the second the
        // name. For example "cal1$Work,cal2" gives (cal1, "Work") and (cal2, ""). Parts after the
        // second are ignored. StringTokenizer skips empty tokens, so ",," adds nothing and "$Work"
        // yields ID "Work" with an empty name.
        String calendarName = "";
        String calendarID = null;
        
        // icsSubscribed is a comma separated list of calendarId$calendarName entries
        
        Vector calendars = new Vector();
        if (userPrefs == null)	return calendars;
        String subscribed = userPrefs.getProperty("icsSubscribed");
        if (subscribed == null)	return calendars;
        StringTokenizer st1 = new StringTokenizer(subscribed.trim(), ",");
        while (st1.hasMoreTokens()) {
            String subscribedCalendar = st1.nextToken();
            StringTokenizer st2 = new StringTokenizer(subscribedCalendar, "$");
            // Reset for each entry so that an entry without a name does not inherit the previous
            // one.
            calendarName = "";
            calendarID = null;
            if (st2.hasMoreTokens()) {
                calendarID = st2.nextToken();
                if (st2.hasMoreTokens()) {
                    calendarName = st2.nextToken();
                }
                // Each calendar is bound to this session's store.
                SOCSCalendar calendar = 
                    new SOCSCalendar(this.getCalStore(), calendarID, calendarName);
                calendars.addElement(calendar);
            }
        }
        return calendars;
    }
    
    
    /** Returns a vector of subscribed groups names
     *  @returns a vector of subscribed groups names
     */	
    public  Vector getSubscribedGroups() {
        
        // Each comma-separated icsSet entry is a "$"-separated list of key=value pairs collected
        // into a map. Only the calendar and name values reach the built SOCSCalendar, and it is
        // created with a null store.
        Vector groups = new Vector();
        try 
        {
            
            // icsSet=name=group1$calendar=cid1$tzmode=user$tz=EST$mergeInDayView=true$description=d1,name=group2$calendar=cid2$tzmode=user$tz=EST$mergeInDayView=false$description=d2
            
            if (userPrefs == null)	
                return groups;
            
            String icsSet = userPrefs.getProperty("icsSet");
            
            if (icsSet == null)	
                return groups;
            
            StringTokenizer st1 = new StringTokenizer(icsSet.trim(), ",");
            
            while (st1.hasMoreTokens()) 
            {
                String subscribedGroup = st1.nextToken();
				
                StringTokenizer st2 = new StringTokenizer(subscribedGroup, "$");
                
                HashMap params = new HashMap ();
                
				
                while (st2.hasMoreTokens()) 
                {
                    String param = st2.nextToken();
                    // Only the first two "=" tokens count: "description=a=b" stores "a", and a key
                    // with no value maps to null.
                    StringTokenizer st3 = new StringTokenizer(param, "=");
					
                    String keyStr = null;
                    String valStr = null;
					
                    if (st3.hasMoreTokens()) 
                    {
                        keyStr = st3.nextToken();
						
                        if (st3.hasMoreTokens())    
                            valStr = st3.nextToken();
						
						
                        // A repeated key in one entry overwrites the earlier value.
                        params.put(keyStr, valStr);
                    }
                }
                
                // A failure while building one entry skips only that entry; the outer catch
                // returns the groups collected up to that point.
                try 
                {
                    String name 				= null;
                    String calId 				= null;
                    String tz					= null;  
                    String tzMode				= null;
                    String mergeInDayView 		= null;
                    String description 			= null;
                    
                    Object nameObj 				= params.get("name");
					
                    if (nameObj != null)
                        name = nameObj.toString();
                    
                    Object calIdObj = params.get("calendar");

                    if (calIdObj != null)
                        calId = calIdObj.toString();
                    
                    Object tzModeObj = params.get("tzmode");

                    if (tzModeObj != null)
                        tzMode = tzModeObj.toString();
										
		
                    Object tzObj = params.get("tz");

                    if (tzObj != null)
                        tz = tzObj.toString();
                    
                    Object mdvObj = params.get("mergeInDayView");

                    if (mdvObj != null)
                        mergeInDayView = mdvObj.toString();
 
                    Object descObj = params.get("description");

                    if (descObj != null)
                        description = descObj.toString();
 
                    // A missing name or calendar key passes null into the constructor.
                    SOCSCalendar calendar = new SOCSCalendar(null, calId, name);
                    
                    groups.addElement(calendar);
                } catch (Exception e) {} // skip this group
            }
        }catch (Exception e) {}
        
        return groups;
    }
    
    /** Searches for calendars
     *  @param criteria to search on - usually the name of the calendar
     *  @param sortKey to use
     *  @param maxNbrOfCalendarsReturned by this search
     *  @return a vector of SOCSCalendar objects matching the pattern
     */	
    public Vector searchForCalendars(String criteria, int sortKey, int maxNbrOfCalendarsReturned) 
    throws CalendarStoreException {
        // Delegates with no filter properties.
        return searchForCalendars(criteria, sortKey, maxNbrOfCalendarsReturned, null);
    }
      
    /** Searches for calendars using the filter &amp; the search criteria
     *  @param criteria for filter
     *  @param sortKey to use
     *  @param maxNbrOfCalendarsReturned by this search 
     *  @return a vector of SOCSCalendar objects matching the pattern
     */	
    public Vector searchForCalendars(String criteria, int sortKey, 
            int maxNbrOfCalendarsReturned, Properties props) 
        throws CalendarStoreException {
        SOCSRequest request = new SOCSRequest(this);
        Vector calendars = new Vector();
        SOCSResponse response = null;
        
        try {
            response= request.searchCalendars(criteria, sortKey, 
                                            maxNbrOfCalendarsReturned, props);
        }  catch (SOCSException e) {
            // Error 1 leads to one validate and one retry using the same request object; a second
            // failure of any kind, including another error 1, is wrapped and thrown. Any other
            // error code is wrapped at once without a retry.
            if (e.getError() == 1) {
                try {
                    validate();							
                    response = request.searchCalendars(criteria, sortKey, 
                                            maxNbrOfCalendarsReturned, props);
                }  catch (SOCSException e2) {
                    throw new CalendarStoreException(e2.getMessage(), e2.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        } 
        
        // The result comes straight from the response's calendar list.
        return response.getCalendars();
    }	
    
    /** Creates a calendar
     */
    public SOCSCalendar createCalendar(String name, Properties props) 
        throws CalendarStoreException {
        SOCSRequest request = new SOCSRequest(this);
        SOCSResponse response = null;
        
        try {
            response = request.createCalendar(name, props);
        }  catch (SOCSException e) {
            // Same single retry rule as the search: only error 1 triggers validate and one more
            // attempt.
            if (e.getError() == 1) {
                try {
                    validate();							
                    response = request.createCalendar(name, props);
                }  catch (SOCSException e2) {
                    throw new CalendarStoreException(e2.getMessage(), e2.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        } 
        
        // Only the first calendar in the response is returned.
        return response.getFirstCalendar();
    }
    
    /** Deletes a calendar
     */
    public void deleteCalendar(String id) 
        throws CalendarStoreException {
        SOCSRequest request = new SOCSRequest(this);
        
        try {
            request.deleteCalendar(id);
        }  catch (SOCSException e) {
            // Same single retry rule; a retried delete that succeeds ends normally.
            if (e.getError() == 1) {
                try {
                    validate();							
                    request.deleteCalendar(id);
                }  catch (SOCSException e2) {
                    throw new CalendarStoreException(e2.getMessage(), e2.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        } 
        
    }    
    /**
     * Null after a successful logout, which refresh and update treat as a closed session.
     */
    private SOCSCalendarStore 		calStore;
    private String			sessionID;
    private String 			userID;
    private String			calendarID;
    /**
     * Loaded from property set 2 by refresh; update sends this set back to the server.
     */
    private Properties 		userPrefs = null; 
    /**
     * Loaded from property set 3 by refresh and only read locally.
     */
    private Properties		serverPrefs = null;
    /**
     * Set by refresh from icsTimezone, or lazily from the JVM default in getTimeZone.
     */
    private TimeZone			timezone;
    /**
     * The login credentials are held so that validate can log in again without asking the caller.
     */
    private String 			userName ;
    private String 			password;
    private String 			proxyUser;
    /**
     * Non-null selects the filtered login form in validate.
     */
    private String          applyAuthFilter;
}

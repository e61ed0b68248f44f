/*
 * Plain holder pairing a meeting event ID string with an integer type.
 */
package com.belneza.connect.calendar;

public class EventMeetingObj {

    public String mEventID;
    public int mEventType;

}

/*
 * Re-exports Android CalendarContract content URIs, column names and status codes under flat
 * names, so callers can use them without reaching into the nested contract classes. Every value
 * except the attendee phone column is copied from a platform constant when the class is
 * initialized, so those values always match the running platform's provider. The class only holds
 * constants, and the static block's logging is its sole side effect.
 */
package com.belneza.connect.calendar.internal;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;

public final class CalendarConstants
{
    private static final String TAG = CalendarConstants.class.getSimpleName();

    /**
     * Runs once, the first time the class is initialized, and logs each contract class at debug
     * level; it sets no values and comes before the field initializers in textual order, so it
     * runs first.
     */
    static
    {
        Log.d(TAG, "Calendars class= " + CalendarContract.Calendars.class);
        Log.d(TAG, "Events class= " + CalendarContract.Events.class);
        Log.d(TAG, "Attendees class= " + CalendarContract.Attendees.class);
        Log.d(TAG, "Instances class= " + CalendarContract.Instances.class);
    }

    /**
     * These URIs are the provider tables the column names below belong to, so pair each group of
     * columns with the URI of the same prefix.
     */
    public final static Uri Calendars_CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
    public final static Uri Events_CONTENT_URI = CalendarContract.Events.CONTENT_URI;
    public final static Uri Attendees_CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
    public final static Uri Instances_CONTENT_URI = CalendarContract.Instances.CONTENT_URI;


    public static final String Calendars_ID = CalendarContract.Calendars._ID;
    public static final String Calendars_DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;

    /**
     * BaseColumns._ID is the same _id column that CalendarContract.Events inherits, so this
     * matches Events._ID.
     */
    public static final String Events_ID = BaseColumns._ID;
    public static final String Events_CALENDAR_ID = CalendarContract.Events.CALENDAR_ID;
    public static final String Events_TITLE = CalendarContract.Events.TITLE;
    public static final String Events_DESCRIPTION = CalendarContract.Events.DESCRIPTION;
    public static final String Event_ORGANIZER = CalendarContract.Events.ORGANIZER;
    public static final String Events_DTSTART = CalendarContract.Events.DTSTART;

    /**
     * Integer codes stored in the event status column; they are compared against column values,
     * not against row ids.
     */
    public static final int Events_STATUS_TENTATIVE = CalendarContract.Events.STATUS_TENTATIVE;
    public static final int Events_STATUS_CONFIRMED = CalendarContract.Events.STATUS_CONFIRMED;
    public static final int Events_STATUS_CANCELED  = CalendarContract.Events.STATUS_CANCELED;


    /**
     * The role name maps to the attendee relationship column, so the Attendees_ROLE_* values below
     * are relationship codes read from or written to that column.
     */
    public static final String Attendees_ROLE = CalendarContract.Attendees.ATTENDEE_RELATIONSHIP;
    public static final String Attendees_STATUS = CalendarContract.Attendees.ATTENDEE_STATUS;
    public static final String Attendees_EVENT_ID = CalendarContract.Attendees.EVENT_ID;
    public static final String Attendees_NAME = CalendarContract.Attendees.ATTENDEE_NAME;
    public static final String Attendees_EMAIL = CalendarContract.Attendees.ATTENDEE_EMAIL;
    /**
     * Unlike every other name here, this is a plain literal rather than a CalendarContract
     * constant, so changing it changes the column name any caller reads or writes.
     */
    public static final String Attendees_PHONE = "attendeePhoneNumber";

    public static final int Attendees_ROLE_NONE = CalendarContract.Attendees.RELATIONSHIP_NONE;
    public static final int Attendees_ROLE_ATTENDEE = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
    public static final int Attendees_ROLE_ORGANIZER = CalendarContract.Attendees.RELATIONSHIP_ORGANIZER;
    public static final int Attendees_ROLE_PERFORMER = CalendarContract.Attendees.RELATIONSHIP_PERFORMER;
    public static final int Attendees_ROLE_SPEAKER = CalendarContract.Attendees.RELATIONSHIP_SPEAKER;

    /**
     * Codes stored in the attendee status column named by Attendees_STATUS.
     */
    public static final int Attendees_STATUS_NONE = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
    public static final int Attendees_STATUS_ACCEPTED = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
    public static final int Attendees_STATUS_DECLINED = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
    public static final int Attendees_STATUS_TENTATIVE = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
    public static final int Attendees_STATUS_INVITED = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;

    /**
     * Instance rows have their own _id, separate from Instances_EVENT_ID, which points back to the
     * event that the occurrence belongs to.
     */
    public static final String Instances_ID = CalendarContract.Instances._ID;
    public static final String Instances_CALENDAR_ID = CalendarContract.Instances.CALENDAR_ID;
    public static final String Instances_EVENT_ID = CalendarContract.Instances.EVENT_ID;
    public static final String Instances_TITLE = CalendarContract.Instances.TITLE;
    public static final String Instances_DESCRIPTION = CalendarContract.Instances.DESCRIPTION;
    public static final String Instances_EVENT_LOCATION = CalendarContract.Instances.EVENT_LOCATION;
    public static final String Instances_STATUS = CalendarContract.Instances.STATUS;
    public static final String Instances_ALL_DAY = CalendarContract.Instances.ALL_DAY;
    /**
     * BEGIN and END are epoch milliseconds, while START_MINUTE and END_MINUTE are minutes counted
     * from the start of the day.
     */
    public static final String Instances_BEGIN = CalendarContract.Instances.BEGIN;
    public static final String Instances_END = CalendarContract.Instances.END;
    public static final String Instances_START_MINUTE = CalendarContract.Instances.START_MINUTE;
    public static final String Instances_END_MINUTE = CalendarContract.Instances.END_MINUTE;
}

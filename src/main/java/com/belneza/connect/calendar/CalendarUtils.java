/*
 * Static helpers for the calendar screens. They format meeting durations and relative dates,
 * compute local day boundaries, pull dial-in details out of free-text meeting notes, decide
 * whether a meeting can be joined, and start the call. Note parsing centres on getMeetingProperty,
 * which splits the note into lines and runs one search per property; extractVoipUrl calls it up to
 * four times to build a dial string. Both day-boundary helpers share one Calendar field, which
 * each call resets before reading. The join checks accept a local MeetingEvent or a Microsoft
 * Graph Event and treat any other object as a meeting at time zero.
 */
package com.belneza.connect.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.graph.models.extensions.Event;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.calendar.dao.MeetingDAO.MeetingAttendee;
import com.belneza.connect.calendar.dao.MeetingDAO.MeetingEvent;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.ui.CallUsingPopUp;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.DateTimeFormatUtil;

import java.util.Calendar;
import java.util.List;

public final class CalendarUtils {

    /**
     * Fifteen minutes in milliseconds (900,000). canJoinEvent opens the join window this long
     * before a meeting starts.
     */
    private static final long HIGHLIGHT_PERIOD = 15 * 60 * 1000L;
    private static final String TAG = "CalendarUtils";

    /**
     * Stripped from password lines before the value is read, so a tag line ending in ': (updated)'
     * reduces to ':' and the search moves on to the next line.
     */
    private static final String UPDATED_TAG = "(updated)";
    /**
     * Markers searched for in note lines. Those compared against lower-cased text must stay lower
     * case; the two US tags, the video host tag and the URL tag are matched case-sensitively
     * against the line as written.
     */
    private static final String UCB_MITEAM_VIDEO_TAG = "meet.mitel.io";
    private static final String UCB_EXT_TAG = "extension";
    private static final String UCB_LOCAL_DIALIN_TAG = "local dial in";
    private static final String UCB_DIALIN_INFO_TAG = "dial-in info";
    private static final String UCB_US_TOLL_FREE_TAG = "US Toll-Free";
    private static final String UCB_US_LOCAL_TAG = "US Local";
    private static final String UCB_PARTICIPANT_CODE_TAG = "participant code";
    private static final String ADDITIONAL_CALLING_INFORMATION_TAG = "additional calling information";
    private static final String ADDITIONAL_CALLING_INFO_TAG = "additional calling info";
    private static final String UCB_PASSWORD_TAG = "password";
    private static final String UCB_VOIP_TAG = "voip://";
    private static final String UCB_CONF_URL_TAG = "http";

    /**
     * Reused by both day-boundary helpers instead of a new Calendar per call. Each call sets the
     * time first, so nothing from an earlier call reaches the result. It keeps the default time
     * zone that was in effect when it was created.
     */
    private static Calendar mSharedCalendar = Calendar.getInstance();

    /**
     * A password candidate longer than this becomes null, so the search treats that line as
     * holding no password.
     */
    private static int MAX_PASSWORD_LENGTH = 8;

    /**
     * Formats whole minutes as hours:minutes with a two-digit minute part, so 135 gives '2:15' and
     * 5 gives '0:05'. Hours are neither padded nor capped: 1500 gives '25:00'.
     */
    public static String formatDuration(long minutes) {
        long h = 0;
        if (minutes >= 60) {
            h = minutes / 60;
            minutes = minutes - 60 * h;
        }
        String min = (minutes > 9 ? minutes + "" : "0" + minutes);
        return h + ":" + min;
    }

    /**
     * Peels off whole days, then hours, then minutes, each followed by its localized suffix; zero
     * units are left out and seconds are dropped. For 90,061,000 ms, one day (86,400,000) leaves
     * 3,661,000, which gives one hour and leaves 61,000, which gives one minute. The result is an
     * empty string with no RADialer or for less than a minute.
     */
    public static String getMeetingDurationTimeStr(long meetingDurationInMilliseconds) {

        String meetingDurationTime = "";

        RADialer radialer = RADialer.getInstance();
        if (radialer == null) {
            return meetingDurationTime;
        }

        long DAY_IN_MS = 1000 * 60 * 60 * 24;
        long days = meetingDurationInMilliseconds / DAY_IN_MS;
        if (days > 0) {
            meetingDurationTime += days + radialer.getString(R.string.d) + " ";
            meetingDurationInMilliseconds -= days * DAY_IN_MS;
        }
        // For non-negative input the remainder is below one day here, so casting it to int before
        // the division keeps its value.
        int hours = (int) meetingDurationInMilliseconds / (3600 * 1000);
        if (hours > 0) {
            meetingDurationTime += hours + radialer.getString(R.string.h) + " ";
            meetingDurationInMilliseconds -= hours * 3600 * 1000;
        }
        int minutes = (int) meetingDurationInMilliseconds / (60 * 1000);
        if (minutes > 0) {
            meetingDurationTime += minutes + radialer.getString(R.string.m);
        }
        meetingDurationTime = meetingDurationTime.trim();

        return meetingDurationTime;
    }

    /**
     * Labels a time relative to local days. From today's midnight on, including future times, it
     * gives a time-of-day string; the previous five calendar days give 'yesterday' or 'N days
     * ago'; anything older gives a month-day-year string.
     */
    public static String getRelativeTimeString(Context context, long time) {
        long nowTime_ms = System.currentTimeMillis();
        long todayZero_ms = getTimeForBeginningOfDay(nowTime_ms);

        if (time >= todayZero_ms) {
            return DateTimeFormatUtil.millisecondsToRecentInTodayDateTimeString(time);
        } else {

            long one_day_ms = 24 * 60 * 60 * 1000;

            // Each pass moves the boundary back 24 hours, and i ends at the first day whose
            // midnight is at or before time. Example: 10:00 three days ago fails against the
            // midnights one and two days back and passes against the one three days back, so the
            // result is '3 days ago'.
            for (int i = 1; i <= 5; i++) {

                todayZero_ms -= one_day_ms;

                if (time >= todayZero_ms) {

                    if (i == 1) {
                        return context.getResources().getString(R.string.yesterday);
                    } else {
                        return i + " " + context.getResources().getString(R.string.days_ago);
                    }
                }
            }
        }

        return DateTimeFormatUtil.millisecondsToRecentMonthDayYearString(time);
    }

    /**
     * Local midnight of the day holding time, passed through DateTimeFormatUtil's Graph formatter;
     * the method below does the same for 23:59:59.999 of that day.
     */
    public static String getBeginingOfDayInUTCMSGraphFormat(long time) {
        long dayZero = getTimeForBeginningOfDay(time);
        return DateTimeFormatUtil.milisecondsToMSGraphFormatString(dayZero);
    }

    public static String getEndingOfDayInUTCMSGraphFormat(long time) {
        long dayEnd = getTimeForEndingOfDay(time);
        return DateTimeFormatUtil.milisecondsToMSGraphFormatString(dayEnd);
    }

    /**
     * Zeroes the clock fields of the shared Calendar, so 14:30:15.250 on a day becomes
     * 00:00:00.000 of that same local day.
     */
    public static long getTimeForBeginningOfDay(long time) {

        mSharedCalendar.setTimeInMillis(time);

        mSharedCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mSharedCalendar.set(Calendar.MINUTE, 0);
        mSharedCalendar.set(Calendar.SECOND, 0);
        mSharedCalendar.set(Calendar.MILLISECOND, 0);

        long result = mSharedCalendar.getTimeInMillis();

        return result;
    }

    /**
     * Ends at 23:59:59.999, one millisecond before the next local midnight, so the inclusive range
     * from the begin value to this value covers exactly one day.
     */
    public static long getTimeForEndingOfDay(long time) {
        mSharedCalendar.setTimeInMillis(time);

        mSharedCalendar.set(Calendar.HOUR_OF_DAY, 23);
        mSharedCalendar.set(Calendar.MINUTE, 59);
        mSharedCalendar.set(Calendar.SECOND, 59);
        mSharedCalendar.set(Calendar.MILLISECOND, 999);

        long result = mSharedCalendar.getTimeInMillis();

        return result;
    }

    /**
     * Selects what getMeetingProperty extracts. Only the extension, local dial-in, VoIP, video
     * URL, conference ID, password, conference URL and additional-calling-info types have a
     * search; the other types always give an empty string.
     */
    public enum MeetingEventPropertyType {

        MeetingEventPropertyTypeSummary,
        MeetingEventPropertyTypeDialInExtension,
        MeetingEventPropertyTypeDialInLocal,
        MeetingEventPropertyTypeVoIP,
        MeetingEventPropertyTypeMiteamVideoUrl,
        MeetingEventPropertyTypeDialInConfID,
        MeetingEventPropertyTypeDialInConfPwd,
        MeetingEventPropertyTypeConfUrl,
        MeetingEventPropertyTypeOrganizer,
        MeetingEventPropertyTypeAttendees,
        MeetingEventPropertyTypeAdditionalCallingInfo,
        MeetingEventPropertyTypeNotes,
        MeetingEventPropertyTypeStatus,
        MeetingEventPropertyTypeOpenCalendar
    }

    /**
     * Joins every digit and drops everything else, so 'code: 123 456#' gives '123456'. Null or
     * digit-free input gives null, never an empty string.
     */
    private static String getNumbersOnly(String source) {
        int x = 0;
        StringBuffer sb = new StringBuffer();
        int len = source == null ? 0 : source.length();
        while (x < len) {
            char ss = source.charAt(x);

            if (Character.isDigit(ss)) {
                {
                    sb.append(ss);
                }
            }

            x++;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * hit marks that a non-digit followed the digits gathered so far, so the next digit clears the
     * buffer. Example: 'Ext 12, 345' collects '12', restarts at '3' and returns '345'. Null or
     * digit-free input gives null.
     */
    private static String formatDecimalNumber(String source) { // return the last run of [0-9] only
        int x = 0;
        boolean hit = false;
        StringBuffer sb = new StringBuffer();
        int len = source == null ? 0 : source.length();
        while (x < len) {
            char ss = source.charAt(x);
            if (Character.isDigit(ss)) {
                if (hit) {
                    hit = false;
                    sb.setLength(0);
                }
                {
                    sb.append(ss);
                }
            } else {
                hit = true;
            }

            x++;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Keeps digits and '+', skips spaces, hyphens and parentheses, and stops at the first other
     * character. Example: '+44 (20) 7946-0000 ext 5' gives '+442079460000'; text that starts with
     * a letter gives null.
     */
    static private String formatPhoneNumber(String source) { // return [0-9+] only
        boolean stop = false;
        int x = 0;
        int len = source == null ? 0 : source.length();
        StringBuffer sb = new StringBuffer();
        while (x < len) {
            char ss = source.charAt(x);
            switch (ss) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '+':
                {
                    sb.append(ss);
                    break;
                }

                case ' ':
                case '-':
                case '(':
                case ')':
                {
                    break;
                }

                default:
                    stop = true;
            }

            if (stop) {
                break;
            }
            x++;
        }

        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Splits on every single CR or LF, so a CRLF pair leaves an empty entry between its halves,
     * which getMeetingProperty skips as blank. A null source throws, which is why the caller
     * checks for null first.
     */
    private static String[] parseMeetingDescription(String source) {
        String[] listRow;
        if (source.split("[\\n\\r]|(\\r\\n)").length <= MeetingEventPropertyType.values().length) {
            listRow = source.split("[\\n\\r]|(\\r\\n)");
        } else {
            listRow = source.split("[\\n\\r]|(\\r\\n)");
        }
        return listRow;
    }

    /**
     * Returns the first value that the chosen type's search finds, scanning the lines in order, or
     * an empty string when no line matches or the note is null. Some searches return null when
     * they run off the last line right after a tag, so callers test the result with
     * TextUtils.isEmpty.
     */
    public static String getMeetingProperty(MeetingEventPropertyType type, String textSource) {

        if (textSource == null) {
            return "";
        }

        String[] list;
        list = parseMeetingDescription(textSource);

        int listLen = list.length;
        int x = 0;
        while (x < listLen) {

            String line = list[x].trim();
            int lineLen = line.length();

            if (lineLen <= 0) {
                x++;
                continue;
            }

            switch (type) {
                // Takes the last digit run from the 'extension' line or from the lines after it.
                // Example: 'Extension:', then a blank line, then '4021' returns '4021'. A
                // non-empty line without digits in between ends this search.
                case MeetingEventPropertyTypeDialInExtension: {
                    if (line.toLowerCase().indexOf(UCB_EXT_TAG) >= 0) {
                        boolean stop = false;
                        int i = x;
                        while (i < listLen) {
                            String row = list[i].trim();
                            String ext = formatDecimalNumber(row);
                            if (TextUtils.isEmpty(ext)) {
                                // Later blank lines and lone ':' lines are skipped as filler; the
                                // tag line itself is always passed over when it has no digits.
                                if (x != i && !TextUtils.isEmpty(row) && !row.equals(":")) {
                                    stop = true;
                                } else if (i + 1 < listLen) {
                                    // continue if it is the same extension line or empty line / ":" line to locate the real number line
                                    i++;
                                } else {
                                    return ext;
                                }
                            } else {
                                // to stop finding next line
                                return ext;
                            }

                            if (stop) {
                                // resume scanning after the line that ended the search
                                x = i;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Reads a number after 'local dial in' or, failing that, 'dial-in info'. When
                // neither tag is on the line, it tries to read a number placed in front of
                // 'participant code' on the same line.
                case MeetingEventPropertyTypeDialInLocal: {

                    String displayName = null;
                    int locationIdx = line.toLowerCase().indexOf(UCB_LOCAL_DIALIN_TAG);
                    if (locationIdx >= 0) {
                        displayName = UCB_LOCAL_DIALIN_TAG;
                    } else {

                        // try again to see if can find the dial-in-info tag
                        locationIdx = line.toLowerCase().indexOf(UCB_DIALIN_INFO_TAG);
                        if (locationIdx >= 0) {
                            displayName = UCB_DIALIN_INFO_TAG;
                        }
                    }

                    if (locationIdx >= 0) {
                        // extract from this line and next line
                        boolean stop = false;
                        int i = x;
                        while (i < listLen) {
                            // Every row, not only the tag line, loses the lower-cased tag and all
                            // colons, so formatPhoneNumber is not stopped by the label. Example:
                            // 'Local dial in: +1 800 555 0100 (toll)' yields '+18005550100', which
                            // stops at the 't'.
                            String stripped = list[i].toLowerCase().replace(displayName, "").replace(":", "").trim();
                            String number = formatPhoneNumber(stripped);
                            if (TextUtils.isEmpty(number)) {
                                if (x != i && !TextUtils.isEmpty(stripped)) {
                                    stop = true;
                                } else if (i + 1 < listLen) {
                                    // continue if it is the same stripped line or empty line to locate the real number line
                                    i++;
                                } else {
                                    return number;
                                }
                            } else {
                                // to stop finding next line
                                return number;
                            }
                            if (stop) {
                                // resume scanning after the line that ended the search
                                x = i;
                                break;
                            }
                        }
                    } else {
                        // try again to see if can find the UCB_PARTICIPANT_CODE_TAG, assume the number is on the same line
                        locationIdx = line.toLowerCase().indexOf(UCB_PARTICIPANT_CODE_TAG);
                        // Needs more than four characters ahead of the tag and parses from the
                        // line start up to it; the result is returned even when null, which ends
                        // the whole search. Example: '800 555 0100 participant code 123' gives
                        // '8005550100'.
                        if (locationIdx > 4) {

                            int numStartIndex = 0;

                            // trim to only the phone number
                            String number = line.substring(numStartIndex, locationIdx);
                            number = formatPhoneNumber(number);
                            return number;
                        }
                    }

                    break;
                }
                // Takes the rest of the line from the first 'http', so trailing text stays
                // attached. It is returned only when it starts with an http or https scheme and
                // contains the video host tag.
                case MeetingEventPropertyTypeMiteamVideoUrl: {
                    int location = line.indexOf("http");
                    if (location >= 0) {
                        String url = line.substring(location).trim();
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            if (url.contains(UCB_MITEAM_VIDEO_TAG)) {
                                return url;
                            }
                        }
                    }
                    break;
                }
                case MeetingEventPropertyTypeNotes: {
                    break;
                }
                case MeetingEventPropertyTypeAdditionalCallingInfo: {
                    String keyMatched;
                    // The longer tag is tried first because the shorter one is its prefix;
                    // matching the shorter one first would leave 'rmation' at the front of the
                    // result.
                    int index = line.toLowerCase().indexOf(ADDITIONAL_CALLING_INFORMATION_TAG);
                    if (index >= 0) {
                        keyMatched = ADDITIONAL_CALLING_INFORMATION_TAG;
                    } else {
                        index = line.toLowerCase().indexOf(ADDITIONAL_CALLING_INFO_TAG);
                        keyMatched = ADDITIONAL_CALLING_INFO_TAG;
                    }
                    if (index >= 0) {
                        String info = line.substring(index + keyMatched.length()).trim();
                        if (info.startsWith(":")) {  // trim off the leading : if there is one
                            info = info.substring(1);
                        }
                        // Blank lines before any text are skipped, and the first blank line after
                        // some text ends the block. Example: a tag line ending in ':' followed by
                        // two text lines and a blank line returns those two lines joined by a
                        // newline.
                        for (int i = x + 1; i < listLen; i++) {
                            String nextLine = list[i].trim();
                            if (!TextUtils.isEmpty(nextLine)) {
                                info += "\n" + nextLine;
                            } else {
                                if (!TextUtils.isEmpty(info)) {
                                    break; // done!
                                }
                            }
                        }
                        return info.trim();
                    }
                    break;
                }
                case MeetingEventPropertyTypeVoIP: {
                    // find the voip url or a US dial-in number
                    String result = null;
                    int location = line.toLowerCase().indexOf(UCB_VOIP_TAG);
                    String findStr = UCB_VOIP_TAG;
                    if (location < 0) {
                        findStr = UCB_US_TOLL_FREE_TAG;
                        location = line.indexOf(UCB_US_TOLL_FREE_TAG);
                    }
                    if (location < 0) {
                        findStr = UCB_US_LOCAL_TAG;
                        location = line.indexOf(UCB_US_LOCAL_TAG);
                    }
                    if (location >= 0) {
                        AxLog.w(TAG + ".getMeetingProperty() - type:MeetingEventPropertyTypeVoIP - line:" + line);
                        String[] parts = line.split("#");
                        boolean ignoreCase = UCB_VOIP_TAG.equals(findStr);
                        for (String part : parts) {
                            result = part;
                            if ((ignoreCase ? part.toLowerCase() : part).contains(findStr)) {
                                break;
                            }
                        }
                        if (result != null) {
                            result = result.substring((ignoreCase ? result.toLowerCase() : result).indexOf(findStr) + findStr.length());
                            if (!result.endsWith("#")) {
                                result += "#";  // add the last trailing pound
                            }
                            AxLog.w(TAG + ".getMeetingProperty() - type:MeetingEventPropertyTypeVoIP - result:" + result);
                            return result;
                        }
                    }

                    break;
                }
                // Reads the text after 'password' on the tag line, or the following lines when
                // that text is empty or only a colon. Values over MAX_PASSWORD_LENGTH are
                // discarded, and a non-empty later line that yields no value ends this search.
                case MeetingEventPropertyTypeDialInConfPwd: {
                    int locationIdx = line.toLowerCase().indexOf(UCB_PASSWORD_TAG);
                    if (locationIdx >= 0) {
                        boolean stop = false;
                        int i = x;
                        while (i < listLen) {
                            String row;
                            if (i == x) {
                                row = line.substring(locationIdx + UCB_PASSWORD_TAG.length()).trim();
                            } else {
                                row = list[i].trim();
                            }
                            // Example: 'Password: (updated)' leaves ': (updated)', which becomes
                            // ':' here and does not start with ': ', so it counts as empty and the
                            // next line, say 'ab12cd', is returned.
                            String desc = row.replace(UPDATED_TAG, "").trim();
                            if (desc.startsWith(": ")) {
                                desc = desc.substring(2);
                                desc = desc.trim();
                            }

                            if (desc.length() > MAX_PASSWORD_LENGTH) {
                                desc = null;
                            }

                            if (TextUtils.isEmpty(desc) || desc.equals(":")) {
                                if (x != i && !TextUtils.isEmpty(row)) {
                                    stop = true;
                                } else if (i + 1 < listLen) {
                                    i++;
                                } else {
                                    return desc;
                                }
                            } else {
                                // to stop finding next line
                                return desc;
                            }

                            if (stop) {
                                // resume scanning after the line that ended the search
                                x = i;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Takes every digit after 'participant code', or from the next line that has
                // digits, unless a non-empty digit-free line comes first. Separators inside the
                // code are dropped, so 'Participant code: 123 456 789' gives '123456789'.
                case MeetingEventPropertyTypeDialInConfID: {
                    int locationIdx = line.toLowerCase().indexOf(UCB_PARTICIPANT_CODE_TAG);
                    if (locationIdx >= 0) {
                        boolean stop = false;
                        int i = x;
                        while (i < listLen) {
                            String row = "";
                            if (i == x) {
                                row = line.substring(locationIdx + UCB_PARTICIPANT_CODE_TAG.length()).trim();
                            } else {
                                row = list[i].trim();
                            }
                            String participantCode = getNumbersOnly(row);
                            if (TextUtils.isEmpty(participantCode)) {
                                if (x != i && !TextUtils.isEmpty(row)) {
                                    stop = true;
                                } else if (i + 1 < listLen) {
                                    i++;
                                } else {
                                    return participantCode;
                                }
                            } else {
                                // to stop finding next line
                                return participantCode;
                            }
                            if (stop) {
                                // resume scanning after the line that ended the search
                                x = i;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Needs the text from the first 'http' to be an http or https URL with one of the
                // listed path markers. '<' and '>' are removed, and checkMobile=0 is added unless
                // checkMobile is already there, joined with '?' when the URL has no query and with
                // '&' when it has one.
                case MeetingEventPropertyTypeConfUrl: {
                    int locationIdx = line.indexOf(UCB_CONF_URL_TAG);
                    if (locationIdx >= 0) {
                        String confUrl = line.substring(locationIdx).trim();
                        if (confUrl.startsWith("http://") || confUrl.startsWith("https://")) {
                            if (confUrl.contains("/conference/") ||
                                    confUrl.contains("/meetings/join") ||
                                    confUrl.contains("/video.mitel.com/")) {
                                confUrl = confUrl.replaceAll("[<>]", "");
                                String param = "checkMobile";
                                String flag = "&";
                                if (!confUrl.contains(param)) {
                                    if (!confUrl.contains("?")) {
                                        flag = "?";
                                    }
                                    return confUrl + flag + param + "=0";
                                }
                                return confUrl;
                            }
                        }
                    }
                    break;
                }
                case MeetingEventPropertyTypeStatus:
                    break;
                case MeetingEventPropertyTypeSummary:
                    break;
                case MeetingEventPropertyTypeOpenCalendar:
                    break;
                case MeetingEventPropertyTypeOrganizer:
                    break;
                case MeetingEventPropertyTypeAttendees:
                    break;
            }

            x++;
        }

        return "";
    }

    /**
     * Find dial-in number automatically if voip url not provided
     *
     * @param note meeting invitation note
     * @return voip url "<dial-in location>;<conf id>#"
     */
    public static String extractVoipUrl(String note) {
        String voipUrl = getMeetingProperty(MeetingEventPropertyType.MeetingEventPropertyTypeVoIP, note);
        if (TextUtils.isEmpty(voipUrl)) {
            // The VoIP search wins when it finds anything. Otherwise a conference ID is needed,
            // joined to a local dial-in number or, failing that, an extension. Example:
            // '+18005550100' and '123456' give '+18005550100;123456#'. Without a conference ID the
            // empty or null VoIP result is returned.
            String confId = getMeetingProperty(MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfID, note);
            if (!TextUtils.isEmpty(confId)) {
                String dialIn = getMeetingProperty(MeetingEventPropertyType.MeetingEventPropertyTypeDialInLocal, note);
                if (!TextUtils.isEmpty(dialIn)) {
                    voipUrl = String.format("%s;%s#", dialIn, confId);
                } else {
                    dialIn = getMeetingProperty(MeetingEventPropertyType.MeetingEventPropertyTypeDialInExtension, note);
                    if (!TextUtils.isEmpty(dialIn)) {
                        voipUrl = String.format("%s;%s#", dialIn, confId);
                    }
                }
            }
        }
        return voipUrl;
    }

    /**
     * Name of the first attendee with role 2; null when the list is null, empty or has no such
     * attendee.
     */
    public static String findOrganizerName(List<MeetingAttendee> meetingAttendees) {
        String displayName = null;
        if (meetingAttendees != null) {
            for (MeetingAttendee mao : meetingAttendees) {
                // role 2 marks the organizer
                if (mao.getRole() == 2) {
                    displayName = mao.getName();
                    break;
                }
            }
        }
        return displayName;
    }

    /**
     * Returns the first attendee with role 2. Otherwise it builds one from the first entry's
     * organizer string, keeping that entry's event ID and role, and fills the email argument only
     * when the string passes the email-format check. The result is null for a null or empty list
     * or an empty organizer string.
     */
    public static MeetingAttendee findOrganizer(List<MeetingAttendee> meetingAttendees) {
        MeetingAttendee organizer = null;
        if (meetingAttendees != null) {
            for (MeetingAttendee mao : meetingAttendees) {
                // role 2 marks the organizer
                if (mao.getRole() == 2) {
                    return mao;
                }
            }
        }

        // set the first as organizer if there no any organizer in the list 
        int len = meetingAttendees == null ? 0 : meetingAttendees.size();
        if (len > 0) {
            MeetingAttendee mao = meetingAttendees.get(0);
            String displayName = mao.getOrganizer();
            if (!TextUtils.isEmpty(displayName)) {
                String email = null;
                if (CommonUtils.isEmailFormat(displayName)) {
                    email = displayName;
                }
                organizer = new MeetingAttendee(mao.getEventId(),
                        mao.getRole(),
                        displayName,
                        email,
                        null,
                        displayName,
                        0);
            }
        }
        return organizer;
    }

    /**
     * Does nothing when the service, the number or the service's UI engine is null. With call-back
     * support it shows a popup for the number; otherwise the UI engine dials it directly.
     */
    public static void joinMeeting(Context context, String voipNumber, boolean supportCallBack) {

        AxLog.d(TAG, "joinMeeting() - url= " + voipNumber);

        RegisterService rs = RegisterService.getService();
        if (rs == null || voipNumber == null) {
            return;
        }

        RADialerUIEngine uiEngine = rs.getUIEngine();
        if (uiEngine != null) {
            if (supportCallBack) {
                // context is cast to RADialer, so with call-back support the caller must pass that
                // activity, or a ClassCastException is thrown.
                CallUsingPopUp callUsingPopUp = new CallUsingPopUp((RADialer) context, null);
                callUsingPopUp.showPopupMenu(voipNumber);
            } else {
                uiEngine.makeCall(voipNumber);
            }
        }
    }

    /**
     * True when end minus start is at least 86,400,000 ms. Graph events have their start and end
     * strings converted by DateTimeFormatUtil; any other object leaves both times at 0 and gives
     * false.
     */
    public static boolean is24hoursOrMoreMeeting(Object object) {

        long startTime = 0;
        long endTime = 0;

        if (object instanceof MeetingDAO.MeetingEvent) {
            MeetingDAO.MeetingEvent meetingEvent = (MeetingDAO.MeetingEvent) object;

            startTime = meetingEvent.getStartTime();
            endTime = meetingEvent.getEndTime();
        }

        if (object instanceof Event) {
            Event event = (Event) object;

            startTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
            endTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.end.dateTime).getTime();
        }

        return ((endTime - startTime) >= 24 * 60 * 60 * 1000);
    }

    /**
     * Like the method above but true only for exactly 86,400,000 ms, so a 25-hour meeting is false
     * here.
     */
    public static boolean is24hoursMeeting(Object object) {

        long startTime = 0;
        long endTime = 0;

        if (object instanceof MeetingDAO.MeetingEvent) {
            MeetingDAO.MeetingEvent meetingEvent = (MeetingDAO.MeetingEvent) object;

            startTime = meetingEvent.getStartTime();
            endTime = meetingEvent.getEndTime();
        }

        if (object instanceof Event) {
            Event event = (Event) object;

            startTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
            endTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.end.dateTime).getTime();
        }

        return ((endTime - startTime) == 24 * 60 * 60 * 1000);
    }

    /**
     * For a meeting flagged as originally all-day, a start at or after noon of its local day moves
     * forward 24 hours. Example: 18:00 becomes 18:00 the next day, while 09:00 and meetings
     * without the flag are returned unchanged.
     */
    public static long getCalculateTimeForOriginalAllDay(MeetingEvent meetingEvent) {

        long todayStartTime = 0;
        long startTime = meetingEvent.getStartTime();

        if (meetingEvent.isOriginalAllDay()) {
            todayStartTime = CalendarUtils.getTimeForBeginningOfDay(startTime);

            long halfDayTime = todayStartTime + 12 * 60 * 60 * 1000;

            if (startTime >= halfDayTime) {
                startTime = startTime + 24 * 60 * 60 * 1000;
            }
        }

        return startTime;
    }

    /**
     * True when now is from HIGHLIGHT_PERIOD before the start up to, but not including, the end.
     * Any object other than the two accepted types gives a window at time zero and so false.
     */
    public static boolean canJoinEvent(Object object) {

        long startTime = 0;
        long endTime = 0;

        if (object instanceof MeetingDAO.MeetingEvent) {
            MeetingDAO.MeetingEvent meetingEvent = (MeetingDAO.MeetingEvent) object;

            startTime = meetingEvent.getStartTime();
            endTime = meetingEvent.getEndTime();

            if (meetingEvent.isOriginalAllDay()) {
                startTime = getCalculateTimeForOriginalAllDay(meetingEvent);
                startTime = getTimeForBeginningOfDay(startTime);
                // All-day meetings are realigned to local midnight after the noon shift and keep
                // their length minus one millisecond. Example: a 24-hour meeting shifted to day D
                // runs from D's midnight to 23:59:59.999, joinable from 23:45 the day before.
                // Graph all-day events get the same realignment without the shift.
                endTime = meetingEvent.getEndTime() - meetingEvent.getStartTime() - 1 + startTime;
            }
        }

        if (object instanceof Event) {
            Event event = (Event) object;

            startTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.start.dateTime).getTime();
            endTime = DateTimeFormatUtil.MSGraphUTCStringToLocalTime(event.end.dateTime).getTime();

            if (event.isAllDay) {
                long newStartTime = getTimeForBeginningOfDay(startTime);
                endTime = endTime - startTime - 1 + newStartTime;
                startTime = newStartTime;
            }
        }

        long current = System.currentTimeMillis();
        return ((startTime - HIGHLIGHT_PERIOD <= current) && (current < endTime));
    }

    /**
     * Chooses the active or inactive icon from canJoinEvent; the screen-share and video button
     * methods below follow the same rule with their own icons.
     */
    public static int getJoinButtonResourceId(Object object) {
        int resourceId;

        if (canJoinEvent(object)) {
            resourceId = R.drawable.icon_join_active;
        } else {
            resourceId = R.drawable.icon_join_deactive;
        }

        return resourceId;
    }

    public static int getScreenShareButtonResourceId(Object object) {
        int resourceId;

        if (canJoinEvent(object)) {
            resourceId = R.drawable.icon_view_screenshare;
        } else {
            resourceId = R.drawable.icon_view_screenshare_deactive;
        }

        return resourceId;
    }

    public static int getMiteamVideoButtonResourceId(Object object) {
        int resourceId;

        if (canJoinEvent(object)) {
            resourceId = R.drawable.icon_view_miteam_video;
        } else {
            resourceId = R.drawable.icon_view_miteam_video_deactive;
        }

        return resourceId;
    }
}

/*
 * Maps integer presence, device, activity and location codes to Android resource ids for colours
 * or status icons, and maps presence, location and access-level codes to localized labels. Each id
 * table is a static list built on the first call of its lookup method and reused afterwards, so a
 * code selects the entry at that position. Codes outside a method's accepted range get a fallback
 * instead of reaching the list. The label methods read strings through the RegisterService
 * instance and return an empty string for codes their switch does not list.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;

import java.util.ArrayList;
import java.util.List;

public class PresenceImage {

    /**
     * Lazily built lookup tables, each indexed directly by the code passed to its method; a null
     * field means that table has not been built yet.
     */
    static List<Integer> imImages;
    static List<Integer> imCircleImages;
    static List<Integer> dvImages;
    static List<Integer> acImages;
    static List<Integer> acImagesSetting;
    static List<Integer> loImages;
    static List<Integer> acCircleImages;


    /**
     * Returns the colour for presence code i from 0 to 11; for example 0 gives green, 3 and 11
     * give red, and -1 or 12 give grey_light without touching the list.
     */
    public static int imstatus(int i) {
        if (i < 0 || i > 11) {
            return R.color.grey_light;
        }

        // Code 7 answers grey_light before the table is built; slot 7 of the table holds the same
        // colour, so the early return does not change the result.
        if (i == 7)
            return R.color.grey_light;

        // The list must be filled in code order with exactly 12 entries, since the range check
        // above lets indices up to 11 through to get().
        if (imImages == null) {
            imImages = new ArrayList<Integer>();
            imImages.add(R.color.green);
            imImages.add(R.color.yellow);
            imImages.add(R.color.yellow);
            imImages.add(R.color.red);
            imImages.add(R.color.yellow);
            imImages.add(R.color.yellow);
            imImages.add(R.color.grey_light);
            imImages.add(R.color.grey_light);
            imImages.add(R.color.grey_light);
            imImages.add(R.color.grey_light);
            imImages.add(R.color.yellow);
            imImages.add(R.color.red);
        }
        return imImages.get(i);
    }
    /**
     * Same code range as imstatus, but the result is either a drawable icon id or a colour id
     * depending on the code (0 gives icon_available, 1 gives the yellow colour), so callers must
     * accept both resource types.
     */
    public static int imCircleStatus(int i) {
        if (i < 0 || i > 11) {
            return R.color.grey_light;
        }
        if (i == 7)
            return R.color.grey_light;

        if (imCircleImages == null) {
            imCircleImages = new ArrayList<>();
            imCircleImages.add(R.drawable.icon_available);
            imCircleImages.add(R.color.yellow);
            imCircleImages.add(R.drawable.icon_in_a_meeting);
            imCircleImages.add(R.drawable.icon_do_not_disturb);
            imCircleImages.add(R.color.yellow);
            imCircleImages.add(R.drawable.icon_on_vacation);
            imCircleImages.add(R.color.grey_light);
            imCircleImages.add(R.color.grey_light);
            imCircleImages.add(R.color.grey_light);
            imCircleImages.add(R.color.grey_light);
            imCircleImages.add(R.color.yellow);
            imCircleImages.add(R.drawable.icon_out_of_office);
        }
        return imCircleImages.get(i);
    }
    /**
     * Device codes 0 to 2 map to green, yellow and yellow; anything else is grey_light.
     */
    public static int device(int i) {
        if (i < 0 || i > 2) {
            return R.color.grey_light;
        }

        if (dvImages == null) {
            dvImages = new ArrayList<>();
            dvImages.add(R.color.green);
            dvImages.add(R.color.yellow);
            dvImages.add(R.color.yellow);
        }

        return dvImages.get(i);
    }

    /**
     * Activity codes 0 to 4; code 3 is the only red entry, and code 4 matches the out-of-range
     * grey_light.
     */
    public static int imStatusActivity(int i) {
        if (i < 0 || i > 4) {
            return R.color.grey_light;
        }

        if (acImages == null) {
            acImages = new ArrayList<>();
            acImages.add(R.color.yellow);
            acImages.add(R.color.yellow);
            acImages.add(R.color.yellow);
            acImages.add(R.color.red);
            acImages.add(R.color.grey_light);
        }

        return acImages.get(i);
    }

    /**
     * Circle variant of the activity table: codes 1 and 2 share the in-a-meeting icon, code 3 uses
     * the out-of-office icon, and codes 0 and 4 fall back to colour ids.
     */
    public static int imStatusCircleActivity(int i) {
        if (i < 0 || i > 4) {
            return R.color.grey_light;
        }

        if (acCircleImages == null) {
            acCircleImages = new ArrayList<>();
            acCircleImages.add(R.color.yellow);
            acCircleImages.add(R.drawable.icon_in_a_meeting);
            acCircleImages.add(R.drawable.icon_in_a_meeting);
            acCircleImages.add(R.drawable.icon_out_of_office);
            acCircleImages.add(R.color.grey_light);
        }

        return acCircleImages.get(i);
    }

    public static Drawable accessLevel(int i) {
        return null;
    }

    /**
     * Unlike the other id lookups, an out-of-range location code returns 0 rather than a colour
     * id, so callers need to treat 0 as no resource.
     */
    public static int location(int i) {
        if (i < 0 || i > 3) {
            return 0;
        }

        if (loImages == null) {
            loImages = new ArrayList<Integer>();
            loImages.add(R.color.green);
            loImages.add(R.color.green);
            loImages.add(R.color.yellow);
            loImages.add(R.color.grey_light);
        }
        return loImages.get(i);
    }

    /**
     * Needs a live RegisterService as the Context; codes without a case, such as 8 or 12, return
     * an empty string.
     */
    public static String imstatusString(int i) {
        Context context = RegisterService.getService();
        switch (i) {
            case 0:
                return context.getString(R.string.available);

            case 1:
                return context.getString(R.string.busy);

            case 2:
                return context.getString(R.string.in_a_meeting);

            case 3:
                return context.getString(R.string.do_not_disturb);

            case 4:
                return context.getString(R.string.be_right_back);

            case 5:
                return context.getString(R.string.away);

            case 6:
                return context.getString(R.string.offline);

            case 7:
                return context.getString(R.string.reset);

            case 9:
                return context.getString(R.string.inactive);

            case 10:
                return context.getString(R.string.in_a_call);

            case 11:
                return context.getString(R.string.out_of_office);
        }

        return "";
    }

    /**
     * Accepts codes 0 to 5, wider than the 0 to 3 range of location(); codes 2 and 5 both give the
     * on-the-road label and 4 gives the reset label.
     */
    public static String locationString(int i) {
        Context context = RegisterService.getService();
        switch (i) {
            case 0:
                return context.getString(R.string.home);

            case 1:
                return context.getString(R.string.work);

            case 2:
                return context.getString(R.string.on_the_road);

            case 3:
                return context.getString(R.string.custom);

            case 4:
                return context.getString(R.string.reset);
            case 5:
                return context.getString(R.string.on_the_road);
        }

        return "";
    }

    /**
     * Access-level codes 0 to 4 map to personal, team, company, in_public and blocked; other codes
     * give an empty string.
     */
    public static String accessLevelString(int i) {
        Context context = RegisterService.getService();
        switch (i) {
            case 0:
                return context.getString(R.string.personal);

            case 1:
                return context.getString(R.string.team);

            case 2:
                return context.getString(R.string.company);

            case 3:
                return context.getString(R.string.in_public);

            case 4:
                return context.getString(R.string.blocked);
        }

        return "";
    }
}

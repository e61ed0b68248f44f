package com.belneza.connect.contact.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.belneza.connect.RegisterService;

public class PhoneNumberUtils {

    private static String homeCountryIso;

    /**
     * Normalize a phone number by removing everything that's not a whole number and possibly
     * the leading plus.
     *
     * @param number The phone number. This can be anything, eg 1234667, 1(234)4345345, "#$%"
     * @return The normalised number, which may or may not be valid.
     */
    public static String normalize(String number) {

        if (TextUtils.isEmpty(number)) {
            return number;
        }

        String iso = getHomeCountryIso();
        boolean isPlus = number.startsWith("+");
        String stripped = number.replaceAll("[^\\d]", "");
        // A leading plus with 8 to 13 digits is kept as dialled. Shorter or longer plus numbers go
        // through the rules below or the parser.
        if (isPlus && stripped.length() > 7 && stripped.length() < 14) {
            // +1234567890 => +1234567890
            return "+" + stripped;
        } else if ("US".equals(iso)) {
            // US dialling: 011 is the international exit prefix, so it becomes a plus, e.g.
            // 0114420712345 gives +4420712345.
            if (stripped.startsWith("011")) {
                // 011 + 1234567890 => +1234567890
                return "+" + stripped.substring(3);
            } else if (stripped.startsWith("1")) {
                // A leading 1 with any length other than 11 skips the US shortcuts and is left to
                // the parser.
                if (stripped.length() == 11) {
                    // 1 + 1234567890 => +1234567890
                    return "+" + stripped;
                }
            } else if (stripped.length() == 10) {
                // 1234567890 => +11234567890
                return "+1" + stripped;
            }
        }

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // National numbers get the home region's country code. Input that cannot be parsed
            // falls through to the bare digits.
            PhoneNumber phoneNumber = phoneNumberUtil.parse(number, iso);
            return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
        }

        // Yes, if all else fails, we just strip out all of the non-numeric characters.
        return stripped;
    }

    /**
     * Return the home country ISO code.
     *
     * @return The home country ISO code.
     */
    private static String getHomeCountryIso() {
        // Only a non-empty SIM country is cached. With no context, telephony service or SIM
        // country, the fallback is returned on every call.
        if (homeCountryIso == null) {
            Context context = RegisterService.getService();
            if (context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String countryIso = telephonyManager.getSimCountryIso();
                    if (!TextUtils.isEmpty(countryIso)) {
                        // Upper case keeps the "US" check in normalize and libphonenumber region
                        // codes consistent, e.g. "us" becomes "US".
                        homeCountryIso = countryIso.toUpperCase();
                        return homeCountryIso;
                    }
                }
            }
            // Default is not cached, so the SIM is asked again next time.
            return "US";
        }
        return homeCountryIso;
    }

    /**
     * Formats a contact phone number to display
     *
     * @param phone Content phone number
     * @return International phone number format
     */
    public static String formatForDisplay(String phone) {
        if (TextUtils.isEmpty(phone)) {
            // Empty or null input gives an empty string, never null.
            return "";
        }

        String output = new String();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, getHomeCountryIso());
            output = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            // Input that cannot be parsed is shown exactly as given.
            output = phone;
        }

        return output;
    }

    /**
     * Validate a phone or fax number
     *
     *
     * @param number Phone or Fax number
     */
    public static boolean isValidNumber(String number) {
        // Any parse failure reports the number as not valid instead of throwing.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            PhoneNumber phoneNumber = phoneUtil.parse(number, getHomeCountryIso());

            return phoneUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {

        }

        return false;
    }

    /**
     * Formats to E.164 against the region the caller supplies rather than the SIM country. Empty
     * input gives "", and input that cannot be parsed comes back unchanged.
     */
    public static String getIntenationalFormatDID(String phone, String isoCode) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        String output = new String();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, isoCode);
            output = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            output = phone;
        }

        return output;
    }

    public static String getCountryCodeInPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String countryCode = "";
        try {
            // With an empty default region, only numbers in international form parse. Others leave
            // the result empty. The value is a region code such as US, not a dialling prefix.
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber pn = phoneNumberUtil.parse(phoneNumber, "");
            countryCode = phoneNumberUtil.getRegionCodeForNumber(pn);
        } catch (NumberParseException e) {
        }

        return countryCode;
    }
}

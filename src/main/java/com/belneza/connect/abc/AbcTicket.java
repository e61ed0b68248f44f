/*
 * Wraps an ABC ticket held as a JSON string and reads its fields lazily. Each getter parses the
 * string on first use, reading the timing fields and the auth URI from the "payload" object, the
 * username from "payload.identity" and the signature from the top level, then caches the result in
 * a field. A parse failure leaves the cached value at zero or null, so the next call parses again.
 * The Date and boolean checks build on the millisecond getters and compare them with the current
 * clock.
 */
package com.belneza.connect.abc;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AbcTicket {

    /**
     * JSON string implementation of the ABC Ticket.
     */
    private String impl;

    // Cached values.
    private long   createdMilliSeconds = 0;
    /**
     * Zero or null in these fields means not yet parsed; each getter fills its field on its first
     * successful read.
     */
    private long   expiryMilliSeconds = 0;
    private long   renewByMilliSeconds = 0;
    private String authUri;
    private String username;
    private String signature;


    /**
     * Construct new ticket object.
     * @param impl  string implementation
     */
    public AbcTicket(String impl) {
        this.impl = impl;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(impl) ?
                "(uninitialized)" :
                String.format("[username=%s expiry=%s]", getUsername(), getExpiry());
    }

    public String toJsonString() {
        return impl;
    }

    public String toBase64String() {
        if (impl == null) {
            return null;
        }


        try {
            // NO_WRAP keeps the result on one line; Java guarantees UTF-8 support, so the catch
            // only rethrows the exception unchecked.
            return Base64.encodeToString(impl.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public Date getExpiry() {
        long ms = getExpiryMilliSeconds();
        return ms != 0 ? new Date(ms) : null;
    }

    public long getExpiryMilliSeconds() {
        // A missing or unparsable expiry leaves zero here, so the JSON is parsed again on each
        // later call.
        if (expiryMilliSeconds == 0 && !TextUtils.isEmpty(impl)) {
            try {
                this.expiryMilliSeconds =
                        new JSONObject(impl).
                                getJSONObject("payload").
                                getLong("expiry");
            } catch (Exception e) {
                e.printStackTrace();
                this.expiryMilliSeconds = 0;
            }
        }

        return expiryMilliSeconds;
    }

    public Date getRenewBy() {
        long ms = getRenewByMilliSeconds();
        return ms != 0 ? new Date(ms) : null;
    }

    public long getRenewByMilliSeconds() {
        // renewBy is optional; when it is absent the field stays zero and getRenewBy returns null.
        if (renewByMilliSeconds == 0 && !TextUtils.isEmpty(impl)) {
            try {
                this.renewByMilliSeconds =
                        new JSONObject(impl).
                                getJSONObject("payload").
                                getLong("renewBy");
            } catch (JSONException e) {
                // ignore exceptions where renewBy field is missing.
            }
        }

        return renewByMilliSeconds;
    }


    public Date getCreated() {
        long ms = getCreatedMilliSeconds();
        return ms != 0 ? new Date(ms) : null;
    }

    public long getCreatedMilliSeconds() {
        if (createdMilliSeconds == 0 && !TextUtils.isEmpty(impl)) {
            try {
                this.createdMilliSeconds =
                        new JSONObject(impl).
                        getJSONObject("payload").
                        getLong("created");
            } catch (JSONException e) {
                // ignore exceptions.
            }
        }

        return createdMilliSeconds;
    }

    public boolean isExpired() {
        Date expires = getExpiry();
        // A ticket with no readable expiry counts as expired.
        if (expires != null) {
            return expires.before(new Date());
        } else {
            return true;
        }
    }

    public boolean isRenewable() {
        Date renewBy = getRenewBy();
        // Without a renewBy time the ticket is never renewable.
        if (renewBy != null) {
            return renewBy.after(new Date());
        } else {
            return false;
        }
    }

    /**
     * True if the expiry time is unknown or has already passed.
     * @return  true if the expiry time is unknown or passed.
     */
    public boolean isAvailable() {
        final long expiryTime = getExpiryMilliSeconds();
        final long now = System.currentTimeMillis();

        // An unknown expiry (zero) yields true, as does a clock reading at or before the epoch;
        // otherwise the result is true only once now passes the expiry.
        if (expiryTime <= 0 || now <= 0) {
            return true;
        }

        return now > expiryTime;
    }

    /**
     * True if ticket is due to expire within the next 15 minutes.
     * @return  true it ticket needs renewing.
     */
    public boolean needsRenewal() {
        // Example: an expiry of 1,000,000,000 gives a limit of 999,100,000, so renewal is due from
        // then on; an unknown expiry of 0 gives -900,000 and returns true at once.
        final long limitTime = getExpiryMilliSeconds() - 15 * 60 * 1000;
        final long now = System.currentTimeMillis();

        if (limitTime <= 0 || now <= 0) {
            return true;
        }

        return now > limitTime;
    }

    public String getUsername() {
        if (username == null && !TextUtils.isEmpty(impl)) {
            try {
                // The username is nested under payload.identity; if any level is missing the field
                // stays null and a later call tries again.
                this.username = new JSONObject(impl).
                        getJSONObject("payload").
                        getJSONObject("identity").
                        getString("username");
            } catch (JSONException e) {
                // ignore exceptions
            }
        }

        return username;
    }

    public String getAuthUri() {
        if (authUri == null && !TextUtils.isEmpty(impl)) {
            try {
                this.authUri = new JSONObject(impl).
                        getJSONObject("payload").
                        getString("authUri");
            } catch (JSONException e) {
                // ignore exceptions
            }
        }

        return authUri;
    }

    public String getSignature() {
        if (signature == null && !TextUtils.isEmpty(impl)) {
            try {
                // The signature is read from the top level of the JSON, not from payload.
                this.signature = new JSONObject(impl).getString("signature");
            } catch (JSONException e) {
                // ignore exceptions
            }
        }

        return signature;
    }

}

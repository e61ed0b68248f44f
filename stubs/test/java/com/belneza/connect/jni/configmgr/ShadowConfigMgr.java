// Stand-in for the native configuration manager behind configMgr: a store of text values keyed by
// group and name. Integers are kept as text and parsed on read.
package com.belneza.connect.jni.configmgr;

import com.belneza.stubs.engine.EngineData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@DoNotInstrument
@Implements(configMgr.class)
public class ShadowConfigMgr {

    private static Map<String, String> store() {
        return EngineData.state("config", ConcurrentHashMap::new);
    }

    private static String key(int groupID, String paramName) {
        return groupID + "/" + paramName;
    }

    @Implementation
    protected static long getIntValue(int groupID, String paramName) {
        return getIntValue(groupID, paramName, -1);
    }

    @Implementation
    protected static long getIntValue(int groupID, String paramName, long defValue) {
        String value = store().get(key(groupID, paramName));
        try {
            return (value != null) ? Long.parseLong(value.trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Implementation
    protected static String getStringValue(int groupID, String paramName) {
        return store().get(key(groupID, paramName));
    }

    @Implementation
    protected static String getStringValue(int groupID, String paramName, String defValue) {
        return store().getOrDefault(key(groupID, paramName), defValue);
    }

    @Implementation
    protected static int setIntValue(int groupID, String paramName, long val) {
        store().put(key(groupID, paramName), Long.toString(val));
        return 0;
    }

    /** A null value removes the entry. */
    @Implementation
    protected static int setStringValue(int groupID, String paramName, String val) {
        if (val == null) {
            store().remove(key(groupID, paramName));
        } else {
            store().put(key(groupID, paramName), val);
        }
        return 0;
    }

    @Implementation
    protected static boolean isSupportCloudLink() {
        return getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_IS_SUPPORT_CLOUDLINK, 0) == 1;
    }

    /** The server does not take part in the ticket scheme until the client is marked as supporting it. */
    @Implementation
    protected static boolean isSMRNonTMT() {
        return getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_SUPPORT_TMT, 0) != 1;
    }
}

/*
 * Bridges Java and the native layer for logging and holds small data helpers. Log calls go to
 * logcat under a tag taken from the native group table and, when the native libraries are loaded,
 * on to axLog; the other natives control the native log file, its location and uploads, and carry
 * HTTP results back. changeLogLocation checks that the SD card is writable before it stores and
 * applies a location. The remaining static methods encrypt and decrypt strings with AES keyed from
 * the device MAC address, hash them, and convert them to Base64 or hex.
 */
package com.belneza.connect.jni.ax;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerApp;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AxUtils {
	/**
	 * Default logcat tag, used until the native libraries load or when a group has no
	 * abbreviation.
	 */
	private static final String TAG = "RADialer";
    public static final int eDbgLogFatal = 0;        // Fatal messages. System might fail to continue, or you will see crash in a few moments.
    public static final int eDbgLogError = 1;        // Error messages
    public static final int eDbgLogWarning = 2;
    public static final int eDbgLogInfo = 4;         // Some Informational message
    public static final int eDbgLogDebug = 8;

    //for configMgr
    public static final int eDbgLogLocationPrivate = 0;	// to store logs in the app data files
    public static final int eDbgLogLocationSdcard = 1;	// to store logs in sd card files

    public static final int eDbgLogGroupCallControl = 0;// 0-RASCallControl   
    public static final int eDbgLogGroupDialer = 1;	// 1-Dialer 
    public static final int eDbgLogGroupCommMgr = 2;	// 2-CommMgr 
    public static final int eDbgLogGroupTransMgr = 3;	// 3-TransMgr 
    public static final int eDbgLogGroupConfigMgr = 4;	// 4-ConfigMgr 
    public static final int eDbgLogGroupFPDataMgr = 5;	// 5-FPDataMgr 
    public static final int eDbgLogGroupDirectory = 6;	// 6-Directory 
    public static final int eDbgLogGroupCommon = 7; 	// 7-Common 
    /**
     * Groups 8 to 13 are repeated as literals in AxLog; eDbgLogGroupLast is one past the highest
     * id.
     */
    public static final int eDbgLogGroupDistanceVectorIndividualAlgorithm = 8;
    public static final int eDbgLogGroupDVIStrongAPPlusAlgorithm = 9;
    public static final int eDbgLogGroupStrongCellWeakAPAlgorithm = 10;
    public static final int eDbgLogGroupPresence = 11;
    public static final int eDbgLogGroupRASTTunnel = 12;
    public static final int eDbgLogGroupCAS = 13;
    public static final int eDbgLogGroupLast = 14;

    private static String mRegularExpression = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$";


    /**
     * Needs an AxUtils instance, since initializeJni is an instance native unlike the static
     * natives below.
     */
    public void initialize() {
        initializeJni();
    }
    
    /**
     * Implemented in the native library, which must be loaded before any of these is called, or
     * the JVM throws UnsatisfiedLinkError; safeLog and safeFlushLog check RADialer.isLibsLoaded
     * for that reason.
     */
    public static native LogItem[] getLogLevels();
    public static native LogItem[] getLogGroups();
    public static native LogItem getLogGroupById(int groupId);
   
    public static native void axReloadDebugLogEnable(boolean val);
    public static native void axReloadDebugLogGroup(int groupId);
    public static native void axReloadDebugLogLevels(int level);
   
    public static native void axIndicateProgressForUploadLog(long fileSize, long uploadedSize, long bytesRemaining);
    public static native void axUpdateEventForUploadLog(long err, int resultSize);
    public static native void axChangeLogLocation(boolean bToInternalLocation);
    public static native void flushLog();
    public static native int axClearLogFile();
    public static native int axSendLogFileByEmail(String fromEmail);
    public static native int axUploadLogFile(String configUrl);
    public static native void axLog(int level, int group, String msg);
    public static native String axGetBuildDateTime();
    
    // Native HTTP results 
    public static native void axHttpClientSetResult(long userData, int responseCode, String message, String result);
    public static native void axNotifyHTTPObserverError(int observerId, int status, String errorMsg);
	public static native void axNotifyHTTPObserverSuccess(int observerId, int responseCode, String response);

    /**
     * The tag is chosen first: with the native libraries loaded, the group's abbreviation from
     * getLogGroupById replaces TAG.
     */
    public static void safeLog(int level, int group, String msg) {
    	String name = TAG;
		if (RADialer.isLibsLoaded()) {
			LogItem logGroup = getLogGroupById(group);
			if (logGroup.getAbbr() != null) {
				name = logGroup.getAbbr();
			}
		}
    	// Error, info and debug map to their logcat methods; warning, fatal (0) and any other
    	// level go to Log.w.
    	switch (level) {
    	case AxUtils.eDbgLogError:
    		Log.e(name, msg);
    		break;
    	case AxUtils.eDbgLogInfo:
    		Log.i(name, msg);
    		break;
    	case AxUtils.eDbgLogDebug:
    		Log.d(name, msg);
    		break;
    	case AxUtils.eDbgLogWarning:
    	default:
    		Log.w(name, msg);
    		break;
    	}
    	// The message also reaches the native log, with its original level and group, only when
    	// the libraries are loaded.
    	if (RADialer.isLibsLoaded())
    		axLog(level, group, msg);
    }
    
    public static void safeFlushLog()  {
    	if (RADialer.isLibsLoaded())
    		flushLog();
    }
    
    /**
     * Falls back to internal storage when the SD card is not mounted or not writable, logs the
     * choice, saves it in the debug config group as 0 for private or 1 for SD card, and then tells
     * the native logger.
     */
    public static void changeLogLocation(boolean toInternal) {
        // internal storage is always available, SD card may not be inserted or may be full
		if(!toInternal && !checkSdcard()) {
			safeLog(eDbgLogWarning, eDbgLogGroupConfigMgr,
					"AxUtils.changeLogLocation(): Cannot set log location to SD Card, as no SD card is available. Using internal storage instead.\n");
			toInternal = true;
		}
    	
    	safeLog(eDbgLogInfo, eDbgLogGroupConfigMgr,
    			"AxUtils.changeLogLocation(): Setting log location to " + (toInternal? "internal storage.\n" : "SD Card.\n"));
		// store this value to configMgr
		configMgr.setIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_RAD_LOG_LOCATION, (toInternal ? eDbgLogLocationPrivate : eDbgLogLocationSdcard));
		// Update location in app right now
    	axChangeLogLocation(toInternal);
    }
    
    /**
     * True only when external storage reports MEDIA_MOUNTED and a test file can actually be
     * created there.
     */
    public static boolean checkSdcard() {
    	String state = Environment.getExternalStorageState();
        Log.v(TAG, "Storage state is " + state);

        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mounted) {
            mounted = checkSdcardWritable();
            Log.v(TAG, "Storage writable is " + mounted);
        }
        return mounted;
    }
    
    private static boolean checkSdcardWritable() {

    	String directoryPath = null;
    	// Probes the app-specific external files directory rather than the storage root.
    	directoryPath = RADialerApp.theApp.getExternalFilesDir(null).getAbsolutePath();

        File directory = new File(directoryPath);
        // Creates the directory if needed; if it cannot be created, the card counts as not
        // writable.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        // A leftover test.tmp is removed first so createNewFile can succeed, and the file is
        // deleted again after the probe.
        File f = new File(directoryPath, "test.tmp");
        try {
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) {
                return false;
            }
            f.delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs one complete doFinal; block size or padding failures are printed and give null.
     */
    private static byte[] getData(Cipher cipher, byte[] data) {
        try {
            byte[] cipherData= cipher.doFinal(data);
            return cipherData;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Hashes the MAC string's bytes in the platform default encoding; the 16-byte MD5 digest
     * becomes a 128-bit AES key in getCipher.
     */
    private static byte[] getMD5(String macAddress){
        try {
            byte[] bytesOfMessage = macAddress.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(bytesOfMessage);
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters, or "" if
     * the algorithm is unavailable.
     */
    public static String getSHA256(String data) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));

            return  String.valueOf(Hex.encodeHex(hash));

        } catch (NoSuchAlgorithmException e){
            return "";
        }
    }

    /**
     * The key comes from the MAC address that AxDevice reports, so data encrypted here decrypts
     * correctly only where the same MAC string is returned. The bare name "AES" leaves mode and
     * padding to the provider default. A setup failure prints a trace and returns null.
     */
    private static Cipher getCipher(boolean encryptMode){
        String macAddress = AxDevice.getMacAddress(RegisterService.getService());
        SecretKeySpec secretKey = null;
        secretKey = new SecretKeySpec(getMD5(macAddress), "AES");

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(secretKey.getAlgorithm());
            if(encryptMode){
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            }
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null in gives null out; otherwise the UTF-8 bytes are encrypted and Base64-encoded with
     * DEFAULT flags, which insert line breaks, and null is returned if encryption fails.
     */
    public static String encryptData(String data){
        if(data==null){
            return null;
        }
        Cipher cipher = getCipher(true);
        byte[] enCryptedBuffer=getData(cipher, data.getBytes(StandardCharsets.UTF_8));

        byte[] encodedBuffer = null;
        if (enCryptedBuffer != null) {
            encodedBuffer = Base64.encode(enCryptedBuffer, Base64.DEFAULT);
            return new String(encodedBuffer,StandardCharsets.UTF_8);
        }

        return null;
    }
    /**
     * Inverse of encryptData: Base64 decoding with DEFAULT flags accepts the line breaks
     * encryptData adds, then the bytes are decrypted. Null, empty, undecodable or undecryptable
     * input all give "", so an empty result can mean either failure or an empty plaintext.
     */
    public static String decryptData(String data){
        try{
            if(TextUtils.isEmpty(data)){
                return "";
            }

            Log.d(TAG, "AxUtils decryptData data length: " + data.length());
            Cipher cipher = getCipher(false);
            String retStr = "";
            byte[] decodeBuffer = null;
            decodeBuffer = Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            byte[] desByte = getData(cipher, decodeBuffer);
            if (desByte != null) {
                retStr = new String(desByte, StandardCharsets.UTF_8);
            }
            return retStr;
        }catch (Exception e){
            Log.e(TAG, "AxUtils decryptData failed", e);
        }
        return "";
    }

    /**
     * Encodes the UTF-8 bytes without line breaks, e.g. "hi" becomes "aGk="; null or empty gives
     * "", and on an exception the input comes back unchanged.
     */
    public static String encodeWithBase64(String value){
        if(TextUtils.isEmpty(value)){
            return "";
        }
        try {
            value = Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }catch (Exception e){
        }

        return value;
    }

    /**
     * Reverses encodeWithBase64; input that is not valid Base64 makes decode throw, and the
     * original string is then returned instead of decoded text.
     */
    public static String decodeWithBase64(String value){
        if(TextUtils.isEmpty(value)){
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }catch (Exception e){
        }

        return value;
    }

    private static boolean isBase64(String value){

        Pattern mPattern = Pattern.compile(mRegularExpression);

        Matcher mMatcher = mPattern.matcher(value);

        if(mMatcher.find()){
            return true;
        }

        return false;
    }

    /**
     * Two lowercase hex digits per UTF-8 byte, e.g. "Ab" gives "4162"; null input throws
     * NullPointerException.
     */
    public static String convertToHexString(String value){
        byte[] hash = value.getBytes(StandardCharsets.UTF_8);
        return  String.valueOf(Hex.encodeHex(hash));
    }
    public native void initializeJni();
}

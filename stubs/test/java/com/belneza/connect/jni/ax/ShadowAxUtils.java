// Stand-in for the native logger behind AxUtils: the log groups with their tags and bit masks, and
// the log file RADialerLog.txt (in the app's files folder, or its external files folder) that log
// calls of enabled groups and levels append to, and that can be cleared, mailed and uploaded.
package com.belneza.connect.jni.ax;

import com.belneza.connect.LogfileRequest;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.stubs.engine.EngineData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DoNotInstrument
@Implements(AxUtils.class)
public class ShadowAxUtils {
    private static final String[] TAGS = {"CC", "DIALER", "COMM", "TRANS", "CONFIG", "FPDATA", "DIR", "COMMON",
            "DVIA", "DVISA", "SCWA", "PRESENCE", "RAST", "CAS"};

    /** Logger settings, and the log files the upload stand-in received. */
    public static class Logger {
        boolean enabled = true;
        int levels = -1;
        int groups = -1;
        boolean internal = true;
        public final List<Upload> uploads = new ArrayList<>();
    }

    /** A log the server took, with the subject the user typed. */
    public static class Upload {
        public final String subject;
        public final byte[] log;

        Upload(String subject, byte[] log) {
            this.subject = subject;
            this.log = log;
        }
    }

    public static Logger logger() {
        return EngineData.state("log", Logger::new);
    }

    public static File logFile() {
        File dir = logger().internal ? null : RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        return new File(dir != null ? dir : RuntimeEnvironment.getApplication().getFilesDir(), "RADialerLog.txt");
    }

    @Implementation
    protected static LogItem[] getLogGroups() {
        LogItem[] items = new LogItem[TAGS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getLogGroupById(i);
        }
        return items;
    }

    /** An unknown group has no tag and no bit. */
    @Implementation
    protected static LogItem getLogGroupById(int groupId) {
        boolean known = groupId >= 0 && groupId < TAGS.length;
        return new LogItem(known ? TAGS[groupId] : null, known ? 1 << groupId : 0);
    }

    @Implementation
    protected static void axReloadDebugLogEnable(boolean val) {
        logger().enabled = val;
    }

    @Implementation
    protected static void axReloadDebugLogGroup(int groupMask) {
        logger().groups = groupMask;
    }

    @Implementation
    protected static void axReloadDebugLogLevels(int level) {
        logger().levels = level;
    }

    @Implementation
    protected static void axChangeLogLocation(boolean bToInternalLocation) {
        logger().internal = bToInternalLocation;
    }

    /** Level 0 (fatal) passes any level mask. */
    @Implementation
    protected static synchronized void axLog(int level, int group, String msg) {
        Logger logger = logger();
        if (!logger.enabled || group < 0 || group >= TAGS.length || ((logger.groups >> group) & 1) == 0
                || (level != 0 && (logger.levels & level) == 0)) {
            return;
        }
        try (FileWriter out = new FileWriter(logFile(), true)) {
            out.write(String.format("%tF %<tT.%<tL %d %s %s%s", new Date(), level, TAGS[group], msg, msg.endsWith("\n") ? "" : "\n"));
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        }
    }

    @Implementation
    protected static synchronized int axClearLogFile() {
        File file = logFile();
        return (!file.exists() || file.delete()) ? 0 : -1;
    }

    @Implementation
    protected static int axSendLogFileByEmail(String fromEmail) {
        File file = logFile();
        return LogfileRequest.completeSendLogByEmail(fromEmail, file.getPath(), file.getParent()) ? 0 : -1;
    }

    /**
     * The server takes the log file with the subject; the upload events go to call control as on a
     * device: 0 started, 3 sending, 6 done, 8 failed.
     */
    @Implementation
    protected static int axUploadLogFile(String subject) {
        axUpdateEventForUploadLog(0, 0);
        try {
            byte[] log = Files.readAllBytes(logFile().toPath());
            axUpdateEventForUploadLog(0, 3);
            logger().uploads.add(new Upload(subject, log));
            axUpdateEventForUploadLog(0, 6);
            return 0;
        } catch (IOException e) {
            axUpdateEventForUploadLog(0, 8);
            return -1;
        }
    }

    @Implementation
    protected static void axUpdateEventForUploadLog(long err, int resultSize) {
        CcApi ccApi = CcApi.getInstance();
        if (ccApi != null) {
            ccApi.uploadEventObserver(resultSize);
        }
    }
}

/*
 * Records the session's breadcrumbs for the crash reporter, each encoded as JSON text or as
 * Flatbuffers bytes, as ndkSupport chooses. initialize must run first: it handles the files that
 * earlier sessions left, names this session's file and enables recording, and until then
 * addBreadcrumb only logs a warning. Every added breadcrumb rewrites the whole session file as
 * length-prefixed records, which getBreadcrumbs(String) reads back after a later start has moved
 * the file to bc_last. Both the list in memory and the list read back are capped at the settings'
 * breadcrumb limit.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the breadcrumbs of the session in memory and in nmscrash/bc_current/(session id). At the
 * start the files of earlier sessions move to bc_last, where a crash of that session, sent at this
 * start, finds them under its session id.
 */
class BreadcrumbRecorder extends BaseComponent {

    enum BreadcrumbType {
        CURRENT_SESSION_BREADCRUMB
    }

    /**
     * The constant's name is stored as the breadcrumb's type field.
     */
    enum BreadcrumbEvent {
        BREADCRUMB_USER_DEFINED,
        BREADCRUMB_HANDLED_EXCEPTION,
        BREADCRUMB_CRASH,
        BREADCRUMB_NETWORK_EVENT,
        BREADCRUMB_SYSTEM_EVENT
    }

    private final CrashReportComponent settings;
    private final CrashReportNDKSupport ndkSupport;
    /**
     * Encoded breadcrumbs of this session, oldest first; only synchronized methods touch this
     * list.
     */
    private final LinkedList<byte[]> current = new LinkedList<>();
    private File sessionFile;

    BreadcrumbRecorder(Context context, CrashReportComponent settings, CrashReportNDKSupport ndkSupport) throws Exception {
        if (context == null || !CrashReportUtils.ReflectionUtils.isAvailable(settings) || ndkSupport == null) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.settings = settings;
        this.ndkSupport = ndkSupport;
    }

    void initialize() {
        // An earlier session's breadcrumbs are kept for its crash report only.
        File last = directory("bc_last");
        File[] earlier = directory("bc_current").listFiles();
        String[] dumps = CrashReportUtils.FileUtils.listCrashReports(context, "/dump_current");
        if (earlier != null) {
            for (File file : earlier) {
                boolean crashed = false;
                // A file counts as crashed when a dump name starts with its name plus a dot: for
                // session abc, abc.dmp matches but abcd.dmp does not.
                for (String dump : dumps) {
                    crashed |= dump.startsWith(file.getName() + ".");
                }
                // A file with no dump is deleted, and so is a crashed file whose move to bc_last
                // fails.
                if (!crashed || !file.renameTo(new File(last, file.getName()))) {
                    file.delete();
                }
            }
        }
        // This only names the file; the first addBreadcrumb writes it.
        sessionFile = new File(directory("bc_current"), settings.getSessionId());
        enabled.set(true);
        Logger.info(BreadcrumbRecorder.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
    }

    /**
     * Records a breadcrumb; a network event gives its own text. Only the newest breadcrumb_limit
     * are kept.
     */
    synchronized void addBreadcrumb(String message, BreadcrumbEvent event, LogRecords.NetworkEventLog networkEvent) {
        if (!isEnabled()) {
            Logger.warn("BreadcrumbRecorder is not available.");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("message", networkEvent != null ? networkEvent.toString() : message);
            json.put("type", event.name());
            json.put("datetime", CrashReportUtils.SystemInfo.getSyncedTime(true));
        } catch (JSONException ignored) {
            // thrown only for a non-finite number
        }
        // getBytes encodes the JSON text in the platform's default charset.
        byte[] breadcrumb = ndkSupport.useFlatbuffers()
                ? FlatbuffersUtils.build(FlatbuffersUtils.Type.BREADCRUMB, json, null) : json.toString().getBytes();
        current.add(breadcrumb);
        // With a limit of 3, adding a fourth breadcrumb drops the oldest one.
        trim(current);
        try {
            // The file is rewritten in full on each call, each record a 4-byte big-endian length
            // followed by its bytes: records of 10 and 20 bytes give a 38-byte file.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(sessionFile));
            for (byte[] kept : current) {
                out.writeInt(kept.length);
                out.write(kept);
            }
            out.close();
        } catch (IOException e) {
            Logger.warn("Failed to save breadcrumb : " + e.getMessage());
        }
    }

    synchronized List<byte[]> getBreadcrumbs(BreadcrumbType type) {
        // A new list, so the caller can iterate it while other threads add breadcrumbs.
        return new ArrayList<>(current);
    }

    /**
     * The breadcrumbs that the earlier session with this id left.
     */
    ArrayList<byte[]> getBreadcrumbs(String sessionId) {
        LinkedList<byte[]> breadcrumbs = new LinkedList<>();
        File file = new File(directory("bc_last"), sessionId);
        if (file.exists()) {
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                // If an IOException stops the read, such as on a truncated record, the breadcrumbs
                // read so far are still returned; they are then cut to the current limit, which
                // may be smaller than the one they were written under.
                while (in.available() > 0) {
                    byte[] breadcrumb = new byte[in.readInt()];
                    in.readFully(breadcrumb);
                    breadcrumbs.add(breadcrumb);
                }
                in.close();
            } catch (IOException e) {
                Logger.warn("Failed to read breadcrumbs : " + e.getMessage());
            }
        }
        trim(breadcrumbs);
        return new ArrayList<>(breadcrumbs);
    }

    /**
     * Forgets the session's breadcrumbs in memory; its file stays for the crash report.
     */
    synchronized void clear() {
        current.clear();
    }

    void removeBreadcrumbs(String sessionId) {
        new File(directory("bc_last"), sessionId).delete();
    }

    /**
     * Deletes the breadcrumbs of the earlier sessions.
     */
    void clearBreadcrumbs() {
        File[] files = directory("bc_last").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trim(LinkedList<byte[]> breadcrumbs) {
        // A negative limit counts as 0 and empties the list.
        while (breadcrumbs.size() > Math.max(settings.getBreadcrumbLimit(), 0)) {
            breadcrumbs.removeFirst();
        }
    }

    private File directory(String name) {
        return new File(context.getFilesDir(), "/nmscrash/" + name);
    }
}

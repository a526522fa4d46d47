/*
 * Robolectric tests of the crash kit's public API, run against a collector server that each test
 * starts fresh. setUp starts the collector, resets the kit's static state through newProcess,
 * builds an activity and installs a recording default handler, so a test can see which crashes the
 * kit passes on. A test acts out an app restart by calling newProcess between two initialize
 * calls: the files left by one run are read by the next. Awaiting an agreement answer serves as a
 * barrier, so assertions about earlier requests come after it. tearDown resets the kit again and
 * restores the collector, the default handler and the standard streams.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.R;
import standin.CrashCollectorStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * Tests that stop the collector start a new one and assign it here, so tearDown stops
     * whichever one is current.
     */
    private CrashCollectorStandIn collector;
    private Activity activity;
    /**
     * The default handler the runner had before setUp replaced it; tearDown puts it back.
     */
    private Thread.UncaughtExceptionHandler testHandler;
    /**
     * Saved so tearDown can restore System.out and System.err after tests that turn on console
     * tracking.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    /** What reached the handler that was in place before the crash reporter's. */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        collector = CrashCollectorStandIn.start();
        newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved before the recording handler goes in, so that initialize later wraps the recording
        // handler rather than the runner's.
        testHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Records the throwable instead of printing it, so a test can check what the kit forwards.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                previousHandlerGot.add(throwable);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Resets the kit before the collector stops, so static state from this test cannot reach
        // the next one.
        newProcess();
        collector.stop();
        Thread.setDefaultUncaughtExceptionHandler(testHandler);
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * What a new process of the app starts from: the crash kit's static state back to its first
     * values, while the app's files and preferences stay.
     */
    private static void newProcess() throws Exception {
        // Holder is reached through its binary name, because this code never refers to that nested
        // class directly.
        Class<?>[] classes = {CrashReportCore.class, CrashReportComponent.class, CrashReportUtils.SystemInfo.class,
                Class.forName(LegacyCrashPrefs.class.getName() + "$Holder")};
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final statics are skipped, because Field.set throws IllegalAccessException on a
                // static final field even after setAccessible.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    // A long gets 0L, a String gets "" and every other type gets null. A non-final
                    // static of another primitive type, such as int or boolean, would make set
                    // throw, so these classes must hold none.
                    field.set(null, field.getType() == long.class ? (Object) 0L : field.getType() == String.class ? "" : null);
                }
            }
        }
        // These two overwrite the empty strings that the loop left in them, so every run starts
        // with the same codes.
        setStatic(CrashReportComponent.class, "mobileCountryCode", "000");
        setStatic(CrashReportComponent.class, "mobileNetworkCode", "00");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField searches only the given class, not its superclasses, so the field must
        // be declared there.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** An exception that no one catches, on a thread of the app. */
    private static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing catches this, so the JVM hands it to the default handler. After
                // initialize, that handler is the kit's.
                throw new IllegalStateException(message);
            }
        });
        thread.start();
        // The uncaught handler runs on the dying thread before the thread ends. Once join returns,
        // the kit has finished handling the crash.
        thread.join();
    }

    /**
     * Asks for the agreement and waits for the answer: { request succeeded, agreed }. Requests go
     * out one after another, so the answers to all sent before have come back too.
     */
    private static boolean[] agreement() throws InterruptedException {
        // Index 0 is whether the request succeeded and index 1 is whether the user agreed. A final
        // array lets the listener write the answer back.
        final boolean[] answer = new boolean[2];
        final CountDownLatch answered = new CountDownLatch(1);
        CrashReporter.getAgreementFlag(new CrashReporter.OnGetListener() {
            @Override
            public void onGet(boolean isRequired, boolean isCurrentAgreed) {
                answer[0] = isRequired;
                answer[1] = isCurrentAgreed;
                answered.countDown();
            }
        });
        // Fails the test if no answer comes within ten seconds. The latch also makes the
        // listener's writes visible to this thread.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        return answer;
    }

    private static void agree() throws InterruptedException {
        CrashReporter.setAgreementFlag(true);
        // Reading the flag back waits until the set has gone through, so the agreement is in place
        // before the caller goes on.
        assertTrue(agreement()[1]);
    }

    /** The agreement popup that the start after a crash shows. */
    private AlertDialog crashThenAgreementDialog(String message) throws Exception {
        // The first run records the crash. newProcess and the second initialize act out the
        // restart that finds it.
        CrashReporter.initialize(activity, "GAME01");
        crash(message);
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        // Polls up to 100 times at 100 ms, about ten seconds. Each pass runs the main looper so
        // that a dialog posted from a background answer gets shown.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No agreement popup");
    }

    private String text(Dialog dialog, int id) {
        // The view must exist and be a TextView. A missing id ends in a NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String breadcrumbs(CrashCollectorStandIn.Post report) throws Exception {
        // Returned as JSON text, so that contains can look for one entry among them all.
        return new JSONObject(report.body).getJSONArray("breadcrumbs").toString();
    }

    // C1
    @Test
    public void initializeMakesDirectoriesSendsAppLoadAndForwardsConfiguration() throws Exception {
        CrashReportConfig config = new CrashReportConfig();
        config.setUnityVersion("2022.3.1f1");
        // Goes through the three-argument initialize so that the config's Unity version reaches
        // the appload body.
        CrashReporter.initialize(activity, "GAME01", config);

        assertTrue(new File(activity.getFilesDir(), "nmscrash/dump_current").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "nmscrash/bc_current").isDirectory());
        // await matches both the endpoint path and a substring of the body, so this picks the
        // appload for GAME01.
        CrashCollectorStandIn.Post appload = collector.await("/crash/appload", "\"gameCd\":\"GAME01\"");
        assertNotNull(appload);
        assertEquals("GAME01", appload.headers.get("Game-Code"));
        assertEquals("2022.3.1f1", new JSONObject(appload.body).getString("unityVersion"));
        assertEquals("v1.3.2", CrashReporter.getVersion());

        // Changes made through the singleton show through CrashReporter.getConfig, which still
        // holds the Unity version given to initialize.
        CrashReportConfiguration.getInstance().setUnityScriptingBackend("il2cpp");
        CrashReportConfiguration.getInstance().setNDKSupport(false);
        assertEquals("il2cpp", CrashReporter.getConfig().getUnityScriptingBackend());
        assertEquals("2022.3.1f1", CrashReporter.getConfig().getUnityVersion());
        assertFalse(CrashReportConfiguration.getInstance().isNDKSupport());
    }

    /** A second initialize fails and leaves the component enabled. */
    @Test
    public void repeatedInitializeKeepsTheComponentEnabled() throws Exception {
        // Built directly with an empty map and the config's defaults, without going through
        // CrashReporter.
        CrashReportComponent settings = new CrashReportComponent(activity, "GAME01", new HashMap<String, String>(), new CrashReportConfig(), "");
        settings.initialize();
        try {
            settings.initialize();
            // fail throws AssertionError, which is an Error and not an Exception. The catch below
            // does not swallow it, so a second initialize that succeeds fails the test.
            fail();
        } catch (Exception expected) {
        }
        assertTrue(settings.isEnabled());
    }

    // C2
    @Test
    public void uncaughtExceptionIsReportedAtTheNextStart() throws Exception {
        final List<String> crashes = new ArrayList<>();
        // The listener only counts calls. The count is checked once crash has returned.
        CrashReporter.setOnCrashListener(new CrashReporter.OnCrashListener() {
            @Override
            public void onCrash() {
                crashes.add("crash");
            }
        });
        CrashReporter.initialize(activity, "GAME01");
        // With the agreement already given, the next start sends the full report and shows no
        // popup, unlike crashThenAgreementDialog.
        agree();
        CrashReporter.leaveBreadcrumb("entered level 3");
        crash("boss fight broke");
        // The listener ran inside the kit's handler, so it has run by the time join returns.
        assertEquals(1, crashes.size());
        assertEquals("boss fight broke", previousHandlerGot.get(0).getMessage());
        // A crash in this run does not count. The flag only reflects the run before the current
        // one.
        assertFalse(CrashReporter.didCrashOnLastLoad());

        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertTrue(CrashReporter.didCrashOnLastLoad());
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "boss fight broke");
        assertNotNull(report);
        // Uncaught crashes use type 1, in both the header and the body. The header timestamp must
        // equal the body's crashDatetime.
        assertEquals("1", report.headers.get("Crash-Type"));
        JSONObject body = new JSONObject(report.body);
        assertEquals("1", body.getString("type"));
        assertEquals(report.headers.get("Report-Datetime"), body.getString("crashDatetime"));
        assertTrue(body.getString("exceptionDetail").contains("IllegalStateException: boss fight broke"));
        assertTrue(breadcrumbs(report).contains("entered level 3"));
        // The kit adds its own BREADCRUMB_CRASH entry to the crumbs the app left.
        assertTrue(breadcrumbs(report).contains("BREADCRUMB_CRASH"));
    }

    /** A handler left disabled still hands the crash on to the previous one. */
    @Test
    public void disabledHandlerForwardsTheCrash() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        ((ExceptionHandlerComponent) Thread.getDefaultUncaughtExceptionHandler()).disable();
        crash("while disabled");
        assertEquals(1, previousHandlerGot.size());
        assertEquals("while disabled", previousHandlerGot.get(0).getMessage());
    }

    /** The file helpers take a report folder by its name, as writeCrashReport does. */
    @Test
    public void writtenReportsAreListedAndLoaded() throws Exception {
        // mkdirs returns true only if it created the folder, so the app's files directory must
        // start without it.
        assertTrue(new File(activity.getFilesDir(), "nmscrash/dump_current").mkdirs());
        CrashReportUtils.FileUtils.writeCrashReport(activity, "type=1\n".getBytes(), "dump_current", "a.stacktrace");
        assertArrayEquals(new String[] {"a.stacktrace"}, CrashReportUtils.FileUtils.listCrashReports(activity, "dump_current"));
        // The stored bytes are read back as properties, so the line type=1 maps the key type to
        // "1".
        assertEquals("1", CrashReportUtils.FileUtils.loadProperties(activity, "dump_current", "a.stacktrace").get("type"));
    }

    // C3
    @Test
    public void handledExceptionIsSent() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        // A handled exception is sent at once, in the same run, with Crash-Type 2 rather than the
        // 1 used for crashes.
        CrashReporter.logHandledException(new IllegalArgumentException("bad level data"));
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "bad level data");
        assertNotNull(report);
        assertEquals("2", report.headers.get("Crash-Type"));
        assertTrue(new JSONObject(report.body).getString("exceptionName").contains("IllegalArgumentException: bad level data"));

        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        // Handled exceptions do not set the crashed-on-last-load flag.
        assertFalse(CrashReporter.didCrashOnLastLoad());
    }

    // C4
    @Test
    public void breadcrumbTravelsInTheNextReport() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        // A breadcrumb left before a handled exception is sent along with it.
        CrashReporter.leaveBreadcrumb("opened the shop");
        CrashReporter.logHandledException(new Exception("shop failed"));
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "shop failed");
        assertTrue(breadcrumbs(report).contains("opened the shop"));
    }

    // C10
    @Test
    public void userKeyTravelsInReports() throws Exception {
        // The configuration can be read and changed before initialize. The later setUserKey
        // replaces the key both in reports and in the configuration.
        CrashReporter.getConfiguration(activity).setUserKey("player-7");
        assertEquals("player-7", CrashReporter.getConfiguration(activity).getUserKey());
        CrashReporter.initialize(activity, "GAME01");
        CrashReporter.setUserKey("player-42");
        CrashReporter.logHandledException(new Exception("after sign-in"));
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "after sign-in");
        assertEquals("player-42", new JSONObject(report.body).getString("userKey"));
        assertEquals("player-42", CrashReporter.getConfiguration(activity).getUserKey());
    }

    /** An empty message is dropped, and so is a message among the last ten reported. */
    @Test
    public void repeatedAndEmptyHandledExceptionsAreDropped() throws Exception {
        // Trace: "" is dropped, the first "same" is sent and the second "same" is dropped. "other
        // 1" to "other 9" are sent, so 10 posts arrive and "same" appears once.
        CrashReporter.initialize(activity, "GAME01");
        CrashReporter.logHandledException(new Exception(""));
        CrashReporter.logHandledException(new Exception("same"));
        CrashReporter.logHandledException(new Exception("same"));
        for (int i = 1; i <= 9; i++) {
            CrashReporter.logHandledException(new Exception("other " + i));
        }
        // Reports arrive in order: once the last is in, all are.
        assertNotNull(collector.await("/crash/report", "other 9"));
        assertEquals(10, collector.posts("/crash/report").size());
        assertEquals(1, reportsOf("same"));

        // Ten other messages later, the first one is reported again.
        CrashReporter.logHandledException(new Exception("other 10"));
        CrashReporter.logHandledException(new Exception("same"));
        CrashReporter.logHandledException(new Exception("last"));
        assertNotNull(collector.await("/crash/report", "last"));
        assertEquals(2, reportsOf("same"));
    }

    private int reportsOf(String message) throws Exception {
        int count = 0;
        for (CrashCollectorStandIn.Post post : collector.posts("/crash/report")) {
            // The exceptionName starts with the class, the message and ":\n". Matching that prefix
            // keeps one message from matching another that begins with it.
            count += new JSONObject(post.body).getString("exceptionName").startsWith("java.lang.Exception: " + message + ":\n") ? 1 : 0;
        }
        return count;
    }

    /** A report that can't reach the collector is kept, and sent at a later start. */
    @Test
    public void unsentReportIsKeptForTheNextStart() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        // Agreeing first means the restart tries to send the full report right away, with no
        // popup.
        agree();
        crash("lost connection");
        // With the collector down, sending the report at the next start fails.
        collector.stop();

        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        File cached = new File(activity.getFilesDir(), "nmscrash/dump_cached");
        // Polls up to about ten seconds for the failed report to reach dump_cached.
        for (int i = 0; i < 100 && cached.list().length == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, cached.list().length);
        // The report is moved, not copied: dump_current ends up empty.
        assertEquals(0, new File(activity.getFilesDir(), "nmscrash/dump_current").list().length);

        collector = CrashCollectorStandIn.start();
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertNotNull(collector.await("/crash/report", "lost connection"));
        // A cached report is deleted once it has been sent, so dump_cached empties.
        for (int i = 0; i < 100 && cached.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, cached.list().length);
    }

    // C5
    @Test
    public void networkRequestsAreSentInBatches() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/items?page=2"), 120, 2048, 64, 200, null);
        // The third number comes back as responseTime: 30500 here. The IP is sent empty and
        // retryCount as 0.
        CrashReporter.logNetworkRequest("POST", new URL("https://api.example.test/buy"), 30500, 10, 300, 504, null);
        // With an exception passed and response code 0, the event carries responseCode 4 instead.
        CrashReporter.logNetworkRequest("GET", new URL("https://cdn.example.test/a.png"), 80, 4096, 0, 0, new SocketTimeoutException());
        CrashCollectorStandIn.Post latency = collector.await("/crash/latency", "networkLogs");
        assertNotNull(latency);
        String events = new JSONObject(latency.body).getJSONArray("networkLogs").toString();
        // The path keeps its query string, and the JSON text escapes its slash as \/.
        assertTrue(events.contains("\"path\":\"\\/items?page=2\",\"method\":\"GET\",\"responseCode\":200"));
        assertTrue(events.contains("\"responseCode\":504,\"ip\":\"\",\"retryCount\":0,\"responseTime\":30500"));
        assertTrue(events.contains("\"host\":\"cdn.example.test\""));
        assertTrue(events.contains("\"responseCode\":4,"));
    }

    /** Events go out once networklog_count (3 in the settings) of them are stored. */
    @Test
    public void networkEventsWaitForAFullBatch() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        for (int i = 1; i <= 5; i++) {
            CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/" + i), 100, 1, 1, 200, null);
        }
        // Used as a barrier. With batches of 3, events 1 to 3 have gone in one post, and 4 and 5
        // stay stored.
        agreement();
        assertEquals(1, collector.posts("/crash/latency").size());
        assertEquals(3, new JSONObject(collector.posts("/crash/latency").get(0).body).getJSONArray("networkLogs").length());

        CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/6"), 100, 1, 1, 200, null);
        // Event 6 brings the stored count back to 3, so a second batch goes out.
        agreement();
        assertEquals(2, collector.posts("/crash/latency").size());
    }

    /** Events stored while a delayed send waits go out in the bundles after it; none is lost. */
    @Test
    public void eventsPastABundleGoInTheNext() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        agreement();
        // As after a latency answer with "Retry-When: 1".
        ReflectionHelpers.setField(ReflectionHelpers.getField(CrashReportCore.getInstance(), "uploader"), "retryDelayMs", 1000L);
        for (int i = 1; i <= 5; i++) {
            CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/" + i), 100, 1, 1, 200, null);
        }
        assertNotNull(collector.await("/crash/latency", "networkLogs"));
        agreement();
        CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/6"), 100, 1, 1, 200, null);
        // Polls up to about five seconds for the delayed second bundle.
        for (int i = 0; i < 50 && collector.posts("/crash/latency").size() < 2; i++) {
            Thread.sleep(100);
        }
        List<CrashCollectorStandIn.Post> latency = collector.posts("/crash/latency");
        assertEquals(2, latency.size());
        // The bodies are joined so each path is found whichever bundle carried it. Every one of
        // the six must appear, so none was lost.
        String sent = latency.get(0).body + latency.get(1).body;
        for (int i = 1; i <= 6; i++) {
            assertTrue(sent.contains("\"path\":\"\\/" + i + "\""));
        }
    }

    /** JSON events left unsent by the last run go out at the next start. */
    @Test
    public void leftOverNetworkEventsAreSentAtTheNextStart() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        // One event is below the batch size, so it stays stored when the run ends.
        CrashReporter.logNetworkRequest("GET", new URL("https://api.example.test/left-over"), 100, 1, 1, 200, null);
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertNotNull(collector.await("/crash/latency", "left-over"));
    }

    // C6
    @Test
    public void customAndPlatformLogsAreSentAfterTheAppLoad() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        // Used as a barrier, so the appload has gone out before these logs are sent.
        agreement();
        CrashReporter.reportCustomLog("shop_empty", "no items for sale");
        CrashReporter.reportPlatformLog("purchase", "StoreScene", 403, "purchase denied");
        JSONObject custom = new JSONObject(collector.await("/crash/report", "no items for sale").body);
        // A custom log is sent as type 7, with its name as exceptionName.
        assertEquals("7", custom.getString("type"));
        assertEquals("shop_empty", custom.getString("exceptionName"));
        CrashCollectorStandIn.Post platform = collector.await("/crash/report", "purchase denied");
        // A platform log is type 8. Its arguments come back as exceptionName and plgType, and the
        // code 403 comes back as the string tag "403".
        assertEquals("8", platform.headers.get("Crash-Type"));
        JSONObject body = new JSONObject(platform.body);
        assertEquals("purchase", body.getString("exceptionName"));
        assertEquals("StoreScene", body.getString("plgType"));
        assertEquals("403", body.getString("tag"));
    }

    // C7
    @Test
    public void agreementFlagIsReadAndSet() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        boolean[] answer = agreement();
        // The request succeeded, but nothing is agreed yet on a fresh start.
        assertTrue(answer[0]);
        assertFalse(answer[1]);
        CrashReporter.setAgreementFlag(true);
        assertTrue(agreement()[1]);
        CrashReporter.setAgreementFlag(false);
        assertFalse(agreement()[1]);
    }

    /** Without an answer from the agreement endpoint, the user is asked. */
    @Test
    public void failedAgreementRequestAsksTheUser() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        crash("offline crash");
        collector.stop();
        // With the collector down, the request fails, so index 0 is false.
        assertFalse(agreement()[0]);
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        boolean[] answer = agreement();
        assertFalse(answer[0]);
        assertFalse(answer[1]);
        // Runs the main looper so the popup that the failed request leads to gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A new collector is started so that tearDown has a running one to stop.
        collector = CrashCollectorStandIn.start();
    }

    // C8
    @Test
    public void agreementPopupSendsTheFullReport() throws Exception {
        AlertDialog dialog = crashThenAgreementDialog("inventory overflow");
        assertEquals(activity.getString(R.string.crash_popup_title), text(dialog, R.id.nm_crash_alert_title));
        assertEquals(activity.getString(R.string.crash_popup_message), text(dialog, R.id.nm_crash_alert_content));
        assertEquals(activity.getString(R.string.crash_popup_send), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.nm_crash_alert_checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(collector.await("/crash/report", "inventory overflow"));
        assertTrue(agreement()[1]);
        // The completion toast is posted to the main looper, so the looper must run before the
        // toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.crash_popup_complete_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A rotation shows the pending popup again on the recreated activity; once answered, the
     * popup no longer follows the activities.
     */
    @Test
    public void agreementPopupMovesToTheRecreatedActivity() throws Exception {
        // The controller is kept so that configurationChange can recreate the activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        crashThenAgreementDialog("rotated mid-level");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        Activity recreated = controller.get();
        assertNotSame(activity, recreated);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the recreated activity, not the one shown first.
        assertSame(recreated, ((ContextWrapper) dialog.getContext()).getBaseContext());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(collector.await("/crash/report", "rotated mid-level"));
        // Reads the Application's internal list of lifecycle callbacks through reflection. Once
        // the popup has been answered, the kit's popup object must be gone from it.
        List<?> callbacks = ReflectionHelpers.getField(recreated.getApplication(), "mActivityLifecycleCallbacks");
        assertFalse(callbacks.contains(ReflectionHelpers.getField(CrashReportCore.getInstance(), "popup")));
    }

    /** The popup starts with the application as its context too. */
    @Test
    public void popupStartsWithTheApplicationContext() throws Exception {
        CrashReportComponent settings = new CrashReportComponent(activity.getApplication(), "GAME01", new HashMap<String, String>(), new CrashReportConfig(), "");
        settings.initialize();
        // Passes as long as start does not throw when given an Application context and no
        // activity.
        new CrashPopupController(activity.getApplication(), settings).start();
    }

    /** "Do not send" sends only the minimal report. */
    @Test
    public void declinedPopupSendsTheMinimalReport() throws Exception {
        AlertDialog dialog = crashThenAgreementDialog("inventory overflow");
        assertEquals(activity.getString(R.string.crash_popup_do_not_send), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Do not send goes to the minimal endpoint. The minimal report keeps the type and game
        // code but leaves out exceptionDetail.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject minimal = new JSONObject(collector.await("/crash/minimal", "sessionKey").body);
        assertEquals("1", minimal.getString("type"));
        assertEquals("GAME01", minimal.getString("gameCd"));
        assertFalse(minimal.has("exceptionDetail"));
        // Used as a barrier, so a full report sent by mistake would have arrived before the check
        // below.
        agreement();
        assertTrue(collector.posts("/crash/report").isEmpty());
    }

    // C9
    @Test
    public void privacyPageOpensInTheWebDialog() throws Exception {
        AlertDialog agreementDialog = crashThenAgreementDialog("inventory overflow");
        assertEquals(activity.getString(R.string.crash_popup_privacy), text(agreementDialog, R.id.nm_crash_alert_privacy));
        agreementDialog.findViewById(R.id.nm_crash_alert_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web instanceof CrashWebDialog && web.isShowing());

        // The WebView is the first child of the container view, and the assertions read its
        // shadow.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(R.id.nm_crash_webview_webview)).getChildAt(0);
        String url = "http://127.0.0.1:18480/crash/privacy?lcLocale=en";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View error = web.findViewById(R.id.nm_crash_webview_error_layout);
        // A start followed by a finish with no error shows the page and hides the error view.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // An error reported before the finish switches to the error view. Its second child holds
        // the network error text.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.crash_popup_network_error), ((TextView) ((ViewGroup) error).getChildAt(1)).getText().toString());
        // A reload that succeeds shows the page again.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        // The close button dismisses the web dialog.
        web.findViewById(R.id.nm_crash_webview_close).performClick();
        assertFalse(web.isShowing());
    }

    // C11
    @Test
    public void consoleLogIsUploadedOrSentRealtime() throws Exception {
        // The tracking mode is set before initialize because the kit reads it at start. In file
        // mode, output goes to one file under console_current.
        collector.setConsoleTracking("file");
        CrashReporter.initialize(activity, "GAME01");
        agreement();
        System.out.println("level 1 loaded");
        File[] files = new File(activity.getFilesDir(), "nmscrash/console_current").listFiles();
        assertEquals(1, files.length);

        // In realtime mode, the next start uploads the file left by the last run, and later output
        // is streamed as it is written.
        collector.setConsoleTracking("realtime");
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertNotNull(collector.await("/crash/console/GAME01/android/", "level 1 loaded"));
        agreement();
        System.out.println("boss spawned");
        assertTrue(collector.awaitConsole("boss spawned"));
    }
}

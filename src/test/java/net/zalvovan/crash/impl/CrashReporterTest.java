package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.stub.CrashCollectorStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private CrashCollectorStandIn collector;
    private Activity activity;
    private Thread.UncaughtExceptionHandler testHandler;
    /** What reached the handler that was in place before the crash reporter's. */
    private final List<Throwable> previousHandlerGot = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        collector = CrashCollectorStandIn.start();
        newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        testHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                previousHandlerGot.add(throwable);
            }
        });
    }

    @After
    public void tearDown() {
        collector.stop();
        Thread.setDefaultUncaughtExceptionHandler(testHandler);
    }

    /**
     * What a new process of the app starts from: the crash kit's static state back to its first
     * values, while the app's files and preferences stay.
     */
    private static void newProcess() throws Exception {
        Class<?>[] classes = {CrashReportCore.class, CrashReportComponent.class, CrashReportUtils.SystemInfo.class,
                Class.forName(LegacyCrashPrefs.class.getName() + "$Holder")};
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == long.class ? (Object) 0L : field.getType() == String.class ? "" : null);
                }
            }
        }
        setStatic(CrashReportComponent.class, "mobileCountryCode", "000");
        setStatic(CrashReportComponent.class, "mobileNetworkCode", "00");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** An exception that no one catches, on a thread of the app. */
    private static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        thread.start();
        thread.join();
    }

    /** Agrees to send reports, and waits until the collector has the agreement. */
    private static void agree() throws InterruptedException {
        CrashReporter.setAgreementFlag(true);
        final CountDownLatch agreed = new CountDownLatch(1);
        CrashReporter.getAgreementFlag(new CrashReporter.OnGetListener() {
            @Override
            public void onGet(boolean isRequired, boolean isCurrentAgreed) {
                if (isCurrentAgreed) {
                    agreed.countDown();
                }
            }
        });
        assertTrue(agreed.await(10, TimeUnit.SECONDS));
    }

    private static String breadcrumbs(CrashCollectorStandIn.Post report) throws Exception {
        return new JSONObject(report.body).getJSONArray("breadcrumbs").toString();
    }

    // C1
    @Test
    public void initializeMakesDirectoriesSendsAppLoadAndForwardsConfiguration() throws Exception {
        CrashReportConfig config = new CrashReportConfig();
        config.setUnityVersion("2022.3.1f1");
        CrashReporter.initialize(activity, "GAME01", config);

        assertTrue(new File(activity.getFilesDir(), "nmscrash/dump_current").isDirectory());
        assertTrue(new File(activity.getFilesDir(), "nmscrash/bc_current").isDirectory());
        CrashCollectorStandIn.Post appload = collector.await("/crash/appload", "\"gameCd\":\"GAME01\"");
        assertNotNull(appload);
        assertEquals("GAME01", appload.headers.get("Game-Code"));
        assertEquals("2022.3.1f1", new JSONObject(appload.body).getString("unityVersion"));
        assertEquals("v1.3.2", CrashReporter.getVersion());

        CrashReportConfiguration.getInstance().setUnityScriptingBackend("il2cpp");
        CrashReportConfiguration.getInstance().setNDKSupport(false);
        assertEquals("il2cpp", CrashReporter.getConfig().getUnityScriptingBackend());
        assertEquals("2022.3.1f1", CrashReporter.getConfig().getUnityVersion());
        assertFalse(CrashReportConfiguration.getInstance().isNDKSupport());
    }

    // C2
    @Test
    public void uncaughtExceptionIsReportedAtTheNextStart() throws Exception {
        final List<String> crashes = new ArrayList<>();
        CrashReporter.setOnCrashListener(new CrashReporter.OnCrashListener() {
            @Override
            public void onCrash() {
                crashes.add("crash");
            }
        });
        CrashReporter.initialize(activity, "GAME01");
        agree();
        CrashReporter.leaveBreadcrumb("entered level 3");
        crash("boss fight broke");
        assertEquals(1, crashes.size());
        assertEquals("boss fight broke", previousHandlerGot.get(0).getMessage());
        assertFalse(CrashReporter.didCrashOnLastLoad());

        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertTrue(CrashReporter.didCrashOnLastLoad());
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "boss fight broke");
        assertNotNull(report);
        assertEquals("1", report.headers.get("Crash-Type"));
        JSONObject body = new JSONObject(report.body);
        assertEquals("1", body.getString("type"));
        assertEquals(report.headers.get("Report-Datetime"), body.getString("crashDatetime"));
        assertTrue(body.getString("exceptionDetail").contains("IllegalStateException: boss fight broke"));
        assertTrue(breadcrumbs(report).contains("entered level 3"));
        assertTrue(breadcrumbs(report).contains("BREADCRUMB_CRASH"));
    }

    // C3
    @Test
    public void handledExceptionIsSent() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        CrashReporter.logHandledException(new IllegalArgumentException("bad level data"));
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "bad level data");
        assertNotNull(report);
        assertEquals("2", report.headers.get("Crash-Type"));
        assertTrue(new JSONObject(report.body).getString("exceptionName").contains("IllegalArgumentException: bad level data"));
    }

    // C4
    @Test
    public void breadcrumbTravelsInTheNextReport() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        CrashReporter.leaveBreadcrumb("opened the shop");
        CrashReporter.logHandledException(new Exception("shop failed"));
        CrashCollectorStandIn.Post report = collector.await("/crash/report", "shop failed");
        assertTrue(breadcrumbs(report).contains("opened the shop"));
    }

    // C10
    @Test
    public void userKeyTravelsInReports() throws Exception {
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
            count += new JSONObject(post.body).getString("exceptionName").startsWith("java.lang.Exception: " + message + ":\n") ? 1 : 0;
        }
        return count;
    }

    /** A report that can't reach the collector is kept, and sent at a later start. */
    @Test
    public void unsentReportIsKeptForTheNextStart() throws Exception {
        CrashReporter.initialize(activity, "GAME01");
        agree();
        crash("lost connection");
        collector.stop();

        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        File cached = new File(activity.getFilesDir(), "nmscrash/dump_cached");
        for (int i = 0; i < 100 && cached.list().length == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, cached.list().length);
        assertEquals(0, new File(activity.getFilesDir(), "nmscrash/dump_current").list().length);

        collector = CrashCollectorStandIn.start();
        newProcess();
        CrashReporter.initialize(activity, "GAME01");
        assertNotNull(collector.await("/crash/report", "lost connection"));
        for (int i = 0; i < 100 && cached.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, cached.list().length);
    }
}

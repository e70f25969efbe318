/*
 * Robolectric tests for the crash-reporting plugin that GameActivity creates. They cover
 * registration with the app ID from the manifest meta-data, the stored user ID and contact, and
 * how native dumps and recorded Java crashes become report files in the SDK's files path. They
 * also cover the cases where registration is skipped. Each test builds the activity but starts it
 * only in launch(), so a test can change package info or settings first. resume() passes through
 * pause so the plugin's resume work runs again.
 */
package dk.jaltator.hockeysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import dk.jaltator.player.GameActivity;

import net.hockeyapp.android.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HockeySDKPluginTest
{
    /**
     * The plugin's log tag. ShadowLog reads it to see what registration decided.
     */
    private static final String TAG = "dk.jaltator.hockeysdk.HockeySDKPlugin";

    /**
     * Captured when the test object is built, before start() replaces it, so restoreHandler can
     * put it back.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<GameActivity> controller;
    private HockeySDKPlugin plugin;

    @Before
    public void start()
    {
        // The handler the SDK chains to after recording a crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        // The activity object exists here, so the package manager is reachable, but onCreate has
        // not run, so there is no plugin until launch().
        controller = Robolectric.buildActivity(GameActivity.class);
    }

    @After
    public void restoreHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private ApplicationInfo applicationInfo()
    {
        // The mutable package info lets a test change the flags and meta-data that the plugin
        // reads on a later resume.
        return shadowOf(controller.get().getPackageManager()).getInternalMutablePackageInfo("dk.jaltator.lilysgarden").applicationInfo;
    }

    private void launch()
    {
        controller.setup();
        plugin = GameActivity.hockeySDKPlugin;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The one crash report queued in the SDK's files path, by the extension of its file. */
    private static String report(String extension) throws Exception
    {
        // Fails unless exactly one file has the extension, so each test must leave a single report
        // of each kind.
        File[] files = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return read(files[0]);
    }

    private void resume()
    {
        // Pausing first makes resume a real lifecycle transition, so the plugin's resume work runs
        // again.
        controller.pause().resume();
    }

    @Test
    public void resumeRegistersWithTheManifestAppIdAndHandsOnNativeDumps() throws Exception
    {
        launch();
        // Launching alone is expected to log registration with the manifest's app ID and to point
        // the SDK's files path at the app's files dir.
        assertTrue(ShadowLog.getLogsForTag(TAG).toString().contains("crash manager for app ID 5e1c0a7d93b24f6c8a0d2e4b6f8a1c3d"));
        assertEquals(controller.get().getFilesDir().getAbsolutePath(), Constants.FILES_PATH);
        assertFalse(plugin.didCrashInLastSession());

        plugin.setCrashReportUserID("player-7");
        plugin.setCrashReportContact("lily@example.org");
        File dump = new File(Constants.FILES_PATH, "native.dmp");
        // After the next resume, this 4-byte dump is expected to be gone. In its place there
        // should be a stacktrace naming it with its size, plus user and contact files holding the
        // values just set.
        Files.write(dump.toPath(), "MDMP".getBytes(StandardCharsets.UTF_8));
        resume();

        assertFalse(dump.exists());
        assertTrue(report(".stacktrace").contains("minidump native.dmp, 4 bytes"));
        assertEquals("player-7", report(".user"));
        assertEquals("lily@example.org", report(".contact"));
        // Once a report is queued, a further resume is expected to show a crash in the last
        // session.
        resume();
        assertTrue(plugin.didCrashInLastSession());
    }

    @Test
    public void userIdAndContactAreKeptAndAndroidIdStandsInForAMissingUserId() throws Exception
    {
        // ANDROID_ID is set before launch. With no user ID set, the attachment holds only the
        // contact, and the report's user file falls back to this value.
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        launch();
        plugin.setCrashReportContact("lily@example.org");
        JSONObject attachment = new JSONObject(plugin.getAttachment());
        assertEquals("lily@example.org", attachment.getString("HockeySDK_Contact"));
        assertFalse(attachment.has("HockeySDK_UserId"));

        Files.write(new File(Constants.FILES_PATH, "native.dmp").toPath(), new byte[]{1});
        resume();
        assertEquals("a1b2c3", report(".user"));

        plugin.setCrashReportUserID("player-8");
        // A new plugin instance, as after a restart, is expected to read back the user ID set on
        // the old one.
        HockeySDKPlugin restarted = new HockeySDKPlugin();
        assertEquals("player-8", new JSONObject(restarted.getAttachment()).getString("HockeySDK_UserId"));
    }

    @Test
    public void crashRecordedByTheSdkIsReportedWithTheLogAsTheLastSessions() throws Exception
    {
        launch();
        // Writes the game's log at the path the plugin gives, expected to be hockey_sdk_log.txt in
        // the external cache dir, before the crash happens.
        File log = new File(plugin.getHockeySdkLogPath());
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "level 12 loaded".getBytes(StandardCharsets.UTF_8));
        assertEquals(new File(controller.get().getExternalCacheDir(), "hockey_sdk_log.txt"), log);

        // Calls the default handler directly, which after launch is expected to be the SDK's. It
        // records the crash, then chains to the stub set in start().
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("board broken"));
        assertTrue(report(".stacktrace").contains("board broken"));
        // The description is expected to be the log text, a newline, and a line saying when the
        // log was read.
        assertTrue(report(".description").startsWith("level 12 loaded\nLog Read At: "));

        // The recorded crash is expected to count only from the next resume on.
        assertFalse(plugin.didCrashInLastSession());
        resume();
        assertTrue(plugin.didCrashInLastSession());
    }

    @Test
    public void debuggableBuildsAndPlaceholderEmptyOrMissingIdsDoNotRegister()
    {
        // Debuggable is set only for launch and cleared before the next resume. Each of the three
        // later resumes then tests one app ID case: the placeholder, an empty string, and no
        // meta-data at all.
        applicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        applicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        applicationInfo().metaData.putString("HockeyAppAppId", "__HOCKEYAPP_APP_ID__");
        resume();
        applicationInfo().metaData.putString("HockeyAppAppId", "");
        resume();
        applicationInfo().metaData = null;
        resume();

        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag(TAG).forEach(item -> log.add(item.msg));
        assertTrue(log.contains("Not registering HockeyApp update manager. isDebuggable: true"));
        assertTrue(log.contains("Not registering HockeyApp update manager. App ID not replaced or empty - it is set to: __HOCKEYAPP_APP_ID__"));
        assertTrue(log.contains("Not registering HockeyApp update manager. App ID not replaced or empty - it is set to: "));
        // None of the four runs may log a registration.
        assertFalse(log.toString().contains("Registering"));
    }

    @Test
    public void forcedCrashesThrowAsNamedOnTheUiThread()
    {
        launch();
        // The test runs on the UI thread, so each crash happens at once.
        assertThrows(NullPointerException.class, plugin::forceCrashNullPointer);
        assertThrows(ArithmeticException.class, plugin::forceCrashRaiseException);
        assertEquals("This is a crash", assertThrows(RuntimeException.class, plugin::forceCrashThrowException).getMessage());
    }

    @Test
    public void forcedNativeCrashLeavesADumpThatTheNextStartHandsOn() throws Exception
    {
        // The native crash ends the whole process, so it runs in a child JVM with the same class
        // path and library path. NativeCrashRun prints its files path before crashing.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "org.junit.runner.JUnitCore", NativeCrashRun.class.getName()).redirectErrorStream(true).start();
        String filesPath = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8)))
        {
            for (String line; (line = out.readLine()) != null; )
            {
                // Keeps the text after the FILES_PATH= marker from the last line that has it;
                // other lines leave filesPath unchanged.
                int at = line.indexOf(NativeCrashRun.FILES_PATH);
                filesPath = at >= 0 ? line.substring(at + NativeCrashRun.FILES_PATH.length()) : filesPath;
            }
        }
        // The process ended on its abort, before JUnit could report.
        assertNotEquals(0, child.waitFor());
        // Exactly one dump is expected in the child's files path, starting with "MDMP signal 6",
        // the abort signal.
        File[] dumps = new File(filesPath).listFiles((dir, name) -> name.endsWith(".dmp"));
        assertEquals(1, dumps.length);
        assertTrue(read(dumps[0]).startsWith("MDMP signal 6"));

        launch();
        // The dump is copied into this run's files path, so the next resume hands it on as it
        // would after a restart.
        Files.copy(dumps[0].toPath(), new File(Constants.FILES_PATH, dumps[0].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        resume();
        assertTrue(report(".stacktrace").contains("minidump " + dumps[0].getName()));
    }
}

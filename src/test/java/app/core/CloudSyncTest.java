/*
 * Runs the real TimeBossService under Robolectric against a local CloudServer. The config store
 * points sync at that server's host and holds a fixed device id and one local prize. Each test
 * starts the service, then calls run() to advance the main looper. run() replays every service
 * intent the app started back into the service and records each intent's COMMAND and LIST extras.
 * The tests then check the local config, prizes, file log, broadcasts, and the files and request
 * log on the server. Sync deadlines follow the wall clock, not the looper, so run() zeroes them by
 * reflection before idling.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorleza.android.timeboss.TimeBossService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import app.AppTest;
import app.rules.AppHelper;
import app.rules.CloudClient;
import app.rules.IniFile;
import app.rules.Section;
import app.rules.SectionType;
import app.rules.UsageSection;
import app.rules.UserProfile;
import app.rules.XorCipher;
import app.ui.LoadGroupsTask;
import cloud.CloudServer;

/**
 * Cloud sync of the running service against the cloud stand-in (stubs/cloud) on a loopback port.
 */
public class CloudSyncTest extends AppTest {
    /**
     * The device id appears in the config and in every server path, such as cloud.file(ID, ...)
     * and the GET path checked in the missing-file test.
     */
    private static final String ID = "5c0ffee1-2b3d-4e5f-8a9b-0c1d2e3f4a5b";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer cloud;
    private ServiceController<TimeBossService> service;
    /**
     * Collects the LIST extra of every drained intent, across all run() calls in one test, so
     * indexes count from the start of the test. In the missing-file test, two runs give two
     * intents each, so lists.get(4) is the first intent of the third run.
     */
    private final List<ArrayList<String>> lists = new ArrayList<>();
    private String user;

    @Before public void syncWithStandIn() throws Exception {
        cloud = new CloudServer(folder.getRoot());
        cloud.start(0);
        AppHelper.configStore.putBoolean("Config", "Se.SynWeb.Enable", true);
        AppHelper.configStore.putString("Config", "Se.SynWeb.Host", cloud.getHost());
        AppHelper.configStore.putString("Config", "Id", ID);
        user = MainApp.getInstance().getCurrentUser();
        // The local prize code "1111" is what the older-config test expects to survive. The cloud
        // copy replaces its prizes with "2222".
        prize(AppHelper.configStore, "1111");
        // the background jobs of LoadGroupsTask run at once, on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After public void stopStandIn() {
        // The service is null when a test failed before startService(), so destroy is skipped in
        // that case.
        if (service != null) service.destroy();
        cloud.stop();
    }

    /**
     * Builds an enabled prize section under a fresh uuid whose real name is the code, and saves it
     * into the given store. It is used both for the local store and for the cloud copy.
     */
    private static void prize(IniFile store, String code) {
        UsageSection prize = new UsageSection(AppHelper.newUuid());
        prize.setRealName(code);
        prize.enabled = true;
        prize.save(store);
    }

    /** Starts the service as the app does when protection is turned on. */
    private void startService() {
        // Clears the manually-stopped flag before asking the state manager to start the service.
        // The service is then built from the intent that call queued and given a first start
        // command.
        MainApp.getInstance().setServiceStoppedManually(false);
        MainApp.getInstance().getStateManager().startService();
        service = Robolectric.buildService(TimeBossService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Lets the service tick for the given minutes, handing it the commands the app sends it.
     * CloudSync times its jobs by System.currentTimeMillis, which Robolectric's clock does not
     * move, so the jobs due by then are made due.
     */
    private List<Integer> run(int minutes) throws Exception {
        // The number of deadlines zeroed depends on minutes. For 0, none are zeroed and run() only
        // drains queued intents. For 1, only nextRecheckTime is zeroed. For 2 or more,
        // nextUpdateTime is zeroed as well, so run(2) makes both jobs due.
        for (String deadline : minutes == 0 ? new String[0] : minutes == 1 ? new String[] {"nextRecheckTime"}
                : new String[] {"nextRecheckTime", "nextUpdateTime"}) {
            Field field = CloudSync.class.getDeclaredField(deadline);
            field.setAccessible(true);
            field.setLong(CloudSync.getInstance(), 0);
        }
        // Idles one second past the whole minutes, so run(1) advances 61 seconds and run(2)
        // advances 121 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(minutes * 60 + 1));
        List<Integer> commands = new ArrayList<>();
        Intent intent;
        // Each drained intent is started in the service and followed by idle(), so any intent the
        // service causes in turn joins the same loop. The returned commands keep their arrival
        // order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            commands.add(intent.getIntExtra("COMMAND", 0));
            lists.add(intent.getStringArrayListExtra("LIST"));
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
        return commands;
    }

    /** The cloud copy: the local config with the user's list mode switched, changed at the date. */
    private void putCloudConfig(Date changed) throws Exception {
        // Starts from a line-for-line copy of the local config, so the only differences are the
        // list mode, the change date and the prize. This lets the tests see exactly which fields
        // were applied.
        IniFile remote = new IniFile();
        remote.parseLines(AppHelper.configStore.toLines());
        remote.putBoolean(user, "programBlackListIsActive", false);
        UserProfile.writeLastChanged(remote, user, changed);
        for (String s : Section.findSectionsOfType(remote, SectionType.Prize)) remote.removeSection(s);
        prize(remote, "2222");
        File file = cloud.file(ID, "tb_data_cloud_00.dat");
        file.getParentFile().mkdirs();
        XorCipher.writeEncryptedLines(file, remote.toLines(), XorCipher.blockSize);
    }

    @Test public void newerConfigOfTodayIsApplied() throws Exception {
        startService();
        // The cloud copy is one second (1000 ms) newer than the local copy and is from the same
        // day. One poll applies it: the blacklist turns off, "2222" replaces "1111" and the sync
        // message is logged.
        putCloudConfig(new Date(UserProfile.readLastChanged(AppHelper.configStore, user).getTime() + 1000));
        assertEquals(List.of(1113), run(1));
        assertFalse(MainS.getInstance().profileMonitor.programBlackListActive);
        List<String> prizes = new ArrayList<>();
        for (String s : Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize)) {
            prizes.add(AppHelper.configStore.getString(s, "RealName", ""));
        }
        assertEquals(List.of("2222"), prizes);
        assertTrue(MainS.getInstance().getPrizesByCode().containsKey("2222"));
        assertTrue(String.join("\n", MainS.getInstance().getFileLogger().readLines()).contains(AppHelper.cloudSyncMessage));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1125, broadcast.getIntExtra("COMMAND", 0));
    }

    @Test public void olderEqualOrYesterdaysConfigIsLeftAloneAndPollingGoesOn() throws Exception {
        startService();
        Date local = UserProfile.readLastChanged(AppHelper.configStore, user);
        putCloudConfig(local);
        // Because the dates are equal, nothing is applied and a second command follows. The
        // phone's own config file then appears on the server.
        assertEquals(List.of(1113, 1114), run(1));
        assertTrue(MainS.getInstance().profileMonitor.programBlackListActive);
        assertTrue(cloud.file(ID, "tb_data_pc_00.dat").exists());
        // newer, but changed yesterday
        long day = 24 * 3600 * 1000L;
        // The local copy goes two days back and the cloud copy one day back. The cloud copy is
        // newer but not from today, so the local blacklist and prize "1111" stay.
        UserProfile.writeLastChanged(AppHelper.configStore, user, new Date(local.getTime() - 2 * day));
        putCloudConfig(new Date(local.getTime() - day));
        assertEquals(List.of(1113, 1114), run(1));
        assertTrue(MainS.getInstance().profileMonitor.programBlackListActive);
        assertEquals(List.of("1111"), new ArrayList<>(MainS.getInstance().getPrizesByCode().keySet()));
    }

    @Test public void missingFileGivesNoDataFoundAndPollingGoesOn() throws Exception {
        startService();
        assertEquals(List.of(1113, 1114), run(1));
        // Without a server file, the first intent reports CloudClient.noDataMessage.
        assertEquals(List.of(CloudClient.noDataMessage), lists.get(0));
        assertEquals(List.of(1113, 1114), run(1));
        // Two runs give two GETs of the same path, so polling goes on after a miss.
        assertEquals(2, cloud.requests().stream()
                .filter(r -> r.equals("GET /cloud_tb/data/5/c/" + ID + "/tb_data_cloud_00.dat")).count());
        File blank = cloud.file(ID, "tb_data_cloud_00.dat");
        blank.getParentFile().mkdirs();
        // A file holding one empty line yields a single command whose list is empty, rather than
        // the no-data message.
        XorCipher.writeEncryptedLines(blank, List.of(""), XorCipher.blockSize);
        assertEquals(List.of(1113), run(1));
        assertEquals(List.of(), lists.get(4));
    }

    @Test public void phoneConfigIsUploadedAndDownloadsBackUnchanged() throws Exception {
        startService();
        List<String> config = AppHelper.configStore.toLines();
        // run(0) replays the queued command without advancing any deadline. The uploaded file must
        // then download byte for byte equal to the local file, and decrypt to the config as it
        // stood before the upload.
        new LoadGroupsTask().execute(1114);
        assertEquals(List.of(1114), run(0));
        assertEquals(List.of(""), lists.get(0));
        File back = folder.newFile();
        assertEquals("", CloudClient.downloadData(cloud.getHost(), ID, "tb_data_pc_00.dat", back));
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "tb_data_pc_00.dat").toPath()),
                Files.readAllBytes(back.toPath()));
        IniFile copy = new IniFile();
        copy.parseLines(XorCipher.readEncryptedLines(back, XorCipher.blockSize));
        assertEquals(config, copy.toLines());
    }

    @Test public void cachedLogIsUploadedWhileSyncIsOn() throws Exception {
        startService();
        service.withIntent(new Intent(app, TimeBossService.class).putExtra("COMMAND", 39)).startCommand(0, 2);
        run(2);
        File log = cloud.file(ID, "tb_log_pc_00.dat");
        // The log file can arrive after run() returns, so the test waits up to 100 × 100 ms.
        for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(100);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(log));
        assertEquals("time_boss_cache.log", zip.getNextEntry().getName());
        // The "\\A" delimiter makes Scanner return the rest of the zip entry as one string.
        String text = new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
        assertTrue(text, text.contains(app.getString(com.lorleza.android.timeboss.R.string.CS_LOG_INFO1_CONTROL_PANEL_IS_OPEN)));
    }

    @Test public void withoutNetworkOrWithSyncOffNothingIsSent() throws Exception {
        startService();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network info is kept so it can be restored afterwards. With no active
        // network, two minutes pass without any command.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(List.of(), run(2));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppHelper.configStore.putBoolean("Config", "Se.SynWeb.Enable", false);
        // Turning sync off reaches the service only through this config send, which run(0) replays
        // as command 2. After that, no polling happens and the server log stays empty.
        MainApp.getInstance().sendConfigToService(app);
        assertEquals(List.of(2), run(0));
        assertEquals(List.of(), run(2));
        assertEquals(List.of(), cloud.requests());
    }

    @Test public void unreachableCloudOrHttpsToPlainServerGivesErrorAndNoPolling() throws Exception {
        // UseSSL is set before the service starts. HTTPS to the plain-HTTP server must fail with a
        // message other than noDataMessage, and only one command follows.
        AppHelper.configStore.putBoolean("Config", "UseSSL", true);
        startService();
        assertEquals(List.of(1113), run(1));
        assertNotEquals(CloudClient.noDataMessage, lists.get(0).get(0));
        // With the server stopped and plain HTTP restored, the error text must mention "refused".
        cloud.stop();
        AppHelper.configStore.putBoolean("Config", "UseSSL", false);
        assertEquals(List.of(1113), run(1));
        assertTrue(lists.get(1).get(0), lists.get(1).get(0).contains("refused"));
    }
}

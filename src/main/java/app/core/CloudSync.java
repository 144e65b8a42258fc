/*
 * Schedules periodic cloud work for the service and applies user settings downloaded from the
 * cloud. An outside caller drives tick(), which checks three deadlines set by attachService. The
 * medium deadline starts a cloud sync and the long one uploads the log, both only while
 * refreshEnabled has turned syncing on and the network is up. Downloaded lines come back through
 * onCloudDownloaded, which hands real content to applyUserList; that merges newer same-day
 * profiles and prize sections into AppHelper.configStore, or else restarts polling. attachService
 * must run before the rest, since every call into the service goes through timeBoss.
 */
package app.core;

import com.lorleza.android.timeboss.TimeBossService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.commonui.dialog.UiUtils;
import app.rules.AppHelper;
import app.rules.CloudClient;
import app.rules.EventType;
import app.rules.IniFile;
import app.rules.Section;
import app.rules.SectionType;
import app.rules.UserProfile;
import app.rules.Utils;
import app.ui.BroadcastSender;

public class CloudSync {
    private TimeBossService timeBoss;

    /**
     * Created eagerly; this one shared object holds the deadlines and the enabled flag.
     */
    private final static CloudSync instance = new CloudSync();
// every 1 or 2 minutes
    private static long shortIntervalMs = 60000;
    private static long mediumIntervalMs = 60000;
    /**
     * About two minutes between log uploads, against one minute between sync starts.
     */
    private static long longIntervalMs = 120013;
    private long nextRecheckTime = 0;
    private long nextPingTime = 0;
    private long nextUpdateTime = 0;

    /**
     * Stays false until refreshEnabled finds web sync on and a non-empty cloud host; while it is
     * false, tickFast and tickSlow return at once.
     */
    private boolean enabled = false;

    private static long screenSaverTimeoutMs = 3 * 60000;

    Thread worker = null;


    private CloudSync() {
    }

    /**
     * Acts only when the download has a [Users] section and passes containsAndroidConfig. A local
     * user is updated only if the downloaded last-changed date is later than the local one and
     * falls on today, so a copy changed yesterday is ignored even when it is newer. Any update
     * leads to prize replacement, a config reload and broadcast 1125; otherwise, including for
     * unrecognised content, polling is restarted.
     */
    private void applyUserList(ArrayList<String> lines) {
        boolean recentlyChanged = false;
        IniFile store = new IniFile();
        if (!lines.isEmpty() && lines.contains("[Users]")) {
            if (UserProfile.containsAndroidConfig(lines)) {
                store.parseLines(lines);
                for (String s : AppHelper.getUserNames()) {
                    if (AppHelper.isUserInList(store, s)) {
                        Date oldDate = UserProfile.readLastChanged(AppHelper.configStore, s);
                        Date newDate = UserProfile.readLastChanged(store, s);
                        if (newDate.after(oldDate) && Utils.isSameDay(new Date(), newDate)) {
                            recentlyChanged = true;
                            MainS.getInstance().profileMonitor.loadFromStore(store);
                            MainS.getInstance().profileMonitor.save(AppHelper.configStore);
                            // Copies the downloaded stamp into configStore, so the same download
                            // fails the after() test on the next poll and is not applied again.
                            UserProfile.writeLastChanged(AppHelper.configStore, s,UserProfile.readLastChanged(store, s));
                            MainS.getInstance().profileMonitor.reportProgram(EventType.Service, AppHelper.cloudSyncMessage);
                        }
                    }
                }
            }
        }
        if (recentlyChanged) {
            applyPrizes(store);
            MainS.getInstance().getConfigFile().reload();
            BroadcastSender.sendBroadcastCommand(MainS.getInstance().getContext(), 1125);
        } else {
            timeBoss.startCloudPolling();
        }
    }

    public static CloudSync getInstance() {
        return instance;
    }

    private void tickFast() {
        if (!enabled) return;
        if (UiUtils.isNetworkAvailable(timeBoss)) {
            timeBoss.startCloudSync();
        }
    }

    private void tickSlow() {
        if (!enabled) return;
        if (UiUtils.isNetworkAvailable(timeBoss)) {
            timeBoss.uploadLogToCloud();
        }
    }

    // replaces the local prize sections with those from the downloaded store
    private void applyPrizes(IniFile store) {
        // Removing every local prize section first means a prize absent from the download does not
        // stay in configStore.
        for (String s : Section.findSectionsOfType(AppHelper.configStore, SectionType.Prize)) {
            AppHelper.configStore.removeSection(s);
        }
        for (String s : Section.findSectionsOfType(store, SectionType.Prize)) {
            store.copySection(s, AppHelper.configStore);
        }
        MainS.getInstance().getConfigFile().refresh();
    }

    public void tick() {
        // No job runs while the screen saver has been on for longer than screenSaverTimeoutMs (3 *
        // 60000 = 180000 ms).
        if (MainS.getInstance().profileMonitor.isScreenSaverTimedOut(screenSaverTimeoutMs)) return;

        long now = System.currentTimeMillis();
        // Each deadline moves to now plus its interval rather than to the old deadline, so late
        // ticks push later runs back. For example, a tick at 61500 after attachService at 0 sets
        // the next sync for 121500. The ping deadline is only rescheduled and starts no job.
        if (now > nextPingTime) {
            nextPingTime = now + shortIntervalMs;
        }
        if (now > nextRecheckTime) {
            nextRecheckTime = now + mediumIntervalMs;
            tickFast();
        }
        if (now > nextUpdateTime) {
            nextUpdateTime = now + longIntervalMs;
            tickSlow();
        }
    }

    public void onCloudDownloaded(List<String> items) {
        // Null lists and lists that are not ArrayList instances are dropped without any reply.
        if (items != null && items instanceof ArrayList) {
            ArrayList<String> lines = (ArrayList<String>) items;
            int count = lines.size();
            // With fewer than two lines there is no config to apply; the line is only logged, and
            // polling restarts when that single line is the no-data message.
            if (count < 2) {
                String s = count > 0 ? items.get(0) : "";
                MainS.getInstance().logInfo("MSyschronizer.cloudDownloaded(): " + String.valueOf(count) + " " + s);
                if (CloudClient.noDataMessage.equals(s)) {
                    timeBoss.startCloudPolling();
                }
            } else {
                applyUserList(lines);
            }
        }
    }

    public void refreshEnabled() {
        // Syncing needs both web sync and a cloud host; the file logger's cache, cast to
        // CacheLogger, is switched on and off to match.
        enabled = MainS.getInstance().isSynWebEnabled() && !Utils.isEmpty(MainS.getInstance().getCloudHost());
        ((CacheLogger) MainS.getInstance().getFileLogger()).getCache().setEnabled(enabled);
    }

    public void attachService(TimeBossService service) {
        timeBoss = service;
        long currentTime = System.currentTimeMillis();
        // Deadlines start one interval from now, so the first sync waits 60000 ms and the first
        // upload 120013 ms instead of firing on the first tick.
        nextPingTime = currentTime + shortIntervalMs;
        nextRecheckTime = currentTime + mediumIntervalMs;
        nextUpdateTime = currentTime + longIntervalMs;
    }
}

/*
 * Runs the monitoring loop as a foreground service: onCreate sets up the shared MainS state,
 * starts the current user's profile monitor and schedules a tick every second on the main looper.
 * Each tick refreshes the profile, calls the app manager's killNextProcess and advances cloud
 * sync, and every 30th tick saves the config. Commands arrive on the start intent as an int code
 * plus an optional string list and are dispatched by handleCommand; several of them reload the
 * config and call startProfile, which may replace the monitor. The monitor is held in
 * MainS.profileMonitor, which the tick, the screen receiver and the notification text all read.
 * onDestroy stops the ticker, the receiver and the monitor in turn.
 */
package com.lorleza.android.timeboss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.CacheLogger;
import app.core.CloudSync;
import app.core.MainBase;
import app.core.MainS;
import app.core.TloPrincipalOnServer;
import app.rules.AppHelper;
import app.rules.EventType;
import app.rules.FileLogger;
import app.rules.Utils;
import app.ui.LoadGroupsTask;
import ui.ExternalCommand;

/**
 * The monitoring service: a foreground service that runs the rules of the current user once a
 * second on the main looper. It is started with startForegroundService and an Intent whose
 * extras are "COMMAND" (int) and "LIST" (ArrayList of String); see handleCommand.
 */
public class TimeBossService extends Service {
    private static final String CHANNEL_ID = "time_boss_service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Delay between the end of one tick and the start of the next. The period is therefore
     * slightly over a second, and with SAVE_TICKS at 30 a save comes a little over every 30 s.
     */
    private static final long TICK_MS = 1000;
    // the config (with the usage counted) is written to tb1.dat every this many ticks
    private static final int SAVE_TICKS = 30;

    /**
     * Service lifecycle calls and a receiver registered without a handler also run on the main
     * thread. As a result, ticks, commands and screen events never overlap while they touch
     * profileMonitor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int tickCount = 0;
    private BroadcastReceiver screenReceiver = null;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            // The ticker is reposted only after tick returns, so runs never pile up. Because tick
            // catches every Exception, a failing tick does not break the chain.
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainS main = MainS.getInstance();
        // The service is handed to MainS as its context before initialize or any other MainS call
        // below.
        main.init(this);
        main.logInfo("TimeBossService.onCreate()");
        // The channel must exist before onStartCommand builds the foreground notification on
        // Android 8 and later. onCreate always runs first.
        createNotificationChannel();
        main.initialize();
        startProfile();
        main.getAppManager().loadSettings();
        main.getNewAppsMonitor().load();
        // The apps already there at the first start are not new; the list is kept from then on.
        if (!main.getNewAppsMonitor().getOldListFile().exists()) {
            main.getNewAppsMonitor().startRefreshAsync();
        }
        CloudSync.getInstance().attachService(this);
        CloudSync.getInstance().refreshEnabled();
        registerScreenReceiver();
        // The first tick comes one second after creation; later ticks come from the ticker
        // reposting itself.
        handler.postDelayed(ticker, TICK_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly, or the
        // system stops it. This call runs on every start and reposts the same notification id.
        startForeground(NOTIFICATION_ID, buildNotification());
        // After the system kills and recreates this START_STICKY service, onStartCommand gets a
        // null intent, so there is no command to handle.
        if (intent != null) {
            handleCommand(intent.getIntExtra("COMMAND", 0), intent.getStringArrayListExtra("LIST"));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MainS main = MainS.getInstance();
        main.logInfo("TimeBossService.onDestroy()");
        // Removing the ticker first means no tick is posted after the service is destroyed.
        handler.removeCallbacks(ticker);
        if (screenReceiver != null) {
            // unregisterReceiver throws if the receiver is no longer registered.
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                // already gone
            }
            screenReceiver = null;
        }
        if (main.profileMonitor != null) {
            main.profileMonitor.stop();
            main.profileMonitor = null;
        }
        main.getNewAppsMonitor().stop();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Makes the current user's profile the one in force; a profile already running for that
     * user is kept.
     */
    private void startProfile() {
        MainS main = MainS.getInstance();
        String user = main.getCurrentUser();
        TloPrincipalOnServer monitor = main.profileMonitor;
        if (monitor != null) {
            // The match ignores case and checks both the section name and the real name, so user
            // "user1" keeps a monitor whose sectionName is "USER1".
            if (user.equalsIgnoreCase(monitor.sectionName) || user.equalsIgnoreCase(monitor.getRealName())) return;
            // The old monitor is stopped before its replacement starts, so at most one monitor is
            // stored in MainS.
            monitor.stop();
        }
        monitor = new TloPrincipalOnServer(user);
        main.profileMonitor = monitor;
        monitor.start();
    }

    void tick() {
        MainS main = MainS.getInstance();
        try {
            // With no monitor, nothing is enforced, but tickCount still advances, so the config is
            // still saved every 30 ticks.
            if (main.profileMonitor != null) {
                main.profileMonitor.runRefresh();
                main.getAppManager().killNextProcess(this);
                CloudSync.getInstance().tick();
            }
            tickCount++;
            // With SAVE_TICKS at 30, tickCount values 30, 60, 90 and so on trigger saveTb1.
            if (tickCount % SAVE_TICKS == 0) {
                main.getConfigFile().saveTb1();
            }
        } catch (Exception e) {
            main.logMessage("TimeBossService.tick() Error: " + e.getMessage(), MainBase.errorLevel);
        }
    }

    /**
     * Unknown codes are ignored. The list may be null, and the cases that index into it first
     * check its size.
     */
    void handleCommand(int command, ArrayList<String> list) {
        MainS main = MainS.getInstance();
        main.logInfo("TimeBossService.handleCommand(" + command + ")");
        switch (command) {
            case 2:
                // the whole config from the app
                if (list != null) {
                    AppHelper.configStore.parseLines(list);
                }
                main.getConfigFile().reload();
                startProfile();
                updateNotification();
                break;
            case 39:
                main.getFileLogger().logEventWithData("Time Boss", EventType.Service,
                        getString(R.string.CS_LOG_INFO1_CONTROL_PANEL_IS_OPEN));
                break;
            case 1002:
                main.getFileLogger().logEvent(getUserLabel(), EventType.PowerOn);
                break;
            case 1004:
                main.getPermissionHelper().savePermissions(list);
                main.logInfo("TimeBossService denied permissions: " + (list == null ? "" : list.toString()));
                break;
            case 1006:
                // This needs at least eight entries. If killStoppedProcess returns false, the next
                // queued process is killed instead.
                if (list != null && list.size() >= 8) {
                    if (!main.getAppManager().killStoppedProcess(this, list)) {
                        main.getAppManager().killNextProcess(this);
                    }
                }
                break;
            case 1007:
                // after an update of the app: the profile starts again from the saved config
                main.getConfigFile().reload();
                startProfile();
                break;
            case 1108:
                if (main.profileMonitor != null) main.profileMonitor.reload();
                startProfile();
                updateNotification();
                break;
            case 1110:
                Intent open = new Intent(this, IconActivity179.class);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);
                break;
            case 1111:
                if (list != null && list.size() >= 8) {
                    // The eight entries are passed to createIntent in the order 0, 3, 6, 4, 1, 5,
                    // 2, 7, with false as the last argument.
                    startActivity(WarningActivity.createIntent(this, list.get(0), list.get(3), list.get(6),
                            list.get(4), list.get(1), list.get(5), list.get(2), list.get(7), false));
                }
                break;
            case 1113:
                CloudSync.getInstance().onCloudDownloaded(list);
                break;
            case 1114:
                // The first entry carries the upload error; a missing or empty entry counts as
                // success and is logged as "Ok".
                String error = (list == null || list.isEmpty()) ? "" : list.get(0);
                main.logInfo("TimeBossService cloud upload: " + (Utils.isEmpty(error) ? "Ok" : error));
                break;
            case 1115:
                // The code is passed on unchanged, and apply acts only when it equals 1115.
                ExternalCommand.apply(this, command);
                break;
            case 1130:
                logAppEvent(list);
                break;
            default:
                break;
        }
    }

    /**
     * Command 1130: the app has written the event to the log file itself, so here it only goes
     * to the cache that is uploaded to the cloud.
     */
    private void logAppEvent(List<String> list) {
        // This needs four entries: an EventType constant name followed by the three text fields of
        // the entry.
        if (list == null || list.size() < 4) return;
        try {
            // valueOf throws on a name that matches no constant. The error is caught below, so a
            // bad event is only logged.
            EventType type = EventType.valueOf(list.get(0));
            // The formatted line gets a "\r\n" ending before it is cached. The cast throws if the
            // file logger is not a CacheLogger, and that error is also caught.
            String line = FileLogger.formatLine(new Date(),
                    FileLogger.formatEntry(getUserLabel(), type, list.get(1), list.get(2), list.get(3), null));
            ((CacheLogger) MainS.getInstance().getFileLogger()).getCache().log(line + "\r\n");
        } catch (Exception e) {
            MainS.getInstance().logMessage("TimeBossService.logAppEvent() Error: " + e.getMessage(), MainBase.errorLevel);
        }
    }

    /**
     * Returns "" when no monitor exists yet, so the notification and log lines can still be built.
     */
    private String getUserLabel() {
        TloPrincipalOnServer monitor = MainS.getInstance().profileMonitor;
        return monitor == null ? "" : monitor.userName;
    }

    /**
     * Runs LoadGroupsTask with 1113, the same code handleCommand treats as a cloud download
     * result.
     */
    public void startCloudSync() {
        new LoadGroupsTask().execute(1113);
    }

    public void startCloudPolling() {
        // Uses 1114, the code handleCommand logs as a cloud upload result.
        new LoadGroupsTask().execute(1114);
    }

    public void uploadLogToCloud() {
        // The upload runs on its own thread so the main looper and its ticks are not blocked; the
        // result is only logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String error = MainS.getInstance().uploadLog();
                MainS.getInstance().logInfo("TimeBossService.uploadLogToCloud(): " + (Utils.isEmpty(error) ? "Ok" : error));
            }
        });
        thread.start();
    }

    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TloPrincipalOnServer monitor = MainS.getInstance().profileMonitor;
                // A screen broadcast can arrive while no monitor exists; it is then ignored.
                if (monitor == null || intent == null) return;
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    monitor.onScreenSaverStarted();
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    monitor.onScreenSaverStopped();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, not ones
        // declared in the manifest. As system broadcasts, they are still delivered to a receiver
        // that is not exported.
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the foreground notification, for example to show the
        // user label after a profile change.
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it does not exist yet.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
    }

    private android.app.Notification buildNotification() {
        Intent open = new Intent(this, IconActivity179.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on newer Android
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, flags);
        // When the application info has no icon (0), a system lock drawable is used as the small
        // icon.
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_lock_lock;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_notification_text, getUserLabel()))
                .setContentIntent(pending)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}

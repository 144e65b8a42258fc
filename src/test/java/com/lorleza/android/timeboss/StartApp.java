/*
 * Starts the app under Robolectric and plays Android's part in a loop. start() takes activity
 * intents from a queue, beginning with the launcher's, builds each one, then calls settle. settle
 * idles the main looper and drains started services, stopped services and started activities until
 * a pass finds none, and queues the app's own activity intents. After that, show draws the
 * activity's window and each newly shown dialog to a numbered PNG and prints its texts. Services
 * stay in the services map across activities, and listRunning republishes that map to the shadow
 * ActivityManager on each change, so code that asks which services run sees them.
 */
package com.lorleza.android.timeboss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The README's start command, not a test: it starts the app as a user does, from its MAIN/LAUNCHER
 * activity, with Robolectric in Android's place. Activities the app starts are started, services
 * it starts are built, started and listed as running, and each screen shown (activity or dialog)
 * is drawn to target/start/NN-Name.png while its visible texts are printed. Kept out of the normal
 * test run by pom.xml; run it with
 * mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running services keyed by class name in start order; a second start of the same class reuses
     * its controller, so onCreate runs once per service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Activity intents waiting to be built, taken first in, first out.
     */
    private final Deque<Intent> activities = new ArrayDeque<>();
    /**
     * ShadowDialog keeps every dialog ever shown, so this set stops a dialog from being drawn
     * again for each later activity.
     */
    private final Set<Dialog> drawn = new HashSet<>();
    private final File out = new File("target/start");
    /**
     * screens numbers the PNG files, toasts is the toast count already printed, and startId grows
     * with each startCommand like Android's start ids.
     */
    private int screens, toasts, startId;

    @Test public void start() throws Exception {
        out.mkdirs();
        // Earlier images are deleted so the numbering starts again at 01 and files from different
        // runs never mix.
        for (File old : out.listFiles()) old.delete();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that resolves MAIN/LAUNCHER in the app's package is the entry point;
        // the NEW_TASK flag is the one used when an activity is started from outside an activity.
        ResolveInfo icon = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        activities.add(launch.setClassName(icon.activityInfo.packageName, icon.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Activities are handled one at a time; settling one may queue more, and the run ends when
        // none are left.
        while (!activities.isEmpty()) {
            Intent intent = activities.poll();
            // The class named in the intent's component is loaded by reflection and must be an
            // Activity subclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(),
                    activity.isFinishing() ? "closed" : String.valueOf(activity.getTitle()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // add returns false for a dialog already in the set, so each showing dialog is
                // drawn once, after the first activity that follows it.
                if (dialog.isShowing() && drawn.add(dialog)) {
                    show(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView(), "dialog");
                }
            }
        }
        System.out.println("Running services: " + services.keySet());
    }

    /** Android's part: runs what is due on the main thread, starts and stops services, queues activities. */
    private void settle() throws Exception {
        // Loops again while a pass found work, because running looper tasks or starting a service
        // can queue further services or activities.
        for (boolean busy = true; busy; ) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                // The first start of a class builds and creates the service; later starts only
                // deliver another startCommand to the running instance, as Android does.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                    listRunning();
                }
                StringBuilder extras = new StringBuilder();
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        String value = String.valueOf(intent.getExtras().get(key));
                        // Values longer than 40 characters are cut to their first 40 plus "...",
                        // so a 50-character value prints 40 characters and the dots.
                        extras.append(' ').append(key).append('=').append(value.length() > 40 ? value.substring(0, 40) + "..." : value);
                    }
                }
                System.out.println("Service " + intent.getComponent().getShortClassName() + " started:" + extras);
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                // A stop for a service that is not in the map is ignored and does not count as
                // work.
                if (service != null) {
                    busy = true;
                    service.destroy();
                    listRunning();
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Only intents naming a component in this package are queued; implicit intents and
                // other packages' components are only printed.
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    activities.add(intent);
                } else {
                    System.out.println("Asks Android to open: " + intent);
                }
            }
        }
        // Only the latest toast since the last check is printed; if several appeared in between,
        // the earlier ones are not shown.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void listRunning() {
        // Each entry carries only the component name; setServices replaces the whole list, so it
        // is rebuilt from the map each time.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void show(String name, View root, String title) throws Exception {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // A window that has not been laid out has zero size; it is then measured at exactly the
        // screen width and at most the screen height, 720 by up to 1280 pixels for
        // w360dp-h640dp-xhdpi.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // %02d keeps the files sorted in showing order, for example 03-MainActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("\n== " + name + " (" + title + ") -> " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each further line of a multi-line text is indented like the first.
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", "\n   "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

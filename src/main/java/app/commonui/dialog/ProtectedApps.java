/*
 * Holds two fixed lookup tables: vendor brand strings and explicit Intents for vendor settings
 * screens, each Intent built by one helper. The arrays are not matched by index even though both
 * hold 16 entries: BRANDS[1] is a second brand name, while INTENTS[1] is another screen of the
 * same package as INTENTS[0].
 */
package app.commonui.dialog;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Phone brands (Build.BRAND, lower case) whose vendors add an autostart or "protected apps" screen,
 * and the Intents that open those screens. ProtectedAppsHelper offers the first one that resolves.
 */
public class ProtectedApps {

    /**
     * Every entry is already lower case, so a caller must lower-case the brand before comparing.
     * The order of entries does not matter for a membership test.
     */
    public static final String[] BRANDS = {
            "huawei", "honor", "xiaomi", "redmi", "poco", "letv", "leeco", "oppo", "realme",
            "vivo", "iqoo", "asus", "oneplus", "htc", "nokia", "samsung"
    };

    /**
     * Several entries share a package but name different activity classes, so more than one may
     * resolve on a device. When a caller takes the first match, array order decides which screen
     * opens.
     */
    public static final Intent[] INTENTS = {
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
            component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            component("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            component("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
    };

    /**
     * The Intent carries only an explicit component, with no action or flags. The arrays keep
     * these instances, so a caller that adds flags changes them for every later use.
     */
    private static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }
}

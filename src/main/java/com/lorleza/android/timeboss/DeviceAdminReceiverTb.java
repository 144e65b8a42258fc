/*
 * Device admin receiver with no overridden callbacks; getComponentName builds the ComponentName
 * naming it from the application context.
 */
package com.lorleza.android.timeboss;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

public class DeviceAdminReceiverTb extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiverTb.class);
    }

}

package app.core;

import android.os.Build;

public class AndroidUtils {

	/**
	 * True only on Android 2.2 (API level 8, Froyo).
	 */
	public static boolean isAndroid2_2() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
	}
}

/*
 * Collects small static helpers for the keyboard, connectivity, screen size, URL opening, button
 * state and spinner selection; they share no state.
 */
package app.commonui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;

import app.rules.Utils;

/**
 * class for other ui methods
 */
public class UiUtils {


    public static void hideKeyboard(Activity activity, View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the service or the view is missing.
        if (imm != null && v != null) {
            int flags = InputMethodManager.HIDE_NOT_ALWAYS;
            imm.hideSoftInputFromWindow(v.getWindowToken(), flags);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when no network is active and when the active one is not yet
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size bits rise from small to xlarge, so both large and xlarge screens count.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void openUrl(Context context, String url) {
        if (Utils.isEmpty(url)) return;
        if (!url.toLowerCase().startsWith("http")) url = "http://" + url;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * Swallows every exception, such as having no activity to handle the view intent.
     */
    public static void openUrlQuietly(Context context, String url) {
        try {
            openUrl(context, url);
        } catch (Exception ignore) {
        }
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        if (button == null)
            return;
        // Dims the button to 30% opacity and stops clicks instead of disabling the view.
        button.setAlpha(enabled ? 1f : 0.3f);
        button.setClickable(enabled);
    }

    public static void selectSpinnerItem(Spinner spinner, String item) {
        // Matches by substring of each item's toString and does not stop early, so the last match
        // wins. With no match, the selection stays as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().contains(item)) {
                spinner.setSelection(i);
            }
        }
    }
}

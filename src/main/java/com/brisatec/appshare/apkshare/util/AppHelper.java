/*
 * Decides when to offer a rating prompt and shows it. Its state lives in a private
 * SharedPreferences file, so the counts survive restarts. The config and listener are static and
 * shared by all callers. trackLaunch is called once per launch; showRateDialogIfNeeded checks the
 * config against the stored first-launch time, launch count and disabled flag, then hands button
 * taps to the listener. disableRateDialog sets the flag that stops every later prompt.
 */
package com.brisatec.appshare.apkshare.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.brisatec.appshare.apkshare.R;

/**
 * The rate-this-app prompt. trackLaunch counts the launches and keeps the time of the first one;
 * the prompt is due once both reach the RateConfig.
 */
public class AppHelper {

    private static final String PREFS_NAME = "app_helper";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DISABLED = "disabled";
    /**
     * A long, so config.days * DAY_MILLIS is computed in long arithmetic even though days is an
     * int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static RateConfig config;
    private static AppHelperListener listener;

    private AppHelper() {
    }

    public static class RateConfig {
        final int days;
        final int launches;

        /**
         * @param days days since the first launch before the prompt shows
         * @param launches launches before the prompt shows
         */
        public RateConfig(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }
    }

    public interface AppHelperListener {
        void onRateClicked();

        void onCancelClicked();

        void onDeclineClicked();
    }

    public static void setConfig(RateConfig rateConfig) {
        config = rateConfig;
    }

    public static void setListener(AppHelperListener appHelperListener) {
        listener = appHelperListener;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void trackLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored 0 means no first launch was recorded yet, so the time is written once and later
        // launches leave it alone.
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        // Both changes go through one editor, so apply saves the count and the first time
        // together, writing them in the background.
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.apply();
    }

    public static void disableRateDialog(Context context) {
        prefs(context).edit().putBoolean(KEY_DISABLED, true).apply();
    }

    /**
     * Nothing is due before setConfig has been called; MainActivity sets the listener with it.
     */
    private static boolean isRateDialogDue(Context context) {
        SharedPreferences prefs = prefs(context);
        if (config == null || prefs.getBoolean(KEY_DISABLED, false)) {
            return false;
        }
        // Falls back to now when no launch was tracked, which makes the elapsed time zero and
        // holds the prompt back unless days is 0.
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        // Example with days 3 and launches 5: on the fifth launch, two days after the first, 5 >=
        // 5 holds but two days is less than 3 * DAY_MILLIS, so nothing shows.
        return prefs.getInt(KEY_LAUNCH_COUNT, 0) >= config.launches
                && System.currentTimeMillis() - firstLaunch >= config.days * DAY_MILLIS;
    }

    public static void showRateDialogIfNeeded(Context context) {
        if (!isRateDialogDue(context)) {
            return;
        }
        // One listener for the three buttons: rate, later and no thanks.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button, and any other value, falls through to onDeclineClicked.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onRateClicked();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    listener.onCancelClicked();
                } else {
                    listener.onDeclineClicked();
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title_str)
                .setMessage(R.string.rate_message_str)
                .setPositiveButton(R.string.rate_now_str, buttons)
                .setNeutralButton(R.string.rate_later_str, buttons)
                .setNegativeButton(R.string.rate_never_str, buttons)
                .show();
    }
}

/*
 * Tracks which runtime permissions an activity still lacks and reports a refusal with a toast.
 * hasPermissions fills the missing list that getPermissions then returns, so call them in that
 * order on the same instance. onRequestPermissionsResult handles the system's answer.
 */
package com.brisatec.appshare.apkshare.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brisatec.appshare.apkshare.R;

import java.util.ArrayList;

/**
 * Checks the runtime permissions that MainActivity needs and tells the user when they are
 * refused.
 */
public class PermissionHelper {

    // The request code MainActivity passes to ActivityCompat.requestPermissions.
    private static final int REQUEST_CODE = 1;

    private Activity activity;
    private ArrayList<String> missing = new ArrayList<String>();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the permissions that are not granted yet; true when there are none.
     */
    public boolean hasPermissions(String[] permissions) {
        // Cleared first so the list reflects only the array given in the latest call.
        missing.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.isEmpty();
    }

    public String[] getPermissions() {
        // Empty until hasPermissions has found a missing permission.
        return missing.toArray(new String[missing.size()]);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Shows one toast at most, however many permissions are refused. An empty result array, as
        // when the request is cancelled, shows none.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.permission_denied_str, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}

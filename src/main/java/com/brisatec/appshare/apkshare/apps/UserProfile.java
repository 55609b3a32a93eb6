/*
 * Wraps the calling process's UserHandle so profile-aware code can run on all API levels. From API
 * 17 the handle comes from Process.myUserHandle, and equals, hashCode and toString defer to it.
 * Below API 17 there is no handle and the field stays null. On those versions every instance
 * equals every other, hashes to 0 and prints as an empty string.
 */
package com.brisatec.appshare.apkshare.apps;

import android.os.Build;
import android.os.UserHandle;

public class UserProfile {

    private UserHandle userHandle;
    private UserProfile()
    {

    }
    private UserProfile(UserHandle userHandle)
    {
      this.userHandle = userHandle;
    }

    /**
      Get UserProfile for Current user
     */
    public static UserProfile getCurrentUser()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return new UserProfile(android.os.Process.myUserHandle());
        }
        else
        {
            return new UserProfile();
        }
    }

    /**
     * Returns null below API 17, since the private no-argument constructor never sets the field.
     */
    UserHandle getUserHandle()
    {
        return userHandle;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof UserProfile))
        {
            return false;

        }
        // On API 17 and above, two profiles are equal only if their user handles are equal.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return userHandle.equals(((UserProfile)o).userHandle);
        }

        // Below API 17 there is a single user, so every instance counts as equal; this matches the
        // constant hashCode below.
        return true;

    }

    @Override
    public int hashCode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return userHandle.hashCode();
        }
        return 0;

    }

    @Override
    public String toString() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return userHandle.toString();
        }
        return "";
    }


}

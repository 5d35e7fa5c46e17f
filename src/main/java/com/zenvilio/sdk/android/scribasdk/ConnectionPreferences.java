package com.zenvilio.sdk.android.scribasdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * class to help save the previously connected MAC addresses so that the auto connection to
 * a previously used styluses can be found and be used to reconnect.
 */

public class ConnectionPreferences {

    private static final String PREF_CONNECTED_ADDRESSES = "previouslyConnectedAddresses";

    public static String[] getPreviouslyConnectedAddresses(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null, not an empty array, when no address has ever been stored.
        Set<String> set = preferences.getStringSet(PREF_CONNECTED_ADDRESSES, null);
        if (set != null) {
            return set.toArray(new String[set.size()]);
        } else {
            return null;
        }
    }

    public static void setPreviouslyConnectedAddresses(Context context, String address) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = preferences.getStringSet(PREF_CONNECTED_ADDRESSES, null);
        // A copy, since the set that preferences return must not be changed. Adding an address
        // already in it leaves it unchanged, so repeat connections do not grow it.
        set = (set == null) ? new HashSet<String>() : new HashSet<>(set);
        set.add(address);
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only this set is replaced; apply() saves without blocking.
        editor.putStringSet(PREF_CONNECTED_ADDRESSES, set);
        editor.apply();
    }
}

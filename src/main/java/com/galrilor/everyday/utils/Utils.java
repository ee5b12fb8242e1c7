package com.galrilor.everyday.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrilor.everyday.EverydayApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Preferences kept in the app's default shared preferences, and random picks.
 */
public class Utils {

    private static final Random RANDOM = new Random();

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(EverydayApplication.getAppContext());
    }

    public static int getPrefInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void saveToPrefs(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * A random index from min to max, both included, that is not in excludeList. When every index
     * of the range is excluded, any index of the range is returned.
     */
    public static int getRandomNotInArray(int min, int max, ArrayList<Integer> excludeList) {
        List<Integer> candidates = new ArrayList<Integer>();
        for (int i = min; i <= max; i++) {
            if (!excludeList.contains(i)) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return min + RANDOM.nextInt(max - min + 1);
        }
        return candidates.get(RANDOM.nextInt(candidates.size()));
    }
}

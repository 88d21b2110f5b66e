/*
 * Keeps rating-prompt bookkeeping in the private "stats" SharedPreferences: first run time, last
 * ask time, and the rated and don't-rate flags. shouldAskForRating combines these, and the setters
 * update them. Instances are built only through Companion with the private constructor.
 */
package com.valsara.healthcard.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.common.util.SingletonHolder;

public final class AppStats {
    public static final Companion Companion = new Companion();
    private final SharedPreferences preferences;

    private AppStats(Context context) {
        preferences = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    private boolean isDontRate() {
        return preferences.getBoolean("dontRate", false);
    }

    /**
     * A missing key defaults to now, giving zero elapsed days.
     */
    private long getFirstRunTime() {
        return preferences.getLong("firstRun", System.currentTimeMillis());
    }

    private long getLastAskTime() {
        return preferences.getLong("lastAsk", System.currentTimeMillis());
    }

    public final boolean isNotRated() {
        return !isRated();
    }

    public final boolean isRated() {
        return preferences.getBoolean("isRated", false);
    }

    public final boolean shouldAskForRating() {
        // Integer division drops the fraction, so 45 days and 23 hours counts as 45. If lastAsk
        // was never saved, the default is now, which gives 0 and makes the method return false.
        int daysSinceAsked = (int) ((System.currentTimeMillis() - getLastAskTime()) / DateUtils.DAY_IN_MILLIS);
        // The rating state is reset once the last request is older than 180 days.
        if (daysSinceAsked > 180) {
            // The local daysSinceAsked keeps its old value after the reset. For example, with
            // lastAsk 200 days ago and isRated set, the flags are cleared and the method can
            // return true in this same call.
            preferences.edit().remove("isRated").remove("dontRate").remove("lastAsk").apply();
        }
        if (isDontRate() || isRated()) {
            return false;
        }
        // Asked 30 days ago with first run 7 days ago gives true; asked 29 days ago gives false.
        return daysSinceAsked >= 30
                && (int) ((System.currentTimeMillis() - getFirstRunTime()) / DateUtils.DAY_IN_MILLIS) >= 7;
    }

    public final void markDontRate() {
        preferences.edit().putBoolean("dontRate", true).apply();
    }

    public final void recordFirstRun() {
        // Here 0 marks absence, unlike getFirstRunTime, so only the first call stores a time.
        if (preferences.getLong("firstRun", 0L) == 0L) {
            preferences.edit().putLong("firstRun", System.currentTimeMillis()).apply();
        }
    }

    public final void recordLastAsk() {
        preferences.edit().putLong("lastAsk", System.currentTimeMillis()).apply();
    }

    public final void setRated(boolean value) {
        preferences.edit().putBoolean("isRated", value).apply();
    }

    public static final class Companion extends SingletonHolder<AppStats, Context> {
        private Companion() {
            super(AppStats::new);
        }
    }
}

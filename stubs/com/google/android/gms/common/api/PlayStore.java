/*
 * Stand-in for Google Play services: the in-process store behind the stand-in games, snapshot and
 * app-state calls. It is not part of the real API. It keeps per account: snapshots by name,
 * the best submitted leaderboard scores, unlocked achievements, achievement steps and app-state
 * data. Tests read back what the app wrote with the static accessors and reset it with clear().
 */
package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class PlayStore {
    private static final class Account {
        final Map<String, byte[]> snapshots = new HashMap<>();
        final Map<String, Long> scores = new HashMap<>();
        final Set<String> unlocked = new TreeSet<>();
        final Map<String, Integer> steps = new TreeMap<>();
        final Map<Integer, byte[]> appState = new HashMap<>();
    }

    private static final Map<String, Account> accounts = new HashMap<>();

    private PlayStore() {
    }

    private static Account account(String name) {
        return accounts.computeIfAbsent(name, k -> new Account());
    }

    private static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    /** The account of this device: system property "braredex.account", default "player@example.com". */
    public static String localAccount() {
        return System.getProperty("braredex.account", "player@example.com");
    }

    /** Best score submitted to the leaderboard, or null when none was submitted. */
    public static synchronized Long leaderboardScore(String account, String leaderboardId) {
        return account(account).scores.get(leaderboardId);
    }

    public static synchronized boolean isUnlocked(String account, String achievementId) {
        return account(account).unlocked.contains(achievementId);
    }

    /** Steps added to an incremental achievement so far (0 when none). */
    public static synchronized int steps(String account, String achievementId) {
        Integer steps = account(account).steps.get(achievementId);
        return steps == null ? 0 : steps;
    }

    /** A copy of the stored snapshot bytes, or null when no snapshot of that name was committed. */
    public static synchronized byte[] snapshot(String account, String name) {
        return copy(account(account).snapshots.get(name));
    }

    /** A copy of the app-state data under the key, or null when there is none. */
    public static synchronized byte[] appState(String account, int key) {
        return copy(account(account).appState.get(key));
    }

    public static synchronized Set<String> unlockedIds(String account) {
        return new TreeSet<>(account(account).unlocked);
    }

    public static synchronized Map<String, Integer> stepCounts(String account) {
        return new TreeMap<>(account(account).steps);
    }

    /** Keeps the higher of the stored and the submitted score. */
    public static synchronized void submitScore(String account, String leaderboardId, long score) {
        Map<String, Long> scores = account(account).scores;
        Long best = scores.get(leaderboardId);
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public static synchronized void unlock(String account, String achievementId) {
        account(account).unlocked.add(achievementId);
    }

    public static synchronized void increment(String account, String achievementId, int steps) {
        account(account).steps.merge(achievementId, steps, Integer::sum);
    }

    public static synchronized void putSnapshot(String account, String name, byte[] data) {
        account(account).snapshots.put(name, copy(data));
    }

    /** The app never writes app state; tests use this to give a load something to find. */
    public static synchronized void putAppState(String account, int key, byte[] data) {
        account(account).appState.put(key, copy(data));
    }

    /** Forgets everything stored for every account. */
    public static synchronized void clear() {
        accounts.clear();
    }
}

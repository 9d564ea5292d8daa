// Stand-in for Play Games' AchievementsClient: each account's unlocked achievements and
// steps are kept in memory for the process; the achievements intent lists them
// (extras "unlocked": the ids, "steps": a Bundle of id to steps).
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AchievementsClient {
    private static final Map<GoogleSignInAccount, AchievementsClient> clients = new HashMap<>();
    private final TreeSet<String> unlocked = new TreeSet<>();
    private final Map<String, Integer> steps = new TreeMap<>();

    static synchronized AchievementsClient of(GoogleSignInAccount account) {
        AchievementsClient client = clients.get(account);
        if (client == null) {
            client = new AchievementsClient();
            clients.put(account, client);
        }
        return client;
    }

    public synchronized void unlock(String id) {
        unlocked.add(id);
    }

    /** Steps are never lowered: a smaller count leaves them as they are. */
    public synchronized void setSteps(String id, int numSteps) {
        Integer current = steps.get(id);
        // Steps are not capped, and reaching an achievement's total never adds it to unlocked,
        // whereas Play Games unlocks an incremental achievement once its steps reach the total.
        steps.put(id, Math.max(current == null ? 0 : current, numSteps));
    }

    public synchronized Task<Intent> getAchievementsIntent() {
        Bundle stepsBundle = new Bundle();
        for (Map.Entry<String, Integer> entry : steps.entrySet()) {
            stepsBundle.putInt(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.putStringArrayListExtra("unlocked", new ArrayList<>(unlocked));
        intent.putExtra("steps", stepsBundle);
        return Tasks.forResult(intent);
    }
}

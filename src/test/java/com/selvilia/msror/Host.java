/*
 * Test helper that records local broadcasts and runs started IntentServices one after another on
 * the test thread. The constructor registers one receiver for the given actions, so a Host must
 * exist before the work whose broadcasts it should see. runServices drains Robolectric's queue of
 * started services and idles the main looper after each, so broadcasts sent by one service are
 * recorded before the next runs. about() then filters the recorded intents by an extra value.
 */
package com.selvilia.msror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Plays the host for the tests: records local broadcasts and runs the services that were started. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Every matching intent is kept in broadcasts in arrival order; nothing is ever removed.
     */
    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs each started IntentService, and what it starts in turn, delivering broadcasts between. */
    @SuppressWarnings("unchecked")
    int runServices() throws ClassNotFoundException {
        int count = 0;
        idle();
        // Polls until the queue is empty; services started while handling an intent join the queue
        // and also run, and count ends as the total run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(), count++) {
            // The class comes from the intent's component, so only explicit intents can be run
            // here.
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // create, handleIntent and destroy run onHandleIntent synchronously, so its work is
            // done when the call returns.
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        }
        return count;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts with an extra equal to key, each as its action's last word and any STATUS extra. */
    List<String> about(String key) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            Bundle extras = intent.getExtras();
            String status = null;
            boolean match = false;
            // An intent matches if any extra value equals key; if several extra names end in
            // ".STATUS", the last one read wins. Example: action "x.broadcast.PLAYLIST_NOT_LOADED"
            // with STATUS "STALE" yields "PLAYLIST_NOT_LOADED STALE".
            for (String name : extras.keySet()) {
                match |= key.equals(extras.get(name));
                if (name.endsWith(".STATUS")) status = extras.getString(name);
            }
            String action = intent.getAction();
            if (match) list.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return list;
    }
}

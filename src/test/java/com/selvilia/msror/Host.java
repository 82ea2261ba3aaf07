package com.selvilia.msror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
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
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(), count++) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        }
        return count;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions received, each shortened to what follows its last dot, with its key extra if any. */
    List<String> received(String extra) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String value = intent.getStringExtra(extra);
            list.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
        }
        return list;
    }
}

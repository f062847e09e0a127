package com.almero.server.aot;

import android.alwaysontopservice.AlwaysOnTopService;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

/** A second AOT app for the tests: a media app that records its bind intent and media events. */
public class RecordingAotService extends AlwaysOnTopService {
    Intent mBindIntent;
    final ArrayList<String> mMediaStates = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        mBindIntent = intent;
        return super.onBind(intent);
    }

    @Override
    public void OnMediaState(int type, int state) {
        mMediaStates.add(type + ":" + state);
    }

    @Override
    public boolean isMediaApp() {
        return true;
    }
}

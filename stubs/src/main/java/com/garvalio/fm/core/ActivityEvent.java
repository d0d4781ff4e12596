/*
 * Stand-in for the plug-in container's lifecycle hook (the container is served by no registry).
 * Each instance registers itself when constructed; HostActivity forwards its lifecycle to the
 * ones made while it created its plug-ins.
 */
package com.garvalio.fm.core;

import java.util.ArrayList;
import java.util.List;

public class ActivityEvent {
    static final List<ActivityEvent> created = new ArrayList<>();

    public ActivityEvent() {
        created.add(this);
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}

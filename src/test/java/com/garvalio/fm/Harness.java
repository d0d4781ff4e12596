/*
 * Builds the host Activity under Robolectric, registers itself as its listener and records every
 * answer and event that the plug-ins send to the page. call and settle wait for the plug-ins'
 * worker threads and the main looper before a test reads anything, and await keeps settling until
 * an event arrives or time runs out. The field helpers read private plug-in state by reflection,
 * and search walks the object graph held by the map plug-in's gaodeMap field to find listeners,
 * overlays or queued camera updates.
 */
package com.garvalio.fm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.garvalio.fm.core.HostActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the host Activity as the container would, and keeps what reaches the page: answers that
 * come later and events, as "name data" lines.
 */
public class Harness implements HostActivity.Listener {
    /**
     * Granted as a group before the Activity is built, so plug-ins find them already held.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    public final HostActivity activity;
    /**
     * Synchronized because events arrive from plug-in worker threads as well as the main thread.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only answers delivered through onAnswer land here; the value that call returns directly is
     * not added.
     */
    public final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());

    public Harness(boolean grant) {
        // Harness(false) leaves the permissions ungranted so that tests can exercise the
        // permission request.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // setup() drives the Activity through its creation lifecycle before the listener is
        // attached.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.setListener(this);
        // Drains any work started while the Activity was created, so a test starts from a quiet
        // state.
        settle();
    }

    public Harness() {
        this(true);
    }

    public Object call(String plugin, String action, String json) {
        try {
            // The arguments string is parsed here, and malformed JSON becomes an
            // IllegalArgumentException.
            Object answer = activity.call(plugin, action, new JSONObject(json));
            // Settles before returning, so events from work that the call posted are already
            // recorded.
            settle();
            return answer;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object map(String action, String json) {
        return call("fm.mapgd", action, json);
    }

    /** A private field of the named plug-in, as the plug-in left it. */
    @SuppressWarnings("unchecked")
    public <T> T field(String plugin, String name) {
        try {
            // getDeclaredField looks only at the plug-in's own class, not its superclasses; a
            // missing name becomes an IllegalStateException.
            Field field = activity.plugin(plugin).getClass().getDeclaredField(name);
            field.setAccessible(true);
            // The cast is not checked here, so a wrong T shows up as a ClassCastException where
            // the caller uses the value.
            return (T) field.get(activity.plugin(plugin));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T mapField(String name) {
        return field("fm.mapgd", name);
    }

    /**
     * The listener of the given type that the map plug-in handed to the SDK, found among the
     * objects the open map holds, so that a test can play the SDK's callback.
     */
    public <T> T listener(Class<T> type) {
        // The listener is searched by type and restricted to classes under com.garvalio, so the
        // plug-in's own listener is found rather than one of the SDK's internal implementations.
        Object found = search(type, true, null);
        if (found == null) {
            throw new IllegalStateException("no " + type.getSimpleName());
        }
        return type.cast(found);
    }

    /** Whether the open map still holds the overlay. */
    public boolean onMap(Object overlay) {
        // Matches by identity, so an equal but different object does not count.
        return search(overlay, false, null) != null;
    }

    /** Every object of the given type that the open map holds, such as its queued camera updates. */
    @SuppressWarnings("unchecked")
    public <T> List<T> held(Class<T> type) {
        // With a list given, search collects every instance of the type, whatever its package,
        // instead of stopping at the first match.
        List<Object> found = new ArrayList<>();
        search(type, true, found);
        return (List<T>) (List<?>) found;
    }

    /**
     * A breadth-first walk from the open map. With byType, wanted is a Class and instances match;
     * otherwise only the same object matches. With found null, it returns the first match;
     * otherwise it fills found and returns null.
     */
    private Object search(Object wanted, boolean byType, List<Object> found) {
        LinkedList<Object> queue = new LinkedList<>();
        // An identity set stops cycles and shared objects from being visited twice, even for
        // objects whose equals treats them as equal.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // The walk starts from the plug-in's gaodeMap field; if that is null, the first object
        // popped is skipped and nothing is found.
        queue.add(mapField("gaodeMap"));
        while (!queue.isEmpty()) {
            Object o = queue.poll();
            if (o == null || !seen.add(o)) {
                continue;
            }
            String name = o.getClass().getName();
            // The com.garvalio restriction applies only to the first-match lookup; when
            // collecting, any instance of the type is kept.
            if (byType ? ((Class<?>) wanted).isInstance(o) && (found != null || name.startsWith("com.garvalio")) : o == wanted) {
                if (found == null) {
                    return o;
                }
                found.add(o);
            }
            // Collections and maps are opened up through their elements or values, whatever their
            // class.
            if (o instanceof Iterable) {
                for (Object e : (Iterable<?>) o) {
                    queue.add(e);
                }
            } else if (o instanceof Map) {
                queue.addAll(((Map<?, ?>) o).values());
            } else if (name.startsWith("com.amap") || name.startsWith("com.autonavi")) {
                // Climbs superclasses while their names start with com., so inherited SDK fields
                // are included and the walk stops at the first class outside that prefix.
                for (Class<?> c = o.getClass(); c.getName().startsWith("com."); c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        // Primitives cannot hold objects and static fields are shared rather than
                        // held by the instance, so both are skipped.
                        if (!f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            try {
                                queue.add(f.get(o));
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Lets the plug-ins' worker threads and the main looper finish what they were given. */
    public void settle() {
        // Idling the main looper can start new background work, so the outer loop repeats until a
        // pass ends with the Activity no longer busy.
        do {
            while (activity.isBusy()) {
                Thread.yield();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.isBusy());
    }

    /** Waits up to millis for an event named name; answers its data or null. */
    public String await(String name, long millis) {
        // The check runs at least once even when millis is zero or negative.
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            String data = event(name);
            if (data != null) {
                return data;
            }
            try {
                // The 10 ms pause gives worker threads time between checks; an interrupt ends the
                // wait with null.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** What the plug-ins logged as errors through FmLog, such as a failed background block. */
    public List<String> errors() {
        List<String> errors = new ArrayList<>();
        // Reads Robolectric's captured log for the FmLog tag and keeps only ERROR entries, in
        // logged order.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("FmLog")) {
            if (item.type == android.util.Log.ERROR) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    /** The data of the last event named name, or null. */
    public String event(String name) {
        // The lock is held so that threads adding events cannot change the list while it is
        // scanned.
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                // Scanning from the end returns the latest match, and the trailing space stops a
                // name from matching a longer event name that begins with it.
                if (events.get(i).startsWith(name + " ")) {
                    return events.get(i).substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    @Override
    public void onAnswer(String plugin, String action, Object answer) {
        answers.add(answer);
    }

    @Override
    public void onEvent(String plugin, String event, String data) {
        // Stored as the event name, one space, then the data, which is the form that event()
        // splits.
        events.add(event + " " + data);
    }
}

/*
 * Stand-in for the host part of the plug-in container (the container is served by no registry):
 * it creates the plug-ins, forwards lifecycle and permission results, dispatches calls by plug-in
 * and action name, and hands events and answers on to a listener.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.garvalio.fm.plugins.fmbluetooth.SystemBlueTooth;
import com.garvalio.fm.plugins.mapview.MapApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HostActivity extends Activity {

    /** What the page would receive: answers that come later and events. */
    public interface Listener {
        void onAnswer(String plugin, String action, Object answer);

        void onEvent(String plugin, String event, String data);
    }

    private final Map<String, PluginBase> plugins = new LinkedHashMap<>();
    private final List<ActivityEvent> events = new ArrayList<>();
    private final SparseArray<Permission.PermissionReceiver> receivers = new SparseArray<>();
    private Listener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityEvent.created.clear();
        for (PluginBase plugin : new PluginBase[]{new MapApi(), new SystemBlueTooth()}) {
            plugin.init(this);
            plugins.put(plugin.name(), plugin);
        }
        events.addAll(ActivityEvent.created);
        ActivityEvent.created.clear();
        for (ActivityEvent event : events) {
            event.onCreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityEvent event : events) {
            event.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityEvent event : events) {
            event.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ActivityEvent event : events) {
            event.onDestroy();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public PluginBase plugin(String name) {
        return plugins.get(name);
    }

    /** Whether plug-in background work started by async is still running. */
    public boolean isBusy() {
        return PluginBase.pending.get() > 0;
    }

    /** A page load, as the container's web view client reports it. */
    public void loadPage(String url) {
        for (PluginBase plugin : plugins.values()) {
            plugin.onPageStarted(url, null);
        }
    }

    /**
     * Calls the plug-in's method named action, whatever its visibility, with what its parameters
     * ask for, and answers its return value (null for a void method or a failed call).
     */
    public Object call(String pluginName, String action, JSONObject args) {
        PluginBase plugin = plugins.get(pluginName);
        if (plugin == null) {
            FmLog.e("no plug-in " + pluginName);
            return null;
        }
        PluginRequest request = new PluginRequest(args);
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(action)) {
                    continue;
                }
                Object[] params = parameters(method.getParameterTypes(), request, pluginName, action);
                if (params == null) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(plugin, params);
                } catch (InvocationTargetException e) {
                    FmLog.e(pluginName + "." + action + ": " + e.getCause());
                    return null;
                } catch (IllegalAccessException e) {
                    FmLog.e(pluginName + "." + action + ": " + e);
                    return null;
                }
            }
        }
        FmLog.e("no action " + pluginName + "." + action);
        return null;
    }

    private Object[] parameters(Class<?>[] types, PluginRequest request, String plugin, String action) {
        if (types.length == 0) {
            return new Object[0];
        }
        if (types.length == 1 && types[0] == PluginRequest.class) {
            return new Object[]{request};
        }
        if (types.length == 2 && types[0] == PluginRequest.class && types[1] == PluginResponse.class) {
            return new Object[]{request, new PluginResponse(this, plugin, action)};
        }
        if (types.length == 2 && types[0] == String.class && types[1] == PluginRequest.class) {
            return new Object[]{request.getString("tag", null), request};
        }
        return null;
    }

    void ask(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        receivers.put(requestCode, receiver);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.PermissionReceiver receiver = receivers.get(requestCode);
        if (receiver == null) {
            return;
        }
        receivers.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        receiver.onRequestPermissionsResult(granted);
    }

    void event(String plugin, String event, String data) {
        if (listener != null) {
            listener.onEvent(plugin, event, data);
        }
    }

    void answer(String plugin, String action, Object value) {
        if (listener != null) {
            listener.onAnswer(plugin, action, value);
        }
    }
}

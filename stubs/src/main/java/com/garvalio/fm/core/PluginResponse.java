/*
 * Stand-in for the plug-in container's answer channel (the container is served by no registry):
 * the value given to onSuccess is the call's answer, handed to the host.
 */
package com.garvalio.fm.core;

import org.json.JSONObject;

public class PluginResponse {
    private final HostActivity host;
    private final String plugin;
    private final String action;

    PluginResponse(HostActivity host, String plugin, String action) {
        this.host = host;
        this.plugin = plugin;
        this.action = action;
    }

    public void onSuccess(JSONObject value) {
        host.answer(plugin, action, value);
    }
}

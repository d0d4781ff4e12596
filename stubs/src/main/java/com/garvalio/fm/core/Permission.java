/*
 * Stand-in for the plug-in container's permission groups (the container is served by no registry).
 */
package com.garvalio.fm.core;

import android.Manifest;

public final class Permission {
    public static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private Permission() {
    }

    public abstract static class PermissionReceiver {
        protected abstract void onRequestPermissionsResult(boolean granted);
    }
}

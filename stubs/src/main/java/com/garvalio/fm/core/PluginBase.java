/*
 * Stand-in for the plug-in container's base class (the container is served by no registry).
 * Events from onResult, permission requests and answers go through the HostActivity that the
 * plug-in was initialised with.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginBase {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    /** Background blocks started by async and not finished yet. */
    static final AtomicInteger pending = new AtomicInteger();

    protected Activity context;

    public abstract String name();

    protected void init(Activity activity) {
        this.context = activity;
    }

    public void onPageStarted(String url, Bitmap favicon) {
    }

    /**
     * Answers true at once when every permission is held, else asks the Activity and answers
     * from its result.
     */
    protected void requestPermissions(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ((HostActivity) context).ask(permissions, requestCode, receiver);
                return;
            }
        }
        receiver.onRequestPermissionsResult(true);
    }

    protected void onResult(String event, String data) {
        ((HostActivity) context).event(name(), event, data);
    }

    /**
     * Runs background off the main thread, then ui on the main thread; either may be null. An
     * exception from a block is logged, not rethrown.
     */
    protected void async(final AsyncBlock background, final AsyncBlock ui) {
        if (background == null) {
            post(ui);
            return;
        }
        pending.incrementAndGet();
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runLogged(background);
                    post(ui);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /**
     * Runs block on the main thread (directly when already there) and returns its value, or
     * null when it throws.
     */
    protected <T> T sync(AsyncBlock background, final SyncBlock<T> block) {
        if (background != null) {
            runLogged(background);
        }
        FutureTask<T> task = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() {
                try {
                    return block.run();
                } catch (Exception e) {
                    FmLog.e(name() + ": " + e);
                    return null;
                }
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            FmLog.e(name() + ": " + e);
            return null;
        }
    }

    private void post(final AsyncBlock ui) {
        if (ui != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runLogged(ui);
                }
            });
        }
    }

    private void runLogged(AsyncBlock block) {
        try {
            block.run();
        } catch (Exception e) {
            FmLog.e(name() + ": " + e);
        }
    }

    protected int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    protected int getStatusBarHeight() {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** A null value leaves its key out. */
    protected JSONObject getJSONObject(String[] keys, Object[] values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            try {
                object.put(keys[i], values[i]);
            } catch (JSONException e) {
                FmLog.e(name() + ": " + e);
            }
        }
        return object;
    }

    public abstract static class AsyncBlock {
        public abstract void run() throws Exception;
    }

    public abstract static class SyncBlock<T> {
        public abstract T run() throws Exception;
    }
}

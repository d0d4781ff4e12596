/*
 * Drives the plug-in host from a JSON script under Robolectric and prints one line for every call,
 * page load, NMEA line, answer, event and started Activity action. The whole file is scanned for
 * deny before the harness is built, and then the entries run in order. Bond entries change the
 * shadow Bluetooth adapter, and nmea entries feed the socket the fm.bluetooth plug-in holds, so
 * they need an earlier call that makes it connect. After each entry the harness settles, a pending
 * permission request is refused when deny is set, and started Activities are drained.
 */
package com.garvalio.fm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garvalio.fm.core.HostActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: runs the calls of the file named by -Dcalls through the host, as a page would, and
 * prints each answer, event and started Activity. Entries: {"plugin","action","args"}, {"page"},
 * {"bond": {"name","address"}}, {"nmea": line} and {"deny": true} (permissions are refused).
 * Run: mvn -q test -Dtest=Start -Dcalls=examples/map.json
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(
                Paths.get(System.getProperty("calls", "examples/map.json"))), StandardCharsets.UTF_8));
        // The flag must be known before the harness is built, so one deny entry anywhere turns
        // refusal on for the whole run; entries without the key count as false.
        boolean deny = false;
        for (int i = 0; i < entries.length(); i++) {
            deny |= entries.getJSONObject(i).optBoolean("deny");
        }
        Harness h = new Harness(!deny);
        // Answers that come later through PluginResponse, and plug-in events, arrive here and may
        // print after the entry that caused them.
        h.activity.setListener(new HostActivity.Listener() {
            @Override
            public void onAnswer(String plugin, String action, Object answer) {
                print("answer " + plugin + " " + action + " " + answer);
            }

            @Override
            public void onEvent(String plugin, String event, String data) {
                print("event " + plugin + " " + event + " " + data);
            }
        });
        // This set is kept across entries because setBondedDevices replaces the adapter's whole
        // list, so a second bond entry passes both devices.
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.has("plugin")) {
                String plugin = entry.getString("plugin");
                String action = entry.getString("action");
                print("call " + plugin + " " + action);
                // When args is missing, the host turns the null into an empty request; a void
                // action or a failed call gives null and prints nothing here.
                Object answer = h.activity.call(plugin, action, entry.optJSONObject("args"));
                if (answer != null) {
                    print("answer " + plugin + " " + action + " " + answer);
                }
            } else if (entry.has("page")) {
                print("page " + entry.getString("page"));
                h.activity.loadPage(entry.getString("page"));
            } else if (entry.has("bond")) {
                JSONObject bond = entry.getJSONObject("bond");
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(bond.getString("address"));
                shadowOf(device).setName(bond.getString("name"));
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                bonded.add(device);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                shadowOf(adapter).setEnabled(true);
                shadowOf(adapter).setBondedDevices(bonded);
            } else if (entry.has("nmea")) {
                print("nmea " + entry.getString("nmea"));
                int before = h.events.size();
                java.io.PipedOutputStream receiver = socket(h).getInputStreamFeeder();
                // NMEA sentences end with CR LF, so the line is completed before it goes into the
                // stream the plug-in reads from its socket.
                receiver.write((entry.getString("nmea") + "\r\n").getBytes(StandardCharsets.US_ASCII));
                receiver.flush();
                // This polls every 20 ms for at most one second, about 50 rounds; a line that adds
                // nothing to h.events just times out, and the run goes on.
                long end = System.currentTimeMillis() + 1000;
                while (h.events.size() == before && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    h.settle();
                }
            }
            h.settle();
            if (deny) {
                refuse(h);
            }
            Intent started;
            // getNextStartedActivity removes each Intent it returns, so this loop drains
            // everything that was started during the entry.
            while ((started = shadowOf(h.activity).getNextStartedActivity()) != null) {
                print("activity " + started.getAction());
            }
        }
    }

    /** The socket that startBlueTooth connects, once its connecting thread has made it. */
    static org.robolectric.shadows.ShadowBluetoothSocket socket(Harness h) throws Exception {
        Field field = h.activity.plugin("fm.bluetooth").getClass().getDeclaredField("mSocket");
        field.setAccessible(true);
        // mSocket is set by a connecting thread rather than by the call, so this waits up to 2000
        // ms in 10 ms steps, about 200 checks.
        long end = System.currentTimeMillis() + 2000;
        while (field.get(h.activity.plugin("fm.bluetooth")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return shadowOf((BluetoothSocket) field.get(h.activity.plugin("fm.bluetooth")));
    }

    /** Answers a pending permission request with a refusal, as a user who says no. */
    static void refuse(Harness h) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(h.activity).getLastRequestedPermission();
        if (request != null) {
            // One DENIED result per requested permission makes the host's all-granted check fail.
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            h.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            h.settle();
        }
    }

    /**
     * One lock serializes the lines printed by the loop and by the listener callbacks.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
    }
}

/*
 * Drives the fm.bluetooth plug-in through the Harness against Robolectric's shadow adapter,
 * devices and sockets. The bonded helper sets up one bonded device and calls
 * openAndCloseBlueTooth; connect opens a socket to that device; gga writes a sentence into the
 * socket's input and waits for the position event. The tests cover the reported adapter state, the
 * settings screen, a refused permission, listing and discovery of devices, and how GGA sentences
 * become latitude, longitude and height, until the connection or the stream is closed.
 */
package com.garvalio.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Bluetooth state, devices, the GPS receiver's connection and its GGA lines. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The shadow adapter is configured before openAndCloseBlueTooth runs, because that call
     * reports whatever state and devices the adapter has at that moment.
     */
    static Harness bonded(boolean enabled) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("GPS");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Harness h = new Harness();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        h.call("fm.bluetooth", "openAndCloseBlueTooth", "{}");
        return h;
    }

    static String bt(Harness h, String action, String args) {
        Object answer = h.call("fm.bluetooth", action, args);
        // Turns an answer into its string form and keeps null, so callers can assert on a missing
        // answer.
        return answer == null ? null : answer.toString();
    }

    @Test
    public void stateIsReportedAndFollowsTheAdapter() {
        Harness h = bonded(false);
        // With the adapter off, both the state event and the broadcast-state event are reported as
        // noOpen.
        assertEquals("noOpen", h.event("blueToothState"));
        assertEquals("noOpen", h.event("broadcastBluetoothState"));
        // The state-change broadcast is the only input here; settle lets the receiver run on the
        // main looper before the event is read.
        h.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        h.settle();
        assertEquals("yesOpen", h.event("blueToothState"));
    }

    @Test
    public void openBlueToothShowsTheSettingsOnlyWhileOff() {
        Harness h = bonded(false);
        bt(h, "openBlueTooth", "{}");
        // The plug-in opens the system Bluetooth settings only while the adapter is off; once it
        // is enabled, no Activity is started.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(h.activity).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bt(h, "openBlueTooth", "{}");
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionIsReported() {
        // No permissions are granted, so the call has to ask for them and the refusal is what the
        // plug-in reports.
        Harness h = new Harness(false);
        bt(h, "openAndCloseBlueTooth", "{}");
        Start.refuse(h);
        assertEquals("permission denied", h.event("permissionDenied"));
        // After the refusal, no adapter state is reported.
        assertNull(h.event("blueToothState"));
    }

    @Test
    public void pairAndSearchListDevices() throws Exception {
        Harness h = bonded(true);
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:00");
        shadowOf(second).setName("Logger");
        Set<BluetoothDevice> devices = new LinkedHashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        devices.add(second);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        // Cleared so that the list compared below holds only the events from pair.
        h.events.clear();
        bt(h, "pair", "{}");
        // One blueEquipmentData event per bonded device, each as JSON carrying the device's value
        // and name.
        assertEquals(Arrays.asList("blueEquipmentData {\"value\":\"" + ADDRESS + "\",\"name\":\"GPS\"}",
                "blueEquipmentData {\"value\":\"66:77:88:99:AA:00\",\"name\":\"Logger\"}"), h.events);
        h.events.clear();
        bt(h, "searchBluetooth", "{}");
        // searchBluetooth starts discovery, and the last reported device is the second bonded one.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("66:77:88:99:AA:00", new JSONObject(h.event("blueEquipmentData")).getString("value"));

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Other");
        // A device found by discovery arrives as an ACTION_FOUND broadcast and is reported with
        // its name.
        h.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        h.settle();
        assertEquals("Other", new JSONObject(h.event("blueEquipmentData")).getString("name"));
    }

    @Test
    public void pairWithoutBondedDevicesSendsNothing() {
        Harness h = new Harness();
        // With no bonded devices, pair sends no event.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        bt(h, "pair", "{}");
        assertNull(h.event("blueEquipmentData"));
    }

    static ShadowBluetoothSocket connect(Harness h) throws Exception {
        bt(h, "startBlueTooth", "{\"blueToothAddress\":\"" + ADDRESS + "\"}");
        // Start.socket gives the shadow socket behind the connection, whose input stream the tests
        // then feed.
        ShadowBluetoothSocket socket = Start.socket(h);
        // The connection is made off the test thread, so the test waits up to two seconds for the
        // yesConnect event.
        assertEquals("yesConnect", h.await("connectBlue", 2000));
        return socket;
    }

    static JSONObject gga(Harness h, ShadowBluetoothSocket socket, String line) throws Exception {
        // Cleared first so that await can only find a position produced by this line.
        h.events.clear();
        // The sentence is written as ASCII into the socket's input stream, where the plug-in's
        // reader thread reads it.
        socket.getInputStreamFeeder().write(line.getBytes(StandardCharsets.US_ASCII));
        socket.getInputStreamFeeder().flush();
        String data = h.await("latitudeLonData", 500);
        // null means that no position event arrived within 500 ms.
        return data == null ? null : new JSONObject(data);
    }

    @Test
    public void receiverLinesBecomePositionsUntilClosed() throws Exception {
        Harness h = bonded(true);
        ShadowBluetoothSocket socket = connect(h);
        // Degrees and minutes become decimal degrees: 39 + 58.1234 / 60 = 39.968723333…, which the
        // expected value cuts to eight decimals rather than rounding; 23.5 / 60 = 0.391666… gives
        // 116.39166666.
        JSONObject position = gga(h, socket, "$GPGGA,092750.000,3958.1234,N,11623.5000,E,1,8,1.03,61.7,M,55.2,M,,*76\r\n");
        assertEquals("39.96872333", position.getString("latitude"));
        assertEquals("116.39166666", position.getString("longitude"));
        assertEquals("61.7", position.getString("height"));
        // Captured before closing, because the plug-in sets its field to null and the socket
        // itself must still be checked afterwards.
        android.bluetooth.BluetoothSocket connected = h.field("fm.bluetooth", "mSocket");
        bt(h, "closeClient", "{}");
        long end = System.currentTimeMillis() + 2000;
        // The close completes on another thread, so the field is polled every 10 ms for up to two
        // seconds.
        while (h.field("fm.bluetooth", "mSocket") != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull(h.field("fm.bluetooth", "mSocket"));
        assertFalse(connected.isConnected());
    }

    @Test
    public void ggaRules() throws Exception {
        Harness h = bonded(true);
        ShadowBluetoothSocket socket = connect(h);
        // A sentence that ends after the latitude hemisphere gives no position event.
        assertNull("a short sentence gives no position", gga(h, socket, "$GNGGA,092751.000,3958.1240,N\r\n"));
        // S and W hemispheres make latitude and longitude negative; the altitude unit F means no
        // height is reported.
        JSONObject south = gga(h, socket, "$GNGGA,1,3958.1234,S,11623.5000,W,1,8,1.0,61.7,F,0,M,,*00\r\n");
        assertEquals("-39.96872333", south.getString("latitude"));
        assertEquals("-116.39166666", south.getString("longitude"));
        assertFalse("height only in metres", south.has("height"));
        // Minutes below ten, as in 05.5, give 39 + 5.5 / 60 = 39.0916666…, cut to 39.09166666.
        JSONObject zero = gga(h, socket, "$GPGGA,1,3905.5000,N,11605.5000,E,1,8,1.0,10.0,M,0,M,,*00\r\n");
        assertEquals("39.09166666", zero.getString("latitude"));
        assertEquals("116.09166666", zero.getString("longitude"));
        JSONObject shortValues = gga(h, socket, "$GPGGA,101500.000,2232.4000,N,11403.0000,E,1,9,0.9,25.4,M,-2.4,M,,*5C\r\n");
        // 2232.4000 gives 22 + 32.4 / 60 = 22.54 exactly, and the expected string has no trailing
        // zeros; 11403.0000 gives 114 + 3 / 60 = 114.05.
        assertEquals("22.54", shortValues.getString("latitude"));
        assertEquals("114.05", shortValues.getString("longitude"));
        Thread reader = h.field("fm.bluetooth", "mReadThread");
        // Closing the feeder ends the input stream, and the reader thread is expected to stop
        // within two seconds.
        socket.getInputStreamFeeder().close();
        reader.join(2000);
        assertFalse("the device closing its stream ends the reader", reader.isAlive());
    }
}

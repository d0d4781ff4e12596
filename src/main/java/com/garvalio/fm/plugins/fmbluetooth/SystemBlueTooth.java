/*
 * Android Bluetooth plugin, named fm.bluetooth, that reports every outcome through onResult as a
 * key and a string payload. openAndCloseBlueTooth asks for location and Bluetooth permissions,
 * takes the default adapter, registers mReceiver and reports whether Bluetooth is on.
 * searchBluetooth and initBlue then fill mDatas with bonded and discovered devices and emit them
 * as blueEquipmentData. startBlueTooth connects to a requested address on a ClientThread, whose
 * ReadThread hands each chunk read from the socket to mHandler; the handler parses GGA sentences
 * into latitude, longitude and height. mBluetoothAdapter and mDatas are set only in
 * openAndCloseBlueTooth, so it must run before searchBluetooth, initBlue, openBlueTooth or
 * startBlueTooth.
 */
package com.garvalio.fm.plugins.fmbluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemBlueTooth extends PluginBase {

    @Override
    public String name() {
        return "fm.bluetooth";
    }

    public static final int REQUEST_ENABLE_BT = 100;
    /**
     * Set on the UI thread in openAndCloseBlueTooth. It stays null until then, and also stays null
     * when the hardware has no Bluetooth.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept so that closeClient can interrupt it and drop it.
     */
    private ClientThread mClientThread;
    private ReadThread mReadThread;
    /**
     * Looked up in startBlueTooth and read by ClientThread to build the socket.
     */
    private BluetoothDevice mDevice;
    public static final String PROTOCOL_SCHEME_RFCOMM = "btspp";
    /**
     * Created and connected by ClientThread, read by ReadThread, and closed and nulled by
     * closeClient.
     */
    private BluetoothSocket mSocket;
    /**
     * Recreated on each permission grant, cleared before each search, and appended to by initBlue
     * and mReceiver.
     */
    private ArrayList<BlueToothBean> mDatas;
    private BluetoothServerSocket mServerSocket;
    private String BlueToothAddress;
    /**
     * Built inside a UI-thread runnable in startBlueTooth, so ReadThread's messages are parsed on
     * the main thread.
     */
    private Handler mHandler;
    /**
     * Guards registerBroadcast against adding the receiver twice, and tells onDestroy whether
     * there is anything to unregister.
     */
    private boolean receiverRegistered;

    {
        // mReceiver is registered at most once, and released when the host is destroyed.
        new ActivityEvent() {
            @Override
            public void onDestroy() {
                super.onDestroy();
                // A single unregisterReceiver call removes all three filters, because they were
                // all registered with the same receiver object.
                if (receiverRegistered) {
                    context.unregisterReceiver(mReceiver);
                    receiverRegistered = false;
                }
            }
        };
    }

    @Override
    protected void init(Activity activity) {
        // The activity becomes context, which every method uses for runOnUiThread, for starting
        // activities and for receiver registration.
        this.context = activity;
        FmLog.e("TAG::初始化init:::openAndCloseBlueTooth");
    }

    /*
     * 蓝牙权限
     */
    public static final String[] BLUETOOTH_PERMISSION = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN};

    /*
     * 申请权限并检查蓝牙状态
     */
    private void openAndCloseBlueTooth() {
        requestPermissions(BLUETOOTH_PERMISSION, 0x20, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean grant) {
                // On denial nothing is initialised, so the adapter and mDatas stay null.
                if (!grant) {
                    onResult("permissionDenied", "permission denied");
                } else {
                    FmLog.i(".............................................");
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A fresh list drops devices gathered by any earlier call.
                            mDatas = new ArrayList<>();
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // A null default adapter means the device has no Bluetooth. In that
                            // case the receiver is not registered.
                            if (mBluetoothAdapter == null) {
                                onResult("blueToothState", "NoBlueTooth");
                            } else {
                                // Here we are already on the UI thread, so runOnUiThread inside
                                // registerBroadcast runs at once. The receiver is therefore in
                                // place before the state is reported.
                                registerBroadcast();
                                if (mBluetoothAdapter.isEnabled()) {
                                    // The same state goes out under two keys; later changes from
                                    // mReceiver use only blueToothState.
                                    onResult("blueToothState", "yesOpen");
                                    onResult("broadcastBluetoothState", "yesOpen");
                                } else {
                                    onResult("blueToothState", "noOpen");
                                    onResult("broadcastBluetoothState", "noOpen");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /*
     * 已绑定蓝牙列表
     */
    private void pair() {
        //获得本地蓝牙适配器
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //获得已匹对的蓝牙设备列表
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        // Uses its own adapter lookup rather than mBluetoothAdapter, so it does not depend on
        // openAndCloseBlueTooth.
        if (devices.size() > 0) {
            //获得已匹对设备的地址和名称
            JSONObject jsmap = new JSONObject();
            // jsmap is reused, and each pass overwrites value and name. This yields one
            // blueEquipmentData result per bonded device, holding only that device.
            for (BluetoothDevice device : devices) {
                try {
                    jsmap.put("value", device.getAddress());
                    jsmap.put("name", device.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onResult("blueEquipmentData", jsmap.toString());
            }
        }
    }

    /*
     * 蓝牙广播注册
     */
    private void registerBroadcast() {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Repeat calls return here, so each filter is registered at most once per
                // instance.
                if (receiverRegistered) {
                    return;
                }
                // The flag is set before registering, so onDestroy will try to unregister from
                // this point on.
                receiverRegistered = true;
                // Three filters share one receiver, so onReceive branches on the action.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(mReceiver, filter);
                IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                context.registerReceiver(mReceiver, discoveryFilter);
                IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(mReceiver, discoveryFinishedFilter);
            }
        });
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Defaults to 0 when the extra is missing. Only STATE_ON and STATE_OFF are
                // reported; the turning-on and turning-off states produce nothing.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (blueState == BluetoothAdapter.STATE_ON) {
                    onResult("blueToothState", "yesOpen");
                } else if (blueState == BluetoothAdapter.STATE_OFF) {
                    onResult("blueToothState", "noOpen");
                }
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here, because initBlue adds those before discovery
                // starts.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mDatas.add(new BlueToothBean(device.getName(), device.getAddress()));

                }
                try {
                    if (mDatas != null) {
                        JSONObject jsmap = new JSONObject();
                        // value and name are overwritten on every pass, so the single result holds
                        // only the last entry. With entries A then B, B's name and address are
                        // sent.
                        for (int l = 0; l < mDatas.size(); l++) {
                            jsmap.put("value", mDatas.get(l).address);
                            jsmap.put("name", mDatas.get(l).name);
                        }
                        onResult("blueEquipmentData", jsmap.toString());
                    }
                } catch (JSONException e) {
                    FmLog.e("发现设备广播-mReceiver-json错误：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The end of discovery is only logged; no result is sent.
                FmLog.i("蓝牙搜索结束。。。。。。。。。。。。。。。。。。。");
            }
        }
    };

    /*
     * 打开蓝牙设置
     */
    private void openBlueTooth() {
        // Opens the system Bluetooth settings screen rather than switching the adapter on; it does
        // nothing if the adapter is already on.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);
        }
    }

    /*
     * 蓝牙搜索
     */
    private void searchBluetooth() {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Clearing first keeps devices from an earlier search out of this one.
                mDatas.clear();
                // Already on the UI thread, so initBlue's runnable runs here at once. Bonded
                // devices enter mDatas before discovery starts.
                initBlue();
                // Discovery is asynchronous; each device found arrives later as ACTION_FOUND in
                // mReceiver.
                mBluetoothAdapter.startDiscovery();
            }
        });
    }

    /*
     * 蓝牙列出已绑定蓝牙列表
     */
    private void initBlue() {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
                if (deviceSet.size() > 0) {
                    for (BluetoothDevice device : deviceSet) {
                        mDatas.add(new BlueToothBean(device.getName(), device.getAddress()));
                    }
                    try {
                        JSONObject jsmap = new JSONObject();
                        // onResult is inside the loop, so each entry is sent separately with its
                        // own values. Any entries already in mDatas are sent again as well.
                        for (int l = 0; l < mDatas.size(); l++) {
                            jsmap.put("value", mDatas.get(l).address);
                            jsmap.put("name", mDatas.get(l).name);
                            onResult("blueEquipmentData", jsmap.toString());
                        }
                    } catch (JSONException e) {
                        FmLog.e("列出所有的蓝牙设备-initBlue-json错误：" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*
     * 蓝牙设备信息
     */
    public class BlueToothBean {
        /**
         * A plain holder whose fields the enclosing class reads directly.
         */
        protected String name;
        protected String address;

        public BlueToothBean(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * 开始连接蓝牙返回位置信息
     */
    private void startBlueTooth(PluginRequest request) {
        // An active discovery slows a connection attempt, so it is stopped first.
        mBluetoothAdapter.cancelDiscovery();
        context.runOnUiThread(new Runnable() {
            // These runnable fields outlive each message. A sentence lacking a valid hemisphere
            // resends the last parsed coordinate.
            private String endLongitude;
            private String endLatitude;
            private double longitudeMinutes;
            private double latitudeMinutes;

            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                // Defaults to an empty string. An empty address skips connecting, but the handler
                // is still created.
                BlueToothAddress = (String) request.get("blueToothAddress", "");
                String address = BlueToothAddress;
                if (!"".equals(address)) {
                    mDevice = mBluetoothAdapter.getRemoteDevice(address);
                    mClientThread = new ClientThread();
                    mClientThread.start();
                }
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        String info = (String) msg.obj;
                        // Only what 1 is handled, which matches the 0x01 that ReadThread sets.
                        if (msg.what == 1) {
                            // Fields are indexed from the start of the chunk, so a chunk is parsed
                            // only when it begins with the GGA sentence.
                            boolean isGpgga = info.contains("$GPGGA");
                            boolean isGngga = info.contains("$GNGGA");
                            if (isGpgga || isGngga) {
                                String[] str = info.split(",");
                                int length = str.length;
                                try {
                                    // str[10] is read below, so at least 11 fields are needed.
                                    if (length > 10) {
                                        JSONObject jsmap = new JSONObject();
                                        // str[2] holds ddmm.mmmm latitude and str[3] its
                                        // hemisphere. For example, 3958.1234 gives 39 + 58.1234/60
                                        // = 39.968723333…, sent as 39.96872333.
                                        if (("N".equals(str[3]) || "S".equals(str[3])) && !TextUtils.isEmpty(str[2])) {
                                            String lati = str[2];
                                            double latitudeDegrees = Double.parseDouble(lati.substring(0, 2).trim());
                                            String latitudeMinutesText = lati.substring(2);
                                            // A leading zero in the minutes is skipped before
                                            // parsing. 3905.5000 gives 5.5 minutes either way.
                                            if (latitudeMinutesText.startsWith("0")) {
                                                latitudeMinutes = Double.parseDouble(lati.substring(3, lati.length()));
                                            } else {
                                                latitudeMinutes = Double.parseDouble(lati.substring(2, lati.length()));
                                            }
                                            // Dividing by 60 turns minutes into a fraction of a
                                            // degree.
                                            double latitudeFraction = latitudeMinutes / 60;
                                            String latitude = String.valueOf(latitudeDegrees + latitudeFraction);
                                            // A string longer than 11 characters is cut to 11; a
                                            // shorter one is taken whole. South is negative.
                                            endLatitude = ("S".equals(str[3]) ? "-" : "")
                                                    + latitude.substring(0, Math.min(11, latitude.length()));
                                        }
                                        // E and W are handled, just as N and S are above; for
                                        // anything else, the previous value is kept.
                                        if (("E".equals(str[5]) || "W".equals(str[5])) && !TextUtils.isEmpty(str[4])) {
                                            String longi = str[4];
                                            // Longitude uses three degree digits, dddmm.mmmm.
                                            // 11630.0000 with W gives 116 + 30/60, sent as -116.5,
                                            // which is shorter than 12 characters and kept whole.
                                            double longitudeDegrees = Double.parseDouble(longi.substring(0, 3).trim());
                                            String longitudeMinutesText = longi.substring(3);
                                            if (longitudeMinutesText.startsWith("0")) {
                                                longitudeMinutes = Double.parseDouble(longi.substring(4, longi.length()));
                                            } else {
                                                longitudeMinutes = Double.parseDouble(longi.substring(3, longi.length()));
                                            }
                                            double longitudeFraction = longitudeMinutes / 60;
                                            String longitude = String.valueOf(longitudeDegrees + longitudeFraction);
                                            endLongitude = ("W".equals(str[5]) ? "-" : "")
                                                    + longitude.substring(0, Math.min(12, longitude.length()));
                                        }
                                        // str[9] is the altitude and str[10] its unit. Height is
                                        // added only when the unit is M.
                                        if ("M".equals(str[10])) {
                                            jsmap.put("height", str[9]);
                                        }
                                        // Before the first valid fix the value is null.
                                        // JSONObject.put with null leaves the key out.
                                        jsmap.put("latitude", endLatitude);
                                        jsmap.put("longitude", endLongitude);
                                        onResult("latitudeLonData", jsmap.toString());
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                };
            }
        });
    }

    /**
     * 连接服务器
     */
    private class ClientThread extends Thread {
        @Override
        public void run() {
            try {
                // Calls createRfcommSocket(int) by reflection to open RFCOMM channel 1 directly,
                // without a service UUID.
                mSocket = (BluetoothSocket) mDevice.getClass().getDeclaredMethod("createRfcommSocket", int.class).invoke(mDevice, 1);
                // connect blocks until it succeeds or fails, which is why it runs on this thread
                // instead of the UI thread.
                mSocket.connect();
                // Success is reported before the reader starts, so data can follow only after
                // yesConnect.
                onResult("connectBlue", "yesConnect");
                mReadThread = new ReadThread();
                mReadThread.start();
            } catch (IOException e) {
                try {
                    // Closes the half-open socket before noConnect is reported.
                    mSocket.close();
                } catch (IOException closeError) {
                    FmLog.e("TAG关闭流失败：：ClientThread：：" + closeError.getLocalizedMessage());
                }
                onResult("connectBlue", "noConnect");
            } catch (IllegalAccessException e) {
                FmLog.e("连接服务端异常IllegalAccessException：" + e.getLocalizedMessage());
                e.printStackTrace();
                onResult("connectBlue", "noConnect");
            } catch (InvocationTargetException e) {
                FmLog.e("连接服务端异常InvocationTargetException：" + e.getLocalizedMessage());
                e.printStackTrace();
                onResult("connectBlue", "noConnect");
            } catch (NoSuchMethodException e) {
                FmLog.e("连接服务端异常NoSuchMethodException：" + e.getLocalizedMessage());
                e.printStackTrace();
                onResult("connectBlue", "noConnect");
            }

        }
    }

    private static final int STATUS_CONNECT = 0x11;

    private class ReadThread extends Thread {
        @Override
        public void run() {
            // Each read delivers at most 1024 bytes. A sentence can therefore be split across
            // messages.
            byte[] buffer = new byte[1024];
            InputStream is = null;
            try {
                is = mSocket.getInputStream();
                while (true) {
                    // Blocks until data arrives. Closing the socket from closeClient makes it
                    // throw IOException, which ends the loop.
                    int len = is.read(buffer);
                    // -1 means the device closed the stream: nothing more will come.
                    if (len < 0) {
                        break;
                    }
                    // A zero-length read sends nothing.
                    if (len > 0) {
                        // Copying exactly len bytes keeps stale bytes from an earlier, longer read
                        // out of the string.
                        byte[] buf_data = new byte[len];
                        for (int i = 0; i < len; i++) {
                            buf_data[i] = buffer[i];
                        }
                        // Decoded with the platform default charset.
                        String s = new String(buf_data);
                        Message msg = new Message();
                        msg.obj = s;
                        msg.what = 0x01;
                        // Handing the chunk to mHandler moves parsing onto the UI thread.
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on both a normal end and an error.
                    is.close();
                } catch (IOException e) {
                    FmLog.e("读取数据异常关闭流-ReadThread-异常：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    //关闭客户端连接
    private void closeClient() {
        // Runs on a separate thread, so closing the socket does not block the caller.
        new Thread() {
            @Override
            public void run() {
                if (mReadThread != null) {
                    // An interrupt does not unblock a socket read. ReadThread actually stops when
                    // the socket is closed below.
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (mClientThread != null) {
                    mClientThread.interrupt();
                    mClientThread = null;
                }
                if (mSocket != null) {
                    try {
                        // Closing the socket is what breaks ReadThread out of its blocking read.
                        mSocket.close();
                    } catch (IOException e) {
                        FmLog.e("TAG关闭流失败：：closeClient：：" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    mSocket = null;
                }
            }
        }.start();
    }

}

/*
 * Embeds an AMap map view over the host window and lets a page draw on it, move its camera, show
 * dialogs and manage offline map data, with results and events sent back through onResult. open
 * builds the map once, wires the SDK listeners and adds the compass and zoom buttons. Most other
 * handlers then use gaodeMap or mapView, and several skip their work while mapView is null.
 * Overlays and views are kept in tables keyed by the caller's tag, so drawing again with a used
 * tag replaces the old item, and extendDataMap links tags to caller data that click events report
 * back. Each page start calls close, which releases the map and the location client; the
 * ActivityEvent block sets up offline data and forwards pause, resume and destroy to the map.
 */
package com.garvalio.fm.plugins.mapview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.mapview.picker.CardBean;
import com.garvalio.fm.plugins.mapview.picker.OptionsPickerBuilder;
import com.garvalio.fm.plugins.mapview.picker.OptionsPickerView;
import com.garvalio.fm.plugins.mapview.picker.listener.CustomListener;
import com.garvalio.fm.plugins.mapview.picker.listener.OnOptionsSelectListener;
import com.garvalio.fm.plugins.mapview.picker.wheelview.view.WheelView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapApi extends PluginBase {
    /**
     * Log tag for the Log.e calls in this class; the picker's select handler passes its own
     * literal tag instead.
     */
    private final String TAG = "TAG:";
    /**
     * Map controller read from mapView in open and set back to null by close. Handlers such as
     * setZoom, setType and setCenter use it without a check, so open must have run before they are
     * called.
     */
    private AMap gaodeMap;
    private UiSettings uiSettings;
    private MapView mapView;
    /**
     * Created by initPositioning only when open asks for positioning. close and the onDestroy
     * callback stop and destroy it when it is present.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * One options object reused by setPositioningType, which rewrites each option it sets before
     * passing the object to the client again.
     */
    public AMapLocationClientOption mLocationOption = null;
    private AMapLocationListener aMapLocationListener;
    /**
     * Coordinates last reported as didUpdateUserLocation. The location client listener compares
     * each fix with them to drop repeats, and close sets both to 0 so the first fix after a reopen
     * is always reported.
     */
    private double currentlatitude;
    private double currentlongitude;
    /**
     * Icon of the current-position marker. setLocationData builds a new marker whenever this or
     * marker is null, and close clears it to force that on the next open.
     */
    private Bitmap bitmap;
    /**
     * Current-position marker. Its title and snippet are both "landian", and changeMarker skips
     * markers with that title.
     */
    private Marker marker;
    private ImageView guideimg;
    private TileOverlayOptions tileOverlayOptions;
    /**
     * Map frame in window coordinates. Only resize sets it, so until then it is the empty
     * rectangle: setCenterScreen and getScreenBounds work from point (0, 0), and resize falls back
     * to a width and height of 0.
     */
    private Rect size = new Rect();
    private Dialog bardialog;
    /**
     * Positions of markers added through addMarker(PluginRequest). A position is added only when
     * its icon decoded.
     */
    private ArrayList<LatLng> markerList = new ArrayList<>();
    /**
     * Size passed to open, kept for placing the zoom buttons in initGuideImg and resetScale.
     * resize does not change these values.
     */
    private int MapviewWidth;
    private int MapviewHeight;
    private Button shrinkbut;
    private Button putbut;
    /**
     * Text buttons by tag. addButton removes and replaces a view with the same tag, and
     * changeButton edits the stored view in place.
     */
    private HashMap<String, StyleButton> buttons = new HashMap<>();
    /**
     * Icon-and-text buttons by tag. Each layout holds its ImageView at child 0 and its TextView at
     * child 1, the order changeCustomButton reads them in.
     */
    private HashMap<String, StyleLinerlayout> imgAndTvButtons = new HashMap<>();
    /**
     * Markers by tag, from addMarker and, under each entry's own tag, from drawPoiSearch. Adding a
     * marker under a used tag removes the old marker from the map first.
     */
    private HashMap<String, Marker> markers = new HashMap<>();
    /**
     * Polylines from drawLine by tag. The polyline click listener searches this table to find the
     * tag it reports.
     */
    private HashMap<String, Polyline> lineList = new HashMap<>();
    /**
     * Text markers from addText by tag. Drawing the same tag again removes the previous marker
     * from the map first.
     */
    private HashMap<String, Marker> textMarkerMap = new HashMap<>();
    /**
     * Per-tag overlay tables kept by drawPoiSearch. When a tag is drawn again, every ground
     * overlay stored under it is removed from the map first.
     */
    private HashMap<String, HashMap<GroundOverlay, LatLng>> poiList = new HashMap<>();
    /**
     * Markers added through addMarker(PluginRequest), in the order they were placed on the map.
     */
    private ArrayList<Marker> gaodemarkers = new ArrayList<>();
    /**
     * Markers and positions from drawPoiSearch. removePoiSearch removes all of these markers from
     * the map and empties both lists together.
     */
    private ArrayList<Marker> poiSearch = new ArrayList<>();
    private ArrayList<LatLng> poiSearchList = new ArrayList<>();
    /**
     * Step and waypoint markers from drawRouteLine, all removed together by removeRouteLine.
     */
    private ArrayList<Marker> routePlan = new ArrayList<>();
    private OfflineMapManager amapManager;
    /**
     * These three lists are filled by initOfflineMap from provinces that hold exactly one city,
     * and the name of the province decides which list it joins.
     */
    ArrayList<OfflineMapCity> gangaoList = new ArrayList<>();
    ArrayList<OfflineMapCity> gaiyaotuList = new ArrayList<>();
    ArrayList<OfflineMapCity> zhixiashiList = new ArrayList<>();
    /**
     * Trace polylines from drawTrace by tag. drawTrace removes an existing trace with the same tag
     * before drawing.
     */
    private HashMap<String, Polyline> traceLineList = new HashMap<>();
    /**
     * Caller extendData JSON keyed by tag, written by the button, marker, text and line adders.
     * The marker click listener finds the entry by the marker's snippet, and the polyline click
     * listener by the line's tag.
     */
    private HashMap<String, Object> extendDataMap = new HashMap<>();
    /**
     * Set by setMapVisible. While it is false, the location listener shows no toasts about GPS or
     * network trouble.
     */
    private boolean isMapVisible = true;

    /**
     * Legend view built by showLegend. The four int fields below keep its position and size from
     * one call to the next, and hideLegend animates from them.
     */
    private LinearLayout legendLayout;
    private TileOverlay mtileOverlay;
    private int xLegend = 0;
    private int yLegend = 0;
    private int widthLegend = 0;
    private int heightLegend = 0;
    /**
     * A single toast reused by showInfo. A new message changes the text of the toast already
     * showing instead of queuing another one.
     */
    private Toast mToast = null;
    private PopupWindow mPopupWindow;

    /**
     * Picker built by showPicker. It is kept in a field because the picker's own finish and cancel
     * views call back into it.
     */
    private OptionsPickerView pvCustomOptions = null;
    private int showPickerPosition = 0;

    /**
     * Set while a single-finger drag moves the map. cameraChange uses it to report target events
     * instead of scale events, and clears it once a drag's camera change finishes.
     */
    private boolean isSlide = false;

    /**
     * Last compass animation. setFillAfter keeps the compass image at the animation's end angle
     * until the next change.
     */
    private RotateAnimation rotateAnimation;

    {
        // Lifecycle callbacks through ActivityEvent. Creation prepares offline map data and asks
        // for location permission, pause and resume are passed to the map view when one exists,
        // and destruction releases the map and the location client.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                // initOfflineMap runs before the permission request, so the offline lists are
                // built whether or not location access is later granted.
                initOfflineMap();
                initPermission();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // The location client is released here only while a map view exists. The field is
                // then set to null, so a later close does not stop it a second time.
                if (mapView != null) {
                    mapView.onDestroy();
                    if (mLocationClient != null) {
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                    }
                    mLocationClient = null;
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                if (mapView != null) {
                    mapView.onPause();
                }
            }

            @Override
            public void onResume() {
                super.onResume();
                if (mapView != null) {
                    mapView.onResume();
                }
            }
        };
    }

    /**
     * Requests location permission with request code 20. The callback body is empty, so
     * initPositioning starts the client without waiting for the outcome.
     */
    private void initPermission() {
        requestPermissions(Permission.LOCATION, 20, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {

            }
        });
    }

    @Override
    public String name() {
        return "fm.mapgd";
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        super.onPageStarted(url, favicon);
        // Every page start tears down the current map, so each page begins with no map and must
        // call open.
        close();
        FmLog.e("onPageStarted");
    }

    /**
     * Clears overlays, then builds the map the first time only. When mapView already exists it
     * just clears again, so the size, position and positioning options of a repeat call have no
     * effect. On first use it creates and configures the view, may start positioning and set an
     * initial centre, inserts the view into the window, and then wires listeners and the on-map
     * controls in that order.
     */
    private void open(final PluginRequest request) {
        clear();
        if (mapView == null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    mapView = new MapView(context);
                    // The MapView lifecycle starts here with an empty Bundle, before getMap is
                    // read from it.
                    mapView.onCreate(new Bundle());
                    gaodeMap = mapView.getMap();
                    uiSettings = gaodeMap.getUiSettings();
                    gaodeMap.getScalePerPixel();
                    int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
                    // The logo's bottom margin depends on display width: a 1080-pixel-wide screen
                    // gets -55 and a 720-pixel one gets -40.
                    if (widthPixels > 1000) {
                        uiSettings.setLogoBottomMargin(-55);
                    } else {
                        uiSettings.setLogoBottomMargin(-40);
                    }
                    uiSettings.setScaleControlsEnabled(true);
                    uiSettings.setLogoLeftMargin(45);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                    uiSettings.setMyLocationButtonEnabled(false);

                    // Positioning is on when the request has no "position" key. When the key is
                    // present, it is read with false as the default.
                    boolean position = true;
                    if (request.has("position")) {
                        position = request.getBoolean("position", false);
                    }
                    Log.e(TAG, "是否定位：：：：：：：" + position);
                    if (position) {
                        initPositioning();
                    }

                    // Both coordinates must be present. The current-position marker is placed
                    // there, and the camera centres on it at zoom 17 with tilt 1 and bearing 360.
                    if (request.has("latitude") && request.has("longitude")) {
                        double latitude = request.getDouble("latitude", 0);
                        double longitude = request.getDouble("longitude", 0);
                        setLocationData(latitude, longitude, 0, 500);
                        setStatus(new LatLng(latitude, longitude), 1, 360, 17, null);
                    }

                    // Request y is measured from below the status bar: with y 100 and a 72-pixel
                    // bar, the map's top is at 172. Width and height default to the full screen.
                    int statusBarHeight = getStatusBarHeight();
                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    int x = request.getInt("x", 0);
                    int y = request.getInt("y", 0) + statusBarHeight;
                    // These are stored before initGuideImg runs, because it places the zoom
                    // buttons using MapviewWidth.
                    MapviewWidth = width;
                    MapviewHeight = height;
                    // The map view goes into the window's decor view first. setListener and
                    // initGuideImg then work on the gaodeMap and mapView that now exist.
                    insertView(mapView, width, height, x, y);
                    setListener();
                    initGuideImg();
                }
            });

        } else {
            clear();
        }
    }

    /**
     * Empties the tag tables for markers, lines, traces, POIs and text, and clears the map's
     * overlays once a map exists. buttons, imgAndTvButtons and list fields such as poiSearch and
     * routePlan keep their entries.
     */
    private void clear() {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                markers.clear();
                lineList.clear();
                traceLineList.clear();
                poiList.clear();
                textMarkerMap.clear();
                // The first open clears before its map exists.
                if (gaodeMap != null) {
                    gaodeMap.clear();
                }
            }
        });
    }

    /**
     * Does nothing unless both the map and its view exist. Otherwise it empties the tag tables and
     * buttons, turns off the location layer, clears and destroys the map, removes the view from
     * the window, and resets the current-position state so that the next open starts over.
     */
    private void close() {
        if (gaodeMap == null || mapView == null) {
            return;
        }

        async(null, new AsyncBlock() {
            @Override
            public void run() {
                markers.clear();
                traceLineList.clear();
                poiList.clear();
                textMarkerMap.clear();
                buttons.clear();
                gaodeMap.setMyLocationEnabled(false);
                gaodeMap.clear();
                // gaodeMap becomes null before the view is destroyed. From here on, handlers that
                // check gaodeMap or mapView skip their work until open runs again.
                gaodeMap = null;
                mapView.onDestroy();
                removeView(mapView);
                mapView = null;
                // The old compass image is only hidden here. The next open creates a new one,
                // because initGuideImg builds a fresh ImageView each time.
                guideimg.setVisibility(View.GONE);
                currentlongitude = 0;
                currentlatitude = 0;
                // With bitmap cleared, setLocationData creates a new current-position marker after
                // the next open instead of moving this one.
                bitmap = null;
                if (marker != null) {
                    marker.remove();
                }
                if (mLocationClient != null) {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                }
            }
        });
    }

    /**
     * Adds the compass image and the zoom-in and zoom-out buttons to mapView. It needs mapView,
     * gaodeMap and MapviewWidth from open, so it is called last there. Each control acts on the
     * camera directly, with no event sent to the page.
     */
    public void initGuideImg() {
        guideimg = new ImageView(context);
        guideimg.setImageResource(R.drawable.zhinan);
        int mwidth = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left);
        int mheight = context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mwidth, mheight);
        // Each dimension serves as the image's size in pixels and, through px2dip, as its margin:
        // with density 3, a 90-pixel dimension gives a margin of 30.
        layoutParams.setMargins(px2dip(mwidth), px2dip(mheight), 0, 0);
        guideimg.setLayoutParams(layoutParams);
        mapView.addView(guideimg);

        guideimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the bearing to 360 turns the map back to north-up without animation.
                gaodeMap.moveCamera(CameraUpdateFactory.changeBearing(360));
            }
        });

        shrinkbut = new Button(context);
        putbut = new Button(context);
        putbut.setBackgroundResource(R.drawable.icon_mapput);
        shrinkbut.setBackgroundResource(R.drawable.icon_mapshrink);
        // 96-pixel buttons at the bottom. A left margin of MapviewWidth - 132 puts them near the
        // right edge: for a width of 1080 that is 948. The bottom margins of 136 and 30 stack the
        // zoom-in button above the zoom-out button.
        FrameLayout.LayoutParams putParams = new FrameLayout.LayoutParams(96, 96);
        putParams.setMargins(MapviewWidth - 132, 0, 30, 136);
        putParams.gravity = Gravity.BOTTOM;

        FrameLayout.LayoutParams shrinkParams = new FrameLayout.LayoutParams(96, 96);
        shrinkParams.setMargins(MapviewWidth - 132, 0, 30, 30);
        shrinkParams.gravity = Gravity.BOTTOM;
        mapView.addView(putbut, putParams);
        mapView.addView(shrinkbut, shrinkParams);

        putbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap changes the zoom by exactly one level from the current camera zoom,
                // with no animation.
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom + 1));
            }
        });
        shrinkbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(gaodeMap.getCameraPosition().zoom - 1));
            }
        });

    }

    private float lastBearing = 0;

    /**
     * Turns the compass opposite to the map bearing so it keeps pointing north. For example, with
     * lastBearing 0 and bearing 90, it animates from 0 to 270 around the image centre and stores
     * 270 as the start for the next change.
     */
    private void startIvCompass(float bearing) {
        float cbearing = 360 - bearing;
        rotateAnimation =
                new RotateAnimation(lastBearing, cbearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        guideimg.startAnimation(rotateAnimation);
        lastBearing = cbearing;
    }

    /**
     * Creates the location client with a listener that reports new fixes as didUpdateUserLocation.
     * Positioning starts in Device_Sensors mode. When the SDK reports too few satellites, the
     * listener shows a toast and restarts the client in Hight_Accuracy mode.
     */
    private void initPositioning() {
        aMapLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    // An error code of 0 means a usable fix. It is reported only when latitude or
                    // longitude differs from the last report, so identical consecutive fixes
                    // produce one event.
                    if (amapLocation.getErrorCode() == 0) {
                        if (amapLocation.getLatitude() != currentlatitude || amapLocation.getLongitude() != currentlongitude) {
                            currentlatitude = amapLocation.getLatitude();
                            currentlongitude = amapLocation.getLongitude();
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("latitude", amapLocation.getLatitude());
                                jsonObject.put("longitude", amapLocation.getLongitude());
                                jsonObject.put("altitude", amapLocation.getAltitude());
                                onResult("didUpdateUserLocation", jsonObject.toString());
                            } catch (JSONException e) {
                                Log.e(TAG, "初始化定位解析错误 initPositioning：" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }

                    } else if (amapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES) {
                        // On the too-few-satellites error, the toast text depends on whether a
                        // network is available and is shown only while the map is visible. Either
                        // way, the client is then restarted in Hight_Accuracy mode.
                        if (!isNetworkConnected(context)) {
                            if (isMapVisible)
                                Toast.makeText(context, "当前设备GPS信号差，检测到无网络，无法进行定位!", Toast.LENGTH_SHORT).show();
                        } else {
                            if (isMapVisible)
                                Toast.makeText(context, "由于设备当前 GPS 状态差,切换为网络定位", Toast.LENGTH_SHORT).show();
                        }
                        setPositioningType(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    } else if (amapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_CONNECTION) {
                        if (!isNetworkConnected(context)) {
                            return;
                        }
                    }
                }
            }
        };
        // The client and the option object are both created here, and setPositioningType uses
        // both, so it works only after this method has run.
        mLocationClient = new AMapLocationClient(context);
        mLocationOption = new AMapLocationClientOption();
        mLocationClient.setLocationListener(aMapLocationListener);
        setPositioningType(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
    }

    /**
     * Applies the mode together with fixed settings: a 1000 ms interval, a 1000 ms HTTP timeout,
     * address lookup on, mock locations off and the location cache off. It then starts the client,
     * so calling it again restarts positioning in the new mode.
     */
    public void setPositioningType(AMapLocationClientOption.AMapLocationMode mode) {
        mLocationOption.setHttpTimeOut(1000);
        mLocationOption.setLocationMode(mode);
        mLocationOption.setInterval(1000);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    /**
     * Turns each LatLng into an object with latitude and longitude keys, in list order. An empty
     * list gives an empty array.
     */
    private JSONArray listToJson(List<LatLng> points) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            LatLng latLng = points.get(i);
            JSONObject jsonObject = getJSONObject(
                    new String[]{"latitude", "longitude"},
                    new Object[]{latLng.latitude, latLng.longitude}
            );

            array.put(jsonObject);
        }

        return array;
    }

    /**
     * Adds a styled text button to mapView under a tag, replacing any button with that tag, and
     * records its extendData. When enabled, a tap reports buttonClicked with the tag.
     */
    private void addButton(final PluginRequest request) {
        // The tag is read before the block so the click listener can report it. A request with no
        // tag stores the button under "".
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // A button already using this tag is taken off mapView. Its table entry is
                // overwritten further down.
                if (buttons.containsKey(tag)) {
                    mapView.removeView(buttons.get(tag));
                }
                StyleButton styleButton = new StyleButton(context);
                if (request.has("text")) {
                    styleButton.setText(request.getString("text", ""));
                }
                if (request.has("textColor")) {
                    styleButton.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                }
                if (request.has("radius")) {
                    styleButton.setRadius((int) request.getDouble("radius", 0));
                }
                // textSize is read as pixels and converted to sp: 36 with a scaledDensity of 3
                // gives 12. Without textSize the size is 12.
                styleButton.setTextSize(request.has("textSize") ?
                        px2sp((int) request.getFloat("textSize", 0)) : 12
                );
                if (request.has("icon")) {
                    // The icon's file extension is stripped and the remaining name is looked up as
                    // a drawable: "btn_ok.png" becomes "btn_ok". An icon wins over color, and with
                    // neither the background is white.
                    String drawable = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    styleButton.setBackgroundResource(context.getResources().getIdentifier(
                            drawable, "drawable", context.getPackageName()
                    ));
                } else if (request.has("color")) {
                    styleButton.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                } else {
                    styleButton.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                }
                if (request.has("rotate")) {
                    styleButton.setRotation(request.getFloat("rotate", 0));
                }

                // isEnabled defaults to true. When it is false no click listener is attached, so
                // taps send nothing to the page.
                boolean isEnabled = true;
                isEnabled = request.has("isEnabled") ? request.getBoolean("isEnabled", true) : isEnabled;
                styleButton.setGravity(Gravity.CENTER);
                styleButton.setPadding(0, 0, 0, 0);
                getStatusBarHeight();
                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);

                // x and y are applied as given, with no status-bar offset. Width and height
                // default to WRAP_CONTENT.
                insertmapView(styleButton, width, height, x, y);
                styleButton.setTag(tag);
                buttons.put(tag, styleButton);
                // A button tagged "center" is disabled and marked not clickable before any click
                // listener is attached.
                if (tag.equals("center")) {
                    styleButton.setEnabled(false);
                    styleButton.setClickable(false);
                }
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                if (isEnabled) {
                    styleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onResult("buttonClicked", tag);
                        }
                    });
                }

            }
        });
    }

    /**
     * Adds a vertical, centred layout with an icon above a text under a tag, replacing any layout
     * with that tag, and records its extendData. When enabled, a tap reports buttonClicked with
     * the tag.
     */
    private void addCustomButton(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (imgAndTvButtons.containsKey(tag)) {
                    mapView.removeView(imgAndTvButtons.get(tag));
                }
                StyleLinerlayout styleLinerlayout = new StyleLinerlayout(context);
                styleLinerlayout.setOrientation(LinearLayout.VERTICAL);
                styleLinerlayout.setGravity(Gravity.CENTER);
                if (request.has("color")) {
                    styleLinerlayout.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                } else {
                    styleLinerlayout.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                }
                if (request.has("radius")) {
                    styleLinerlayout.setRadius((int) request.getDouble("radius", 0));
                }
                ImageView imageView = new ImageView(context);
                if (request.has("icon")) {
                    // The icon is resolved as in addButton: the extension is dropped and the name
                    // is looked up among drawables. Without an icon the ImageView stays blank.
                    String drawable = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                    imageView.setBackgroundResource(context.getResources().getIdentifier(
                            drawable, "drawable", context.getPackageName()
                    ));
                }
                // The icon size defaults to WRAP_CONTENT. textSize follows the same pixel-to-sp
                // conversion as addButton, defaulting to 12.
                int iconWidth = request.getInt("iconWidth", ViewGroup.LayoutParams.WRAP_CONTENT);
                int iconHeight = request.getInt("iconHeight", ViewGroup.LayoutParams.WRAP_CONTENT);

                imageView.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
                TextView textView = new TextView(context);
                if (request.has("text")) {
                    textView.setText(request.getString("text", ""));
                }
                if (request.has("textColor")) {
                    textView.setTextColor(Color.parseColor(request.getString("textColor", "")));
                }
                textView.setTextSize(request.has("textSize") ?
                        px2sp((int) request.getFloat("textSize", 0)) : 12
                );
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                styleLinerlayout.addView(imageView);
                styleLinerlayout.addView(textView);
                if (request.has("rotate")) {
                    styleLinerlayout.setRotation(request.getFloat("rotate", 0));
                }
                boolean isEnabled = true;
                isEnabled = request.has("isEnabled") ? request.getBoolean("isEnabled", true) : isEnabled;
                int x = request.getInt("x", 0);
                int y = request.getInt("y", 0);
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);

                insertmapView(styleLinerlayout, width, height, x, y);
                styleLinerlayout.setTag(tag);
                imgAndTvButtons.put(tag, styleLinerlayout);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
                if (isEnabled) {
                    styleLinerlayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onResult("buttonClicked", tag);
                        }
                    });
                }

            }
        });
    }

    /**
     * Edits an existing text button found by tag, and does nothing when no button has that tag.
     */
    private void changeButton(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    String tag = request.getString("tag", "");
                    StyleButton btn = buttons.get(tag);
                    if (btn != null) {
                        // Each value missing from the request keeps the button's current value,
                        // except the background: without an icon or a color it becomes white.
                        btn.setText(request.getString("text", btn.getText().toString()));
                        if (request.has("textColor")) {
                            btn.setTextNormalPressedcolor(Color.parseColor(request.getString("textColor", "")));
                        }
                        if (request.has("textSize")) {
                            btn.setTextSize(request.getFloat("textSize", 0));
                        }
                        if (request.has("radius")) {
                            btn.setRadius((int) request.getDouble("radius", 0));
                        }
                        if (request.has("icon")) {
                            String drawable = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                            btn.setBackgroundResource(context.getResources().getIdentifier(
                                    drawable, "drawable", context.getPackageName()
                            ));
                        } else if (request.has("color")) {
                            btn.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        } else {
                            btn.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                        }
                        btn.setRotation(request.getFloat("rotate", btn.getRotation()));
                        // Request y is measured from below the status bar, while the stored y
                        // includes it. When y is absent, the bar height is taken away and added
                        // back, so the button stays put; with a 72-pixel bar, y 100 becomes 172.
                        int statusBarHeight = getStatusBarHeight();
                        btn.setX(request.getFloat("x", btn.getX()));
                        btn.setY(statusBarHeight + request.getFloat("y", btn.getY() - statusBarHeight));
                        btn.setWidth(request.getInt("width", btn.getWidth()));
                        btn.setHeight(request.getInt("height", btn.getHeight()));
                        buttons.put(tag, btn);
                    }
                }
            });

        }
    }

    /**
     * Edits an icon-and-text button found by tag. Radius and background color apply to the layout,
     * the icon to child 0, and text, size, rotation, position and dimensions to child 1. So x and
     * y move the text inside the layout, not the layout itself.
     */
    private void changeCustomButton(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    String tag = request.getString("tag", "");
                    StyleLinerlayout styleLinerlayout = imgAndTvButtons.get(tag);
                    if (styleLinerlayout != null && request.has("radius")) {
                        styleLinerlayout.setRadius((int) request.getDouble("radius", 0));
                    }
                    ImageView imageView = null;
                    TextView textView = null;
                    if (styleLinerlayout != null) {
                        imageView = (ImageView) styleLinerlayout.getChildAt(0);
                        textView = (TextView) styleLinerlayout.getChildAt(1);
                        if (request.has("color")) {
                            styleLinerlayout.setBgNormalPressedcolor(Color.parseColor(request.getString("color", "#ffffff")));
                        } else {
                            styleLinerlayout.setBgNormalPressedcolor(Color.parseColor("#ffffff"));
                        }
                    }
                    if (imageView != null) {
                        if (request.has("icon")) {
                            String drawable = request.getString("icon", "").replaceAll("\\.[^\\.]*$", "");
                            imageView.setBackgroundResource(context.getResources().getIdentifier(
                                    drawable, "drawable", context.getPackageName()
                            ));
                        }
                    }
                    if (textView != null) {
                        textView.setText(request.getString("text", textView.getText().toString()));
                        if (request.has("textColor")) {
                            // getColor turns an empty textColor into yellow, where addCustomButton
                            // would pass it to Color.parseColor.
                            textView.setTextColor(getColor(request.getString("textColor", "")));
                        }
                        if (request.has("textSize")) {
                            textView.setTextSize(request.getFloat("textSize", 0));
                        }
                        textView.setRotation(request.getFloat("rotate", textView.getRotation()));
                        int statusBarHeight = getStatusBarHeight();
                        textView.setX(request.getFloat("x", textView.getX()));
                        // y uses the same status-bar adjustment as changeButton, so an absent y
                        // leaves the text where it is.
                        textView.setY(statusBarHeight + request.getFloat("y", textView.getY() - statusBarHeight));
                        textView.setWidth(request.getInt("width", textView.getWidth()));
                        textView.setHeight(request.getInt("height", textView.getHeight()));
                        imgAndTvButtons.put(tag, styleLinerlayout);
                    }
                }
            });
        }
    }

    /**
     * Centres on the requested point at the current zoom and sets tilt 1 and bearing 360. A
     * missing coordinate defaults to 0.
     */
    private void setCenter(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(new LatLng(request.getDouble("latitude", 0),
                        request.getDouble("longitude", 0)), 1, 360, gaodeMap.getCameraPosition().zoom, null);
            }
        });
    }

    /**
     * The level is read as an int, 15 when absent, and applied without animation.
     */
    private void setZoom(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                gaodeMap.moveCamera(CameraUpdateFactory.zoomTo(request.getInt("level", 15)));
            }
        });
    }

    /**
     * Takes the tilt from "angle", 0 when absent, and sets the bearing back to 360. A zoom of 0
     * and no point keep the current zoom and target.
     */
    private void setOverlook(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(null, request.getFloat("angle", 0), 360, 0, null);
            }
        });
    }

    /**
     * Takes the bearing from "angle", 180 when absent, with tilt 1. The current target and zoom
     * are kept.
     */
    private void setRotation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                setStatus(null, 1, request.getFloat("angle", 180), 0, null);
            }
        });
    }

    /**
     * Moves the target to the map point under a screen point. By default that point is the centre
     * of size: with size (0, 72, 1080, 1872) and a 72-pixel bar, x is 540 and y is 900 + 72 = 972.
     */
    private void setCenterScreen(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                int statusBarHeight = getStatusBarHeight();
                setStatus(null, 1, 360, 0, new Point(
                        request.getInt("x", (int) (size.left + (size.width() * 0.5))),
                        statusBarHeight + request.getInt("y", (int) ((size.top + size.height() * 0.5)) - statusBarHeight)
                ));
            }
        });
    }

    /**
     * Builds bounds from the two corners and animates the camera to fit them with 50 pixels of
     * padding. A missing value defaults to 0.
     */
    private void setNewLatLngBounds(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                LatLng maxLatLng = new LatLng(request.getDouble("maxLatitude", 0),
                        request.getDouble("maxLongitude", 0));
                LatLng minLatLng = new LatLng(request.getDouble("minLatitude", 0),
                        request.getDouble("minLongitude", 0));
                LatLngBounds bounds = new LatLngBounds.Builder().include(maxLatLng).include(minLatLng).build();
                gaodeMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }
        });
    }

    /**
     * Replaces the whole camera position in one move. The target is latLng, else the map position
     * under point, else the current target; a zoom of 0 keeps the current zoom. Tilt and bearing
     * are always the caller's.
     */
    private void setStatus(final LatLng latLng, final float overlook, final float rotate,
                           final float zoom, final Point point) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // The current camera is read inside the block, so the values kept are those at the
                // time the block runs, not at the time of the call.
                CameraPosition current = gaodeMap.getCameraPosition();
                LatLng target = latLng != null ? latLng : point != null
                        ? gaodeMap.getProjection().fromScreenLocation(point) : current.target;
                gaodeMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(target, zoom == 0 ? current.zoom : zoom, overlook, rotate))
                );
            }
        });
    }


    /**
     * Reads marker options from the request with defaults, queues the marker through the overload,
     * and stores extendData. It returns the tag before the marker exists.
     */
    private String addMarker(final PluginRequest request) {
        String tag = request.getString("tag", "");
        String title = "";

        boolean draggable = false;
        float xOffset = 0;
        float yOffset = 0;
        float rotate = 0;
        boolean isShowTitle = false;
        String text = "";
        float textSize = 30;
        String textColor = "#000000";
        boolean isSpan = true;
        int titleOffset = 0;
        boolean enabled = true;
        int level = 0;
        String markerId = request.getString("tag", "");
        if (request.has("title")) {
            title = request.getString("title", "");
        }
        if (request.has("draggable")) {
            draggable = request.getBoolean("draggable", true);
        }
        // The anchor is set only when both offsets are given, and each is clamped to 0..1: 1.4
        // becomes 1 and -0.2 becomes 0. Otherwise the anchor is (0, 0).
        if (request.has("xOffset") && request.has("yOffset")) {
            xOffset = (float) request.getDouble("xOffset", 0);
            yOffset = (float) request.getDouble("yOffset", 0);
            if (xOffset < 0) {
                xOffset = 0.0f;
            } else if (xOffset > 1) {
                xOffset = 1.0f;
            }
            if (yOffset < 0) {
                yOffset = 0.0f;
            } else if (yOffset > 1) {
                yOffset = 1.0f;
            }
        }
        if (request.has("rotate")) {
            // The rotation is negated before it reaches the SDK: 30 becomes -30.
            rotate = -1 * request.getFloat("rotate", 0);
        }
        if (request.has("isShowTitle")) {
            isShowTitle = request.getBoolean("isShowTitle", true);
        }
        if (request.has("text")) {
            text = request.getString("text", "");
        }
        if (request.has("textSize")) {
            textSize = request.getFloat("textSize", 30);
        }
        if (request.has("textColor")) {
            textColor = request.getString("textColor", "");
        }
        if (request.has("isSpan")) {
            isSpan = request.getBoolean("isSpan", true);
        }
        if (request.has("titleOffset")) {
            titleOffset = request.getInt("titleOffset", 0);
        }

        if (request.has("enabled")) {
            enabled = request.getBoolean("enabled", true);
        }
        if (request.has("level")) {
            level = request.getInt("level", 0);
        }
        // markerId comes from the same "tag" value, so the marker's snippet equals the tag
        // returned to the caller.
        addMarker(
                new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)),
                request.getString("icon", ""), title, draggable,
                xOffset, yOffset, rotate, isShowTitle, text, textSize, textColor, isSpan, titleOffset, gaodemarkers, markerList, enabled, markerId, level
        );
        // extendData is stored under the tag the marker carries as its snippet, which is how the
        // marker click listener finds it.
        extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
        return tag;
    }

    /**
     * Loads the icon, draws the optional text on it, and adds the marker under markerId. It
     * records the marker in markerGroup and its position in positions.
     */
    private void addMarker(final LatLng data, final String iconPath, final String title, final boolean draggable,
                           final float xOffset, final float yOffset, final float rotate, final boolean isShowTitle,
                           final String text, final float textSize, final String textColor, final boolean isSpan, final int titleOffset,
                           final List<Marker> markerGroup, final List<LatLng> positions, final boolean markIsClicked, final String markerId, final int level) {
        async(null, new AsyncBlock() {
            private Bitmap bitmap;

            @Override
            public void run() {
                try {
                    String drawable = iconPath.replaceAll("\\.[^\\.]*$", "");
                    // The icon name without its extension is decoded from the drawables, then text
                    // is drawn over it. If no bitmap results, nothing is added or recorded.
                    bitmap = getDrawableImage(context, drawable);
                    bitmap = getTextBitmap(bitmap, text, textSize, textColor);
                    if (bitmap != null) {
                        positions.add(data);
                        // The snippet holds markerId for the click listener, and the zIndex is the
                        // level.
                        MarkerOptions o = new MarkerOptions().position(data)
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title(title).draggable(draggable)
                                .anchor(xOffset, yOffset).rotateAngle(rotate).zIndex(level).snippet(markerId);
                        Mylog("TAG", "addMarker------------------------" + level);
                        if (gaodeMap != null) {
                            // An existing marker with this id is removed from the map before the
                            // new one takes its place in markers.
                            if (markers.get(markerId) != null) {
                                markers.get(markerId).remove();
                            }
                            Marker addmarker = gaodeMap.addMarker(o);
                            addmarker.setClickable(markIsClicked);
                            markers.put(markerId, addmarker);
                            markerGroup.add(addmarker);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as Color.parseColor rejecting a bad textColor inside
                    // getTextBitmap, is logged, and no marker is added.
                    Log.e(TAG, "添加标签错误 addMarker :" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Looks up the name as a drawable in the app's own package and decodes it with default
     * options. Callers treat a null result as no icon.
     */
    public static Bitmap getDrawableImage(Context pContext, String name) {
        ApplicationInfo applicationInfo = pContext.getApplicationInfo();
        Resources resources = pContext.getResources();
        return BitmapFactory.decodeResource(resources, resources.getIdentifier(name, "drawable", applicationInfo.packageName), new BitmapFactory.Options());
    }

    /**
     * Draws text as a marker icon under a tag, replacing an earlier text marker with that tag. It
     * returns "" when there is no map view and otherwise the tag, which is null when absent.
     */
    private String addText(final PluginRequest request) {
        String tag = "";
        if (mapView == null) {
            return tag;
        }
        tag = request.getString("tag", null);
        final String finalTag = tag;
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                int level = 0;
                if (request.has("level")) {
                    level = request.getInt("level", 0);
                }
                boolean isStroke = request.getBoolean("isStroke", false);
                // The layout holds two text views with the same text. text_bg draws the fill
                // color, and text_side, shown only when isStroke is set, draws a stroked outline
                // in borderColor with strokeWidth (default 2). Both use "size", 30 pixels by
                // default.
                View markerView = View.inflate(context, R.layout.marker_text, null);
                TextView tv = markerView.findViewById(R.id.text_bg);
                tv.setTextColor(getColor(request.getString("color", "#000000")));
                tv.setText(request.getString("text", ""));
                tv.getPaint().setTextSize(request.getInt("size", 30));
                TextView tv2 = markerView.findViewById(R.id.text_side);
                TextPaint paint = tv2.getPaint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(request.getInt("strokeWidth", 2));
                tv2.setTextColor(getColor(request.getString("borderColor", "#ffffff")));
                paint.setTextSize(request.getInt("size", 30));
                tv2.setText(request.getString("text", ""));
                if (isStroke) {
                    tv2.setVisibility(View.VISIBLE);
                } else {
                    tv2.setVisibility(View.GONE);
                }
                // The rendered view becomes the icon, centred on the point. As in addMarker, the
                // rotation is negated.
                Bitmap bmp = convertViewToBitmap(markerView);
                MarkerOptions o = new MarkerOptions().position(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0))).rotateAngle(request.getFloat("rotate", 0) * -1).icon(BitmapDescriptorFactory.fromBitmap(bmp))
                        .zIndex(level).anchor(0.5f, 0.5f).snippet(finalTag).draggable(false);
                Mylog("TAG", "text------------------------" + level);
                Marker text_marker = textMarkerMap.get(finalTag);
                if (text_marker != null) {
                    text_marker.remove();
                }
                Marker addmarker = gaodeMap.addMarker(o);
                request.getBoolean("clickable", false);
                addmarker.setClickable(false);
                textMarkerMap.put(finalTag, addmarker);
                extendDataMap.put(request.getString("tag", null), request.getJSONObject("extendData"));
            }
        });

        return tag;
    }

    /**
     * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at the
     * origin, and returns its drawing cache. That bitmap belongs to the view's cache.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View
                .MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view
                .getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }


    /**
     * Updates markers currently on screen whose position equals fromLatitude and fromLongitude
     * exactly, leaving out the current-position marker titled "landian". Only options present in
     * the request are changed.
     */
    private void changeMarker(final PluginRequest request) {
        Mylog("TAG", "changeMarker----------------");
        LatLng latLng1 = new LatLng(request.getDouble("fromLatitude", 0), request.getDouble("fromLongitude", 0));
        new LatLngBounds.Builder().include(latLng1).build();
        List<Marker> maplistmarker = gaodeMap.getMapScreenMarkers();
        final List<Marker> list = new ArrayList<>();
        for (Marker m : maplistmarker) {
            if (!"landian".equals(m.getTitle())) {
                if (m.getPosition().longitude == request.getDouble("fromLongitude", 0)
                        && m.getPosition().latitude == request.getDouble("fromLatitude", 0)) {
                    list.add(m);
                }
            }
        }
        if (list == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker m : list) {
                    if (request.has("toLatitude") && request.has("toLongitude"))
                        m.setPosition(new LatLng(request.getDouble("toLatitude", 0), request.getDouble("toLongitude", 0)));
                    if (request.has("title"))
                        m.setTitle(request.getString("title", ""));
                    if (request.has("draggable"))
                        m.setDraggable(request.getBoolean("draggable", true));
                    // Icons here come from assets by full file name, while addMarker uses drawable
                    // names without the extension.
                    if (request.has("icon"))
                        m.setIcon(BitmapDescriptorFactory.fromAsset(request.getString("icon", "")));
                    // Offsets are clamped to 0..1 exactly as in addMarker, and applied only when
                    // both are given.
                    if (request.has("xOffset") && request.has("yOffset")) {
                        float xOffset = (float) request.getDouble("xOffset", 0);
                        float yOffset = (float) request.getDouble("yOffset", 0);
                        if (xOffset < 0) {
                            xOffset = 0.0f;
                        } else if (xOffset > 1) {
                            xOffset = 1.0f;
                        }
                        if (yOffset < 0) {
                            yOffset = 0.0f;
                        } else if (yOffset > 1) {
                            yOffset = 1.0f;
                        }
                        m.setAnchor(xOffset, yOffset);
                    }
                    if (request.has("rotate")) {
                        m.setRotateAngle(-(float) request.getDouble("rotate", 0));
                    }
                    // New text is drawn over the marker's first icon bitmap, at size 20 and in
                    // black unless the request says otherwise.
                    if (request.has("text")) {
                        String text = request.getString("text", "");
                        float textSize = request.has("textSize") ? (float) request.getDouble("textSize", 0) : 20;
                        String textColor = request.has("textColor") ? request.getString("textColor", "") : "#000000";
                        Bitmap bitmap = m.getIcons().get(0).getBitmap();
                        bitmap = getTextBitmap(bitmap, text, textSize, textColor);
                        if (bitmap != null) {
                            m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        }
                    }
                }

            }
        });

    }

    /**
     * Returns a copy of the icon with the text centred on it, or the icon unchanged when it is
     * null or the text is empty. For a 100x120 icon and text 40 wide and 20 high, x is (100 - 40 -
     * 2) / 2 = 29 and the baseline is (20 + 120) / 2 = 70.
     */
    private Bitmap getTextBitmap(Bitmap bitmap, String str, float iTextSize, String mcolor) {
        if ((bitmap == null) || (str.isEmpty())) {
            return bitmap;
        }

        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setTextSize(Math.round(iTextSize));
        int color = Color.parseColor(mcolor);
        paint.setColor(color);

        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        int textWidth = rect.width();
        int textHeight = rect.height();

        float textX = (bitmap.getWidth() - textWidth - 2) / 2.0f;
        canvas.drawText(str, textX, (textHeight + bitmap.getHeight()) / 2.0f, paint);
        // The source bitmap is recycled, so callers must use only the returned copy.
        bitmap.recycle();
        return bitmap2;
    }

    /**
     * Draws a polyline from "points" under a tag, replacing a line with that tag, and records its
     * extendData. It returns "" when there is no map view or request, and otherwise the tag.
     */
    private String drawLine(final PluginRequest request) {
        String tag = "";
        if (mapView == null || request == null) {
            return tag;
        }
        tag = request.getString("tag", null);
        final String lineTag = tag;
        async(null, new AsyncBlock() {
            private Polyline polyline;

            @Override
            public void run() {
                JSONArray pointsJSONarray = request.getJSONArray("points", new JSONArray());
                int iwidth = 12;
                if (request.has("width")) {
                    iwidth = request.getInt("width", 12);
                }
                ArrayList<LatLng> points = new ArrayList<>();
                // A malformed point stops parsing, and the points read before it are still drawn.
                try {
                    for (int i = 0; i < pointsJSONarray.length(); i++) {
                        JSONObject jsonObject = pointsJSONarray.getJSONObject(i);
                        double iLatitude = jsonObject.getDouble("latitude");
                        double iLongitude = jsonObject.getDouble("longitude");
                        points.add(new LatLng(iLatitude, iLongitude));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "根据坐标划线错误信息 run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The level is 1 when the key is absent, and 0 when it is present but unreadable.
                int level = 1;
                if (request.has("level")) {
                    level = request.getInt("level", 0);
                }
                // A line with this tag is removed from the map and from the table before the new
                // one is added.
                if (lineList.containsKey(lineTag)) {
                    lineList.get(lineTag).remove();
                    lineList.remove(lineTag);
                }
                // Width defaults to 12, color to black and isDot to false. Color.parseColor throws
                // on an invalid color.
                polyline = gaodeMap.addPolyline(new PolylineOptions().
                        addAll(points).width(iwidth).zIndex(level).color(Color.parseColor(request.getString("color", "#000000"))).setDottedLine(request.getBoolean("isDot", false)));
                lineList.put(lineTag, polyline);
                extendDataMap.put(lineTag, request.getJSONObject("extendData"));
            }
        });

        return tag;
    }

    /**
     * Draws POI markers from "data" under a tag, by default "poi_" followed by the current time in
     * milliseconds. Each entry becomes a numbered marker through addMarker.
     */
    private String drawPoiSearch(final PluginRequest request) {
        final String tag = request.getString("tag", "poi_" + System.currentTimeMillis());
        async(null, new AsyncBlock() {
            @Override
            public void run() throws JSONException {
                if (poiList.containsKey(tag)) {
                    HashMap<GroundOverlay, LatLng> mapposition = poiList.get(tag);
                    for (GroundOverlay ground : mapposition.keySet()) {
                        ground.remove();
                    }
                }
                int iLevel = 0;
                if (request.has("level")) {
                    iLevel = request.getInt("level", 0);
                }
                HashMap<GroundOverlay, LatLng> mapposition = new HashMap<>();

                JSONArray jsonArray = request.getJSONArray("data", new JSONArray());

                String imgName = "Icon_mark";
                // At most ten entries are drawn. Indexes 0 to 9 get the icons "Icon_mark1.png" to
                // "Icon_mark10.png", which addMarker looks up as drawables without the extension.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (i > 9) {
                        break;
                    }
                    // Each entry needs name, latitude, longitude, enabled and tag. A missing key
                    // throws JSONException out of run, and entries handled before it are still
                    // added.
                    String name = jsonObject.getString("name");
                    double latitude = jsonObject.getDouble("latitude");
                    double longitude = jsonObject.getDouble("longitude");
                    boolean enabled = jsonObject.getBoolean("enabled");
                    String markTag = jsonObject.getString("tag");
                    Log.e(TAG, "uuuuuuuuuuuuuuuuuuuuuuuuuuuuuuu:" + latitude + "=longitude==" + longitude);
                    String iconName = imgName + (i + 1);
                    String imgPath = iconName + ".png";
                    // The marker is anchored at its centre and carries no text. It is stored in
                    // markers under the entry's own tag and in poiSearch, with its position in
                    // poiSearchList.
                    addMarker(new LatLng(latitude, longitude), imgPath, name, false, 0.5f, 0.5f, 0, true, "", 20f, "#000000", true, 0, poiSearch, poiSearchList, enabled, markTag, iLevel);

                }
                poiList.put(tag, mapposition);

            }
        });
        return tag;
    }

    /**
     * Builds a route from "steps": one yellow polyline through every step's points, plus markers
     * for the start, the end, intermediate steps and optional waypoints. It returns "" when there
     * is no map view and otherwise the tag, by default "route_" plus the time in milliseconds.
     */
    private String drawRouteLine(final PluginRequest request) {
        String tag = "";
        if (mapView == null) {
            return tag;
        }
        tag = request.getString("tag", "route_" + System.currentTimeMillis());

        async(null, new AsyncBlock() {
            @Override
            public void run() {
                try {
                    JSONObject starting = request.getJSONObject("starting", new JSONObject());
                    JSONObject terminal = request.getJSONObject("terminal", new JSONObject());

                    int distance = request.getInt("distance", 0);
                    int duration = request.getInt("duration", 0);
                    int level = 0;
                    if (request.has("level")) {
                        level = request.getInt("level", 0);
                    }
                    ArrayList<LatLng> allpoints = new ArrayList<>();
                    ArrayList<MarkerOptions> routeMarkers = new ArrayList<>();
                    // Each waypoint becomes a centred marker using the "Icon_pass.png" asset,
                    // titled with its name.
                    if (request.has("wayPoints")) {
                        JSONArray wayPointArray = request.getJSONArray("wayPoints");
                        for (int i = 0; i < wayPointArray.length(); i++) {
                            JSONObject wayPoint = wayPointArray.getJSONObject(i);
                            String name = wayPoint.getString("name");
                            LatLng position = new LatLng(wayPoint.getDouble("latitude"), wayPoint.getDouble("longitude"));
                            routeMarkers.add(new MarkerOptions().title(name).icon(BitmapDescriptorFactory.fromAsset("Icon_pass.png")).
                                    zIndex(level).anchor(0.5f, 0.5f).position(position));
                        }
                    }
                    JSONArray route = request.getJSONArray("steps");
                    for (int i = 0; i < route.length(); i++) {
                        JSONObject step = route.getJSONObject(i);
                        String iconName = "Icon_line_node.png";
                        String actionName = "";
                        int direction = 0;
                        if (step.has("direction")) {
                            direction = step.getInt("direction");
                        }
                        // A step marker is rotated to 360 minus the step's direction: a direction
                        // of 90 gives 270.
                        int angle = 360 - direction;

                        JSONObject entrance = step.getJSONObject("entrance");
                        actionName = step.getString("instruction");
                        MarkerOptions stepMarker = new MarkerOptions().zIndex(10);
                        // The first step is marked at "starting", the last step (index length - 1)
                        // at "terminal", and the rest at their entrance. A route of one step gets
                        // only the start marker.
                        if (i < 1) {
                            stepMarker.position(new LatLng(starting.getDouble("latitude"), starting.getDouble("longitude")))
                                    .icon(BitmapDescriptorFactory.fromAsset("Icon_start.png"))
                                    .title(String.format(Locale.CHINA, "开始出发,全程%s,大约需要%.0f分钟", formatLength(distance + ""), duration / 60f));
                        } else if (i > route.length() - 2) {
                            stepMarker.position(new LatLng(terminal.getDouble("latitude"), terminal.getDouble("longitude")))
                                    .icon(BitmapDescriptorFactory.fromAsset("Icon_end.png"))
                                    .title("到达终点");
                        } else {
                            // stepType 0, 1 and 2 select the bus, subway and walk icons. Any other
                            // value keeps the node icon.
                            if (step.has("stepType")) {
                                switch (step.getInt("stepType")) {
                                    case 0:
                                        iconName = "Icon_bus_station.png";
                                        break;

                                    case 1:
                                        iconName = "Icon_subway_station.png";
                                        break;

                                    case 2:
                                        iconName = "Icon_walk_route.png";
                                        break;
                                }
                            }
                            stepMarker.title(actionName)
                                    .position(new LatLng(entrance.getDouble("latitude"), entrance.getDouble("longitude")))
                                    .rotateAngle(angle).icon(BitmapDescriptorFactory.fromAsset(iconName));
                        }
                        routeMarkers.add(stepMarker);
                        JSONArray stepPoints = step.getJSONArray("points");
                        for (int j = 0; j < stepPoints.length(); j++) {
                            JSONObject data = stepPoints.getJSONObject(j);
                            allpoints.add(new LatLng(data.getDouble("latitude"), data.getDouble("longitude")));
                        }
                    }
                    // Points of all steps are joined into one polyline of width 8 at zIndex 10,
                    // added before the markers. A JSONException anywhere earlier aborts before
                    // anything is drawn.
                    PolylineOptions polylineOption = new PolylineOptions();
                    polylineOption.color(Color.YELLOW).zIndex(10).width(8).setPoints(allpoints);
                    gaodeMap.addPolyline(polylineOption);
                    routePlan.addAll(gaodeMap.addMarkers(routeMarkers, false));
                } catch (JSONException e) {
                    Log.e(TAG, "绘制路线规划错误信息 run: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

        });


        return tag;
    }

    /**
     * "visible" shows the map and "gone" hides it, both reloading it and updating isMapVisible.
     * Any other value, including none, only sets the alpha to 0. The requested value is returned.
     */
    private String setMapVisible(final PluginRequest request) {
        final String visible = request.getString("visible", null);
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if ("visible".equals(visible)) {
                        isMapVisible = true;
                        mapView.setVisibility(View.VISIBLE);
                        gaodeMap.reloadMap();
                        if (guideimg != null) {
                            mapView.setVisibility(View.VISIBLE);
                        }
                    } else if ("gone".equals(visible)) {
                        isMapVisible = false;
                        mapView.setVisibility(View.GONE);
                        gaodeMap.reloadMap();
                    } else {
                        mapView.setAlpha(0);
                    }
                }
            });

        }
        return visible;
    }

    private void setLocationData(double latitude, double longitude, double bearing, double radius) {
        try {
            // A marker is created on the first call or after close has cleared bitmap. Later calls
            // only move it.
            if (marker == null || bitmap == null) {
                String drawable = "icon_currentposition.png".replaceAll("\\.[^\\.]*$", "");
                bitmap = getDrawableImage(context, drawable);
                // The marker is centred on the point at zIndex 2, not clickable, with title and
                // snippet "landian".
                MarkerOptions markerOptions = new MarkerOptions().position(
                        new LatLng(latitude, longitude)
                ).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.5f).zIndex(2).snippet("landian").title("landian");
                marker = gaodeMap.addMarker(markerOptions);
                marker.setClickable(false);
            } else {
                marker.setPosition(new LatLng(latitude, longitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Straight-line distance in metres between the two points, formatted by keepTwo. For example,
     * 1234.567 becomes "1234.57", and a distance that rounds to zero becomes "".
     */
    private String getDistance(PluginRequest request) {
        LatLng startPoint = new LatLng(request.getDouble("startLatitude", 0), request.getDouble("startLongitude", 0));
        LatLng endPoint = new LatLng(request.getDouble("endLatitude", 0), request.getDouble("endLongitude", 0));
        return keepTwo(AMapUtils.calculateLineDistance(startPoint, endPoint));
    }

    /**
     * Builds the polyline from "points" and returns, as latitude and longitude JSON, the point on
     * it nearest to the requested coordinate. A malformed point stops parsing, keeping those read
     * before it.
     */
    private String getNearestPointFromLine(String tag, PluginRequest request) {
        ArrayList<LatLng> points = new ArrayList<>();
        JSONArray pointsJSONarray = request.getJSONArray("points", new JSONArray());
        try {
            for (int i = 0; i < pointsJSONarray.length(); i++) {
                JSONObject jsonObject = pointsJSONarray.getJSONObject(i);
                points.add(i, new LatLng(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "获取折线外某点到这线上距离最近的点错误信息 getNearestPointFromLine: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // The pair's second item is the nearest point on the line, and only that point is
        // returned.
        Pair pos = SpatialRelationUtil.calShortestDistancePoint(points, new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)));

        return getJSONObject(
                new String[]{"latitude", "longitude"},
                new Object[]{((LatLng) pos.second).latitude, ((LatLng) pos.second).longitude}).toString();
    }

    /**
     * Maps a screen point to coordinates. x and y are truncated to ints, so 10.9 becomes 10.
     */
    private String coordinateForMapPoint(PluginRequest request) {
        Point point = new Point();
        point.x = (int) request.getDouble("x", 0);
        point.y = (int) request.getDouble("y", 0);
        LatLng latLng = gaodeMap.getProjection().fromScreenLocation(point);
        return getJSONObject(
                new String[]{"latitude", "longitude"},
                new Double[]{latLng.latitude, latLng.longitude}).toString();
    }

    /**
     * Maps a coordinate to the screen pixel the current projection places it at, returned as x and
     * y.
     */
    private String mapPointForCoordinate(PluginRequest request) {
        LatLng latLng = new LatLng(
                request.getDouble("latitude", 0),
                request.getDouble("longitude", 0));
        Point point = gaodeMap.getProjection().toScreenLocation(latLng);
        return getJSONObject(
                new String[]{"x", "y"},
                new Integer[]{point.x, point.y}
        ).toString();
    }

    /**
     * Converts a GPS coordinate into AMap's coordinate system inside sync, so the JSON result is
     * returned to the caller directly.
     */
    private String convertGPS2AMap(final PluginRequest request) {
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() {
                CoordinateConverter converter = new CoordinateConverter(context);
                LatLng result = converter.from(CoordinateConverter.CoordType.GPS)
                        .coord(new LatLng(
                                request.getDouble("latitude", 0),
                                request.getDouble("longitude", 0)
                        ))
                        .convert();

                return getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{result.latitude, result.longitude}
                ).toString();
            }
        });
    }

    /**
     * A blank or missing tag removes every button.
     */
    private void removeButton(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(tag.trim())) {
                        for (String key : buttons.keySet()) {
                            removemapView(buttons.get(key));
                        }
                        buttons.clear();
                    } else {
                        if (buttons.containsKey(tag)) {
                            removemapView(buttons.get(tag));
                            buttons.remove(tag);
                        }
                    }
                    // The extendData entry is removed under the request's tag, including "" when
                    // the tag was blank.
                    extendDataMap.remove(tag);
                }
            });
        }
    }

    /**
     * Removes the tagged polyline from the map, or every line in lineList when no tag is given.
     * The lineList entries stay in the table.
     */
    private void removeLine(final PluginRequest request) {
        if (mapView != null) {
            final String tag = request.getString("tag", null);
            async(new AsyncBlock() {
                @Override
                public void run() {
                    if (lineList != null && lineList.size() > 0) {
                        if (tag != null) {
                            Polyline polyline = lineList.get(tag);
                            if (polyline != null) {
                                polyline.remove();
                            }
                        } else {
                            for (String key : lineList.keySet()) {
                                lineList.get(key).remove();
                            }
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Removes one marker by tag, or every marker in markers when no tag is given, both from the
     * map and from the table.
     */
    private void removeMarker(final PluginRequest request) {
        final String jsonMarkerId = request.getString("tag", null);
        async(new AsyncBlock() {
            @Override
            public void run() {
                if (gaodeMap != null) {
                    if (jsonMarkerId != null) {
                        Marker marker = markers.get(jsonMarkerId);
                        if (marker != null) {
                            marker.remove();
                        }
                        markers.remove(jsonMarkerId);
                    } else {
                        // Looping over a copy of the keys allows entries to be removed from
                        // markers inside the loop without a ConcurrentModificationException.
                        for (String key : new ArrayList<>(markers.keySet())) {
                            markers.get(key).remove();
                            markers.remove(key);
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * Requires a tag but removes every POI marker from the map, whatever the tag, and empties both
     * POI lists.
     */
    private void removePoiSearch(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null || tag == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker poiSearchMarker : poiSearch) {
                    poiSearchMarker.remove();
                }
                poiSearch.clear();
                poiSearchList.clear();
            }
        });
    }


    /**
     * Requires a tag but removes every route marker in routePlan from the map and empties the
     * list.
     */
    private void removeRouteLine(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null || tag == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                for (Marker routePlanMarker : routePlan) {
                    routePlanMarker.remove();
                }
                routePlan.clear();
            }
        });
    }

    /**
     * Removes the tagged text marker from the map, or every text marker when no tag is given.
     * textMarkerMap keeps its entries.
     */
    private void removeText(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if (gaodeMap != null) {
                        if (tag != null) {
                            for (String key : textMarkerMap.keySet()) {
                                if (tag.equals(key)) {
                                    textMarkerMap.get(key).remove();
                                }
                            }
                        } else {
                            for (String key : textMarkerMap.keySet()) {
                                textMarkerMap.get(key).remove();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Works like removeButton for icon-and-text buttons: a blank tag removes them all, and the
     * tag's extendData entry is dropped.
     */
    private void removeTextImageButton(final PluginRequest request) {
        final String tag = request.getString("tag", "");
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(tag.trim())) {
                        for (String key : imgAndTvButtons.keySet()) {
                            removemapView(imgAndTvButtons.get(key));
                        }
                        imgAndTvButtons.clear();
                    } else {
                        if (imgAndTvButtons.containsKey(tag)) {
                            removemapView(imgAndTvButtons.get(tag));
                            imgAndTvButtons.remove(tag);
                        }
                    }
                    extendDataMap.remove(tag);
                }
            });
        }
    }

    /**
     * Removes the tagged trace from the map, or every trace when no tag is given. traceLineList
     * keeps its entries.
     */
    private void removeTrace(final PluginRequest request) {
        final String tag = request.getString("tag", null);
        if (mapView == null || request == null) {
            return;
        }
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                if (tag != null) {
                    for (String key : traceLineList.keySet()) {
                        if (tag.equals(key)) {
                            traceLineList.get(key).remove();
                        }
                    }
                } else {
                    for (String key : traceLineList.keySet()) {
                        traceLineList.get(key).remove();
                    }
                }
            }
        });
    }

    /**
     * Draws a trace polyline from a start point, an end point and a point list under a tag,
     * replacing a trace with that tag. The default tag is "trace_" plus the time in milliseconds,
     * and "" is returned when there is no map view.
     */
    private String drawTrace(final PluginRequest request) {
        String tag = "";
        if (mapView == null) {
            return tag;
        }
        tag = request.getString("tag", "trace_" + System.currentTimeMillis());
        final String traceTag = tag;
        int level = 0;
        if (request.has("level")) {
            level = request.getInt("level", 0);
        }
        // A trace already using this tag is taken out of the table and off the map on the calling
        // thread, before the block runs.
        if (traceLineList.containsKey(traceTag)) {
            traceLineList.remove(traceTag).remove();
        }
        JSONObject startPointJSONObject = request.getJSONObject("start_point", new JSONObject());
        JSONObject endPointJSONObject = request.getJSONObject("end_point", new JSONObject());
        JSONArray pointsJsonArray = request.getJSONArray("points", new JSONArray());
        ArrayList<LatLng> points = new ArrayList<>();
        try {
            // Points are ordered start, end, then the list: start A, end B and points [C, D] give
            // A, B, C, D. A missing key stops parsing, keeping the points read so far.
            points.add(new LatLng(startPointJSONObject.getDouble("latitude"), startPointJSONObject.getDouble("longitude")));
            points.add(new LatLng(endPointJSONObject.getDouble("latitude"), endPointJSONObject.getDouble("longitude")));
            int length = pointsJsonArray.length();
            for (int j = 0; j < length; j++) {
                JSONObject pointJSONObject = pointsJsonArray.getJSONObject(j);
                points.add(new LatLng(pointJSONObject.getDouble("latitude"), pointJSONObject.getDouble("longitude")));
            }

        } catch (JSONException e) {
            Log.e(TAG, "根据数据在地图画轨迹错误信息 drawTrace: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // The options are built on the calling thread with a fixed width of 12. Only addPolyline
        // runs in the block, and it is skipped when the map has been closed.
        final PolylineOptions polyLineOptions = new PolylineOptions();
        polyLineOptions.addAll(points).color(Color.parseColor(request.getString("color", "#000000"))).width(12).zIndex(level)
                .setDottedLine(request.getBoolean("isDot", false));

        async(null, new AsyncBlock() {
            private Polyline traceLine;

            @Override
            public void run() {
                if (gaodeMap != null) {
                    traceLine = gaodeMap.addPolyline(polyLineOptions);
                    traceLineList.put(traceTag, traceLine);
                }
            }
        });
        return tag;
    }

    /**
     * Replaces any earlier tile overlay with one whose tiles come from the "tile" URL template. It
     * returns "".
     */
    private String setMapTile(final PluginRequest request) {
        if (mtileOverlay != null) {
            mtileOverlay.remove();
        }

        if (request.getString("tile", "") != null || !"".equals(request.getString("tile", ""))) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    tileOverlayOptions = new TileOverlayOptions()
                            .tileProvider(new UrlTileProvider(256, 256) {
                                @Override
                                public URL getTileUrl(int x, int y, int z) {
                                    URL url = null;
                                    try {
                                        // The template is formatted with x, y and zoom in that
                                        // order, so "…/%d/%d/%d.png" for x 3, y 5, zoom 4 becomes
                                        // "…/3/5/4.png". A malformed URL is logged and the tile
                                        // URL is null.
                                        url = new URL(String.format(request.getString("tile", ""),
                                                x, y, z));
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                    return url;
                                }
                            });
                    // 256-pixel tiles are cached on disk and in memory, and zIndex -9999 keeps
                    // them below the other overlays.
                    tileOverlayOptions.diskCacheEnabled(true).diskCacheDir("/storage/emulated/0/amap/OMCcache").diskCacheSize(100000).memoryCacheEnabled(true).memCacheSize(100000);
                    tileOverlayOptions.zIndex(-9999);
                    mtileOverlay = gaodeMap.addTileOverlay(tileOverlayOptions);
                }
            });
        }
        return "";
    }

    /**
     * Request type 0, 1 and any other value select the SDK's normal, satellite and
     * night map types.
     */
    private void setType(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                int type = request.getInt("type", 0);
                switch (type) {
                    case 0:
                        gaodeMap.setMapType(AMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        gaodeMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                        break;
                    default:
                        gaodeMap.setMapType(AMap.MAP_TYPE_NIGHT);
                        break;
                }
            }
        });
    }

    /**
     * Returns the coordinates under the bottom-left and top-right corners of size as a two-item
     * JSON array. On an unrotated map these are the south-west and north-east corners. It returns
     * "[]" when there is no map.
     */
    private String getScreenBounds() {
        if (gaodeMap != null) {
            return sync(null, new SyncBlock<String>() {
                @Override
                public String run() {
                    Projection projection = gaodeMap.getProjection();
                    LatLng latLng1 = projection.fromScreenLocation(new Point(size.left, size.bottom));
                    LatLng latLng2 = projection.fromScreenLocation(new Point(size.right, size.top));

                    JSONObject object1 = getJSONObject(
                            new String[]{"latitude", "longitude"},
                            new Object[]{latLng1.latitude, latLng1.longitude}
                    );
                    JSONObject object2 = getJSONObject(
                            new String[]{"latitude", "longitude"},
                            new Object[]{latLng2.latitude, latLng2.longitude}
                    );

                    JSONArray array = new JSONArray();
                    array.put(object1);
                    array.put(object2);

                    return array.toString();
                }
            });
        }
        return "[]";
    }

    /**
     * Runs a batch: each value in the request's args names an operation ("opera"), an overlay type
     * and its data. "remove" calls the matching remover, any other operation the matching adder,
     * and unknown types are skipped. Each handler gets a PluginRequest built from "data".
     */
    private String draw(final PluginRequest request) {
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws JSONException {
                JSONObject args = request.getArgs();
                Iterator<String> iterator = args.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    // A missing opera, type or data throws JSONException out of run, and the
                    // remaining entries are not processed.
                    JSONObject arg = args.getJSONObject(key);
                    String opera = arg.getString("opera");
                    String type = arg.getString("type");
                    PluginRequest data = new PluginRequest((JSONObject) arg.get("data"));
                    if (("remove").equals(opera)) {
                        if ("marker".equals(type)) {
                            removeMarker(data);
                        } else if ("line".equals(type)) {
                            removeLine(data);
                        } else if ("route".equals(type)) {
                            removeRouteLine(data);
                        } else if ("trace".equals(type)) {
                            removeTrace(data);
                        } else if ("text".equals(type)) {
                            removeText(data);
                        } else if ("poi".equals(type)) {
                            removePoiSearch(data);
                        } else if ("button".equals(type)) {
                            removeButton(data);
                        }
                    } else {
                        if ("marker".equals(type)) {
                            addMarker(data);
                        } else if ("line".equals(type)) {
                            drawLine(data);
                        } else if ("route".equals(type)) {
                            drawRouteLine(data);
                        } else if ("trace".equals(type)) {
                            drawTrace(data);
                        } else if ("text".equals(type)) {
                            addText(data);
                        } else if ("poi".equals(type)) {
                            drawPoiSearch(data);
                        } else if ("button".equals(type)) {
                            addButton(data);
                        }
                    }
                }

                return "";
            }
        });
    }

    /**
     * Returns false for a null context or when there is no active network. Otherwise it reports
     * whether that network is available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    protected int getScreenWidth() {
        return super.getScreenWidth();
    }

    @Override
    protected int getScreenHeight() {
        return super.getScreenHeight();
    }

    @Override
    protected int getStatusBarHeight() {
        return super.getStatusBarHeight();
    }

    /**
     * Removes a view from the window's decor view. A null view or one without a parent is left
     * alone.
     */
    private void removeView(View view) {
        if (view != null && view.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) context.getWindow().getDecorView();
            viewGroup.removeView(view);
        }
    }

    private void removemapView(View view) {
        if (view != null && view.getParent() != null) {
            mapView.removeView(view);
        }
    }

    /**
     * Adds a view to the window's decor view with the given size and position, but only when it
     * has no parent yet, so a view is never inserted twice.
     */
    private void insertView(View view, int width, int height, int x, int y) {
        if (view != null && view.getParent() == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(layoutParams);
            view.setX(x);
            view.setY(y);

            ViewGroup viewGroup = (ViewGroup) context.getWindow().getDecorView();
            viewGroup.addView(view);
        }
    }

    /**
     * Same as insertView, but the view goes into mapView at child index 2. Buttons use this and
     * the legend uses index 1.
     */
    private void insertmapView(View view, int width, int height, int x, int y) {
        if (view != null && view.getParent() == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(layoutParams);
            view.setX(x);
            view.setY(y);
            mapView.addView(view, 2);
        }
    }

    /**
     * Moves and resizes the map view and records the frame in size. With a 72-pixel bar, y 100,
     * width 1080 and height 800 give size (0, 172, 1080, 972). Each value that is absent defaults
     * to the one in size.
     */
    private void resize(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    int statusBarHeight = getStatusBarHeight();
                    int x = request.getInt("x", size.left);
                    int y = statusBarHeight + request.getInt("y", size.top - statusBarHeight);
                    int width = request.getInt("width", size.width());
                    int height = request.getInt("height", size.height());
                    size.set(x, y, x + width, y + height);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                    mapView.setLayoutParams(layoutParams);
                    mapView.setX(x);
                    mapView.setY(y);
                }
            });
        }
    }

    /**
     * Resizes and repositions the compass image. Width and height default to the screen size, and
     * the margins default to the raw dimension values without the px2dip step used in
     * initGuideImg.
     */
    private void resetCompass(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    int x = request.getInt("x", context.getResources().getDimensionPixelSize(R.dimen.guide_margin_left));
                    int y = request.getInt("y", context.getResources().getDimensionPixelSize(R.dimen.guide_margin_top));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                    layoutParams.setMargins(x, y, 0, 0);
                    guideimg.setLayoutParams(layoutParams);
                }
            });
        }
    }

    private void resetScale(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    // The buttons keep their left margin of MapviewWidth - 132. Each vertical
                    // offset from the request, MapviewHeight by default, becomes the top margin.
                    int width = request.getInt("width", 96);
                    int height = request.getInt("height", 96);
                    int enlargeX = MapviewWidth - 132;
                    int enlargeY = request.getInt("enlargeY", MapviewHeight);
                    int shrinkX = MapviewWidth - 132;
                    int shrinkY = request.getInt("shrinkY", MapviewHeight);

                    FrameLayout.LayoutParams putParams = new FrameLayout.LayoutParams(width, height);
                    putParams.setMargins(enlargeX, enlargeY, 30, 136);
                    putbut.setLayoutParams(putParams);

                    FrameLayout.LayoutParams shrinkParams = new FrameLayout.LayoutParams(width, height);
                    shrinkParams.setMargins(shrinkX, shrinkY, 30, 30);
                    shrinkbut.setLayoutParams(shrinkParams);
                }
            });
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: with density 3, 16 dp gives
     * 48.5, which becomes 48.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * With density 3, 100 pixels gives 33.33 + 0.5, which becomes 33.
     */
    public int px2dip(float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * The same rounding as dip2px, using scaledDensity so that the user's font scale is included.
     */
    public int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * With scaledDensity 3, 36 pixels gives 12.5, which becomes 12.
     */
    public int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * A null or empty string gives yellow. Any other value goes to Color.parseColor, which throws
     * IllegalArgumentException for an unknown format.
     */
    private int getColor(String color) {
        if (color == null || color.length() <= 0) {
            return Color.YELLOW;
        }
        return Color.parseColor(color);
    }

    /**
     * Formats to two decimals. A value that rounds to "0.00" returns "" instead.
     */
    private String keepTwo(float value) {
        DecimalFormat df = new DecimalFormat("0.00");
        String num = df.format(value);
        if (num.equals("0.00")) {
            num = "";
        }
        return num;
    }

    /**
     * Scales metres with strict thresholds: 1000 stays "1000.00m", while 2500 becomes "2.50Km".
     * The same pattern continues up to "Tm" above 1e12.
     */
    private String formatLength(String sLength) {
        DecimalFormat df = new DecimalFormat("0.00");

        String unit = "m";
        double length = Double.valueOf(sLength);
        if (length > 1e12) {
            length /= 1e12;
            unit = "Tm";

        } else if (length > 1e9) {
            unit = "Gm";
            length /= 1e9;
        } else if (length > 1e6) {
            unit = "Mm";
            length /= 1e6;
        } else if (length > 1e3) {
            unit = "Km";
            length /= 1000.0;
        }

        return df.format(length) + unit;
    }

    /**
     * Parses an int and scales by powers of 1024 with strict thresholds: 1024 gives "1024.00B" and
     * 1536 gives "1.50KB". Input that does not fit an int throws NumberFormatException.
     */
    private String formatSize(String sLength) {
        int length = Integer.valueOf(sLength);
        String rs = length + ".00B";
        if (length > Math.pow(2, 30)) {
            rs = String.format(Locale.CHINA, "%.2fGB", length / Math.pow(2, 30));
        } else if (length > Math.pow(2, 20)) {
            rs = String.format(Locale.CHINA, "%.2fMB", length / Math.pow(2, 20));
        } else if (length > Math.pow(2, 10)) {
            rs = String.format(Locale.CHINA, "%.2fKB", length / Math.pow(2, 10));
        }
        return rs;
    }

    /**
     * "enable" defaults to true.
     */
    private void setBuildingsEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                gaodeMap.showBuildings(request.getBoolean("enable", true));
            }
        });
    }

    /**
     * "enable" defaults to true.
     */
    private void setTrafficEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                gaodeMap.setTrafficEnabled(request.getBoolean("enable", true));
            }
        });
    }

    /**
     * Shows or hides both zoom buttons together, "isShow" defaulting to true. Nothing happens
     * before initGuideImg has created them.
     */
    private void showZoomControls(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    if (shrinkbut != null && putbut != null) {
                        if (request.getBoolean("isShow", true)) {
                            shrinkbut.setVisibility(View.VISIBLE);
                            putbut.setVisibility(View.VISIBLE);
                        } else {
                            shrinkbut.setVisibility(View.GONE);
                            putbut.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * "isShow" defaults to true.
     */
    private void showScaleControl(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    uiSettings.setScaleControlsEnabled(request.getBoolean("isShow", true));
                }
            });
        }
    }

    public void Mylog(String TAG, String msg) {
    }

    /**
     * Creates the offline map manager, whose download listener reports progress as
     * offlineDownloading and successful removals as deleteCompleted. It then sorts the single-city
     * provinces into the three list fields.
     */
    private void initOfflineMap() {
        amapManager = new OfflineMapManager(context, new OfflineMapManager.OfflineMapDownloadListener() {
            private String code;
            private String downSize;
            private String totalSize;
            private boolean isStart = true;

            @Override
            public void onDownload(int status, int completeCode, String downName) {
                int downloadingState = 0;
                // The callback's name is used to look up the city, whose code and size go into the
                // report.
                OfflineMapCity itemByCityName = amapManager.getItemByCityName(downName);

                // Translate the SDK download status into the state code reported to the page
                switch (status) {
                    case OfflineMapStatus.LOADING:
                        // A LOADING callback with completeCode 0 while isStart is set reports 1
                        // once, and later ones report 2. SUCCESS reports 6 and sets isStart again
                        // for the next download.
                        if (isStart && completeCode == 0) {
                            isStart = false;
                            downloadingState = 1;
                        } else {
                            downloadingState = 2;
                        }
                        break;
                    case OfflineMapStatus.SUCCESS:
                        downloadingState = 6;
                        isStart = true;
                        break;
                    case OfflineMapStatus.STOP:
                        downloadingState = 4;
                        break;
                    case OfflineMapStatus.ERROR:
                    case OfflineMapStatus.START_DOWNLOAD_FAILD:
                        downloadingState = 7;
                        break;
                    default:
                        break;
                }
                code = itemByCityName.getCode();
                // The size is divided by 100 before multiplying by the percentage: a size of
                // 1,050,000 at 40 gives 420000, formatted "410.16KB". The progress 40 becomes
                // "0.40".
                downSize = formatSize(itemByCityName.getSize() / 100 * itemByCityName.getcompleteCode() + "");
                totalSize = formatSize(String.valueOf(itemByCityName.getSize()));
                float result = completeCode;
                DecimalFormat df = new DecimalFormat("0.00");
                String num = df.format(result / 100);
                try {
                    JSONObject jb = new JSONObject();
                    jb.put("name", downName);
                    jb.put("adcode", code);
                    jb.put("downSize", downSize);
                    jb.put("totalSize", totalSize);
                    jb.put("status", downloadingState);
                    jb.put("progress", num);
                    onResult("offlineDownloading", jb.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "初始化离线地图错误信息 onDownload: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onCheckUpdate(boolean b, String s) {
            }

            @Override
            public void onRemove(boolean b, String s, String s1) {
                if (b) {
                    onResult("deleteCompleted", "");
                }
            }
        });
        ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();
        for (int i = 0; i < provinceList.size(); i++) {
            OfflineMapProvince offlineMapProvince = provinceList.get(i);
            // Only provinces with exactly one city are sorted. Names containing the first or
            // second listed text go to gangaoList, one containing the third goes to gaiyaotuList,
            // and the rest go to zhixiashiList.
            if (offlineMapProvince.getCityList().size() == 1) {
                String provinceName = offlineMapProvince.getProvinceName();
                if (provinceName.contains("香港")) {
                    gangaoList.addAll(offlineMapProvince.getCityList());
                } else if (provinceName.contains("澳门")) {
                    gangaoList.addAll(offlineMapProvince.getCityList());
                } else if (provinceName.contains("全国概要图")) {
                    gaiyaotuList.addAll(offlineMapProvince.getCityList());
                } else {
                    zhixiashiList.addAll(offlineMapProvince.getCityList());
                }
            }
        }
    }

    /**
     * Lists only the provinces whose name contains the given text, each with name, adcode, size
     * and status. It returns null when there is no manager.
     */
    private String getMapListByNationWide() {
        if (amapManager != null) {
            JSONArray array = new JSONArray();

            ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();
            JSONObject obj = new JSONObject();
            for (int i = 0; i < provinceList.size(); i++) {
                try {
                    int status = 0;

                    // This status mapping recurs in the list methods below: CHECKUPDATES 0,
                    // START_DOWNLOAD_FAILD 1, SUCCESS 2, NEW_VERSION 3. Any other state also
                    // reports 0.
                    if (provinceList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                        status = 0;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                        status = 1;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                        status = 2;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                        status = 3;
                    }
                    if (provinceList.get(i).getProvinceName().contains("全国概要图")) {
                        obj.put("name", provinceList.get(i).getProvinceName());
                        obj.put("adcode", provinceList.get(i).getProvinceCode());
                        obj.put("size", String.valueOf(provinceList.get(i).getSize()));
                        obj.put("status", status);
                        array.put(obj);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "获取全国概要图，返回全国概要地图离线数据字符串错误信息 getMapListByNationWide: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // A fresh object is created for each province, so a matching province never shares
                // an object with the next one.
                obj = new JSONObject();
            }

            return array.toString();

        }
        return null;
    }

    /**
     * Lists the cities in zhixiashiList with name, adcode, size and status. It returns null when
     * there is no manager.
     */
    public String getMapListMunicipalities() {
        if (amapManager != null) {
            JSONArray array = new JSONArray();

            for (int i = 0; i < zhixiashiList.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    int status = 0;

                    if (zhixiashiList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                        status = 0;
                    } else if (zhixiashiList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                        status = 1;
                    } else if (zhixiashiList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                        status = 2;
                    } else if (zhixiashiList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                        status = 3;
                    }
                    obj.put("name", zhixiashiList.get(i).getCity());
                    obj.put("adcode", zhixiashiList.get(i).getCode());
                    obj.put("size", String.valueOf(zhixiashiList.get(i).getSize()));
                    obj.put("status", status);
                } catch (JSONException e) {
                    Log.e(TAG, "获取直辖市离线地图数据，返回所有直辖市地图离线数据数组字符串错误信息 getMapListMunicipalities: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The object is appended even after a JSONException, so a failed entry still takes
                // a place in the array.
                array.put(obj);
            }

            return array.toString();

        }
        return null;
    }

    /**
     * Lists each province with its own status and a "cities" array from citiesToJson. It returns
     * null when there is no manager.
     */
    public String getMapListProvinces() {
        if (amapManager != null) {
            JSONArray array = new JSONArray();

            ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();
            for (int i = 0; i < provinceList.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    int status = 0;

                    if (provinceList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                        status = 0;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                        status = 1;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                        status = 2;
                    } else if (provinceList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                        status = 3;
                    }
                    obj.put("name", provinceList.get(i).getProvinceName());
                    obj.put("adcode", provinceList.get(i).getProvinceCode());
                    obj.put("size", String.valueOf(provinceList.get(i).getSize()));
                    obj.put("status", status);
                    obj.put("cities", citiesToJson(provinceList.get(i).getCityList()));
                } catch (JSONException e) {
                    Log.e(TAG, "获取省份地图(包含城市)，返回所有省份及城市地图离线数据数组字符串错误信息 getMapListProvinces: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                array.put(obj);
            }

            return array.toString();

        }
        return null;
    }

    /**
     * Lists every offline city known to the manager with name, adcode, size and status. It returns
     * null when there is no manager.
     */
    public String getMapListCities() {
        if (amapManager != null) {
            JSONArray array = new JSONArray();

            ArrayList<OfflineMapCity> cityList = amapManager.getOfflineMapCityList();
            for (int i = 0; i < cityList.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    int status = 0;

                    if (cityList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                        status = 0;
                    } else if (cityList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                        status = 1;
                    } else if (cityList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                        status = 2;
                    } else if (cityList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                        status = 3;
                    }
                    obj.put("name", cityList.get(i).getCity());
                    obj.put("adcode", cityList.get(i).getCode());
                    obj.put("size", String.valueOf(cityList.get(i).getSize()));
                    obj.put("status", status);
                } catch (JSONException e) {
                    Log.e(TAG, "获取所有城市离线地图数据，返回所有城市地图离线数据数组字符串错误信息 getMapListCities: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                array.put(obj);
            }

            return array.toString();

        }
        return null;
    }

    /**
     * Converts cities to JSON with the shared status mapping. Unlike the list methods, an entry is
     * appended only when all its fields were written.
     */
    public JSONArray citiesToJson(ArrayList<OfflineMapCity> cityList) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < cityList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                int status = 0;

                if (cityList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                    status = 0;
                } else if (cityList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                    status = 1;
                } else if (cityList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                    status = 2;
                } else if (cityList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                    status = 3;
                }

                obj.put("name", cityList.get(i).getCity());
                obj.put("adcode", cityList.get(i).getCode());
                obj.put("size", String.valueOf(cityList.get(i).getSize()));
                obj.put("status", status);
                array.put(obj);
            } catch (JSONException e) {
                Log.e(TAG, "返回该省内市的信息错误信息错误信息 citiesToJson: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return array;
    }

    /**
     * Lists cities being downloaded. downloadedSize is the size divided by 100 and multiplied by
     * the percentage, as in the download listener.
     */
    public String getOfflineDownloading() {

        if (amapManager != null) {
            ArrayList<OfflineMapCity> downloadingCityList = amapManager.getDownloadingCityList();
            JSONArray array = new JSONArray();

            for (int i = 0; i < downloadingCityList.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    int status = 0;

                    if (downloadingCityList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                        status = 0;
                    } else if (downloadingCityList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                        status = 1;
                    } else if (downloadingCityList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                        status = 2;
                    } else if (downloadingCityList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                        status = 3;
                    }

                    obj.put("name", downloadingCityList.get(i).getCity());
                    obj.put("adcode", downloadingCityList.get(i).getCode());
                    obj.put("status", status);
                    obj.put("size", String.valueOf(downloadingCityList.get(i).getSize()));
                    obj.put("downloadedSize", downloadingCityList.get(i).getSize() / 100 * downloadingCityList.get(i).getcompleteCode());
                } catch (JSONException e) {
                    Log.e(TAG, "获取下载中的地图（不包括省份）错误信息 getOfflineDownloading: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                array.put(obj);
            }

            return array.toString();

        }
        return null;
    }

    /**
     * Groups downloaded cities under their provinces by matching city codes, and lists only
     * provinces with at least one match. The scan compares every city of every province with every
     * downloaded city.
     */
    public String getOfflineDownloadComplete() {
        if (amapManager != null) {
            ArrayList<OfflineMapProvince> provinceList = amapManager.getOfflineMapProvinceList();
            ArrayList<OfflineMapCity> downloadOfflineMapCityList = amapManager.getDownloadOfflineMapCityList();

            JSONArray array = new JSONArray();

            ArrayList<OfflineMapCity> cityItem = new ArrayList<>();

            for (int i = 0; i < provinceList.size(); i++) {

                ArrayList<OfflineMapCity> pcity = provinceList.get(i).getCityList();
                JSONObject obj = new JSONObject();

                for (int j = 0; j < pcity.size(); j++) {
                    for (int k = 0; k < downloadOfflineMapCityList.size(); k++) {
                        if (TextUtils.equals(pcity.get(j).getCode(), downloadOfflineMapCityList.get(k).getCode())) {
                            cityItem.add(downloadOfflineMapCityList.get(k));
                        }
                    }
                }

                int status = 0;

                if (provinceList.get(i).getState() == OfflineMapStatus.CHECKUPDATES) {
                    status = 0;
                } else if (provinceList.get(i).getState() == OfflineMapStatus.START_DOWNLOAD_FAILD) {
                    status = 1;
                } else if (provinceList.get(i).getState() == OfflineMapStatus.SUCCESS) {
                    status = 2;
                } else if (provinceList.get(i).getState() == OfflineMapStatus.NEW_VERSION) {
                    status = 3;
                }

                if (cityItem.size() != 0) {
                    try {
                        obj.put("name", provinceList.get(i).getProvinceName());
                        obj.put("adcode", provinceList.get(i).getProvinceCode());
                        obj.put("size", String.valueOf(provinceList.get(i).getSize()));
                        obj.put("status", status);
                        obj.put("cities", citiesToJson(cityItem));
                        array.put(obj);
                    } catch (JSONException e) {
                        Log.e(TAG, "获取已下载完成的地图（包括省份）错误信息 getOfflineDownloadComplete: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // cityItem is emptied after each province that was added. It stays empty
                    // otherwise, so each province starts with no cities.
                    cityItem.clear();
                }
            }


            return array.toString();
        }
        return null;
    }

    /**
     * Starts downloading the city with the given code. A missing "cityID" is passed on as "".
     */
    private void startDownload(final PluginRequest request) {
        if (amapManager != null) {
            async(new PluginBase.AsyncBlock() {
                @Override
                public void run() throws com.amap.api.maps.AMapException {
                    String cityID = request.getString("cityID", "");
                    amapManager.downloadByCityCode(cityID);
                }
            }, null);
        }
    }

    /**
     * pause takes no city, so it pauses the manager when cityID matches a city in the downloading
     * list.
     */
    private void pauseDownload(final PluginRequest request) {
        if (amapManager != null) {
            async(new PluginBase.AsyncBlock() {
                @Override
                public void run() {

                    String cityID = request.getString("cityID", "");
                    ArrayList<OfflineMapCity> downloadingCityList = amapManager.getDownloadingCityList();
                    for (int i = 0; i < downloadingCityList.size(); i++) {
                        if (cityID.equals(downloadingCityList.get(i).getCode())) {
                            amapManager.pause();
                        }
                    }

                }
            }, null);
        }
    }

    public void cancelDownload() {
        amapManager.stop();
    }

    /**
     * Removes, by city name, each downloaded city whose code equals cityID, then also calls remove
     * with cityID itself.
     */
    public void deleteOfflineItem(PluginRequest request) {

        if (amapManager != null) {
            String cityID = request.getString("cityID", "");
            ArrayList<OfflineMapCity> downloadOfflineMapCityList = amapManager.getDownloadOfflineMapCityList();
            for (int i = 0; i < downloadOfflineMapCityList.size(); i++) {
                if (downloadOfflineMapCityList.get(i).getCode().equals(cityID)) {
                    amapManager.remove(downloadOfflineMapCityList.get(i).getCity());
                }
            }
            amapManager.remove(cityID);
        }
    }

    /**
     * Removes every downloaded province by name, then every downloaded city by name.
     */
    public void clearOfflineItem() {
        if (amapManager != null) {
            ArrayList<OfflineMapProvince> downloadOfflineMapProvinceList = amapManager.getDownloadOfflineMapProvinceList();
            ArrayList<OfflineMapCity> downloadOfflineMapCityList = amapManager.getDownloadOfflineMapCityList();
            for (int i = 0; i < downloadOfflineMapProvinceList.size(); i++) {
                amapManager.remove(downloadOfflineMapProvinceList.get(i).getProvinceName());
            }
            for (int i = 0; i < downloadOfflineMapCityList.size(); i++) {
                amapManager.remove(downloadOfflineMapCityList.get(i).getCity());
            }

        }
    }

    /**
     * Returns true when cityID matches the code of a city in the manager's downloaded list. It
     * returns false otherwise, including when there is no manager.
     */
    public boolean isDownloading(PluginRequest request) {
        if (amapManager != null) {
            String cityID = request.getString("cityID", "");
            ArrayList<OfflineMapCity> downloadOfflineMapCityList = amapManager.getDownloadOfflineMapCityList();
            for (int i = 0; i < downloadOfflineMapCityList.size(); i++) {
                if (downloadOfflineMapCityList.get(i).getCode().equals(cityID)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }


    /**
     * Wires the map's SDK listeners to page events: clicks, long clicks, touches, polyline and
     * marker clicks, marker drags, location changes and load completion. It ends by adding the
     * camera listener.
     */
    private void setListener() {
        gaodeMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                onResult("clicked", getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}
                ).toString());
            }
        });

        gaodeMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Only ACTION_MOVE changes isSlide: one pointer means a drag, and two or more mean
                // a pinch, which clears it.
                int action = motionEvent.getAction();
                final int pointerCount = motionEvent.getPointerCount();
                switch (action) {

                    case MotionEvent.ACTION_MOVE:
                        if (pointerCount == 1) {
                            isSlide = true;
                        } else {
                            isSlide = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Only lines drawn with drawLine are found in lineList, so clicks on traces or route lines
        // report a null tag and no extendData.
        gaodeMap.setOnPolylineClickListener(new AMap.OnPolylineClickListener() {


            private JSONObject polylineExtendData;

            @Override
            public void onPolylineClick(Polyline p) {
                String polyTag = null;
                polylineExtendData = null;
                for (String k : lineList.keySet()) {
                    if (p.getId().equals(lineList.get(k).getId())) {
                        polyTag = k;
                        polylineExtendData = (JSONObject) extendDataMap.get(polyTag);
                    }
                }
                onResult("polyLineClicked", getJSONObject(
                        new String[]{"color", "width", "isDot", "points", "tag", "extendData"},
                        new Object[]{p.getColor(), p.getWidth(), p.isDottedLine(), listToJson(p.getPoints()), polyTag, polylineExtendData}).toString());
            }
        });

        // Drag start, drag and drag end report markerDragged, markerDragging and markerDragEnd,
        // each with the title and current position.
        gaodeMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
                onResult("markerDragging", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude}
                ).toString());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onResult("markerDragEnd", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude}
                ).toString());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                onResult("markerDragged", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude}
                ).toString());
            }
        });

        gaodeMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            private JSONObject markerExtendData;

            @Override
            public boolean onMarkerClick(Marker marker) {
                Mylog("TAG", "zIndex=======================" + marker.getZIndex());
                // The clicked marker's zIndex is set to 1 before the tag and extendData are looked
                // up by its snippet.
                marker.setZIndex(1);
                String markTag = null;
                for (String key : extendDataMap.keySet()) {
                    if (TextUtils.equals(marker.getSnippet(), key)) {
                        markerExtendData = (JSONObject) extendDataMap.get(key);
                        markTag = key;
                    }
                }
                LatLng latLng = marker.getPosition();
                double latitude = latLng.latitude;
                double longitude = latLng.longitude;

                onResult("markerClicked", getJSONObject(
                        new String[]{"latitude", "longitude", "title", "tag", "extendData"},
                        new Object[]{latitude, longitude, marker.getTitle(), markTag, markerExtendData}
                ).toString());
                float zIndex = marker.getZIndex();
                Mylog("TAG", "zIndex--------------" + zIndex);
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        gaodeMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                onResult("longClicked", getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Object[]{latLng.latitude, latLng.longitude}
                ).toString());
            }
        });
        // Location updates from the map's own location layer update the same current coordinates
        // and send the same didUpdateUserLocation event as the location client.
        gaodeMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location != null) {
                    currentlatitude = location.getLatitude();
                    currentlongitude = location.getLongitude();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("latitude", location.getLatitude());
                        jsonObject.put("longitude", location.getLongitude());
                        jsonObject.put("altitude", location.getAltitude());
                        onResult("didUpdateUserLocation", jsonObject.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "用户位置或者设备方向更新后，会调用此函数错误信息 onMyLocationChange: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                } else {
                    Mylog("TAG", "isManual-----------------------------------");
                }
            }
        });
        gaodeMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                onResult("loaded", "");
            }
        });

        cameraChange();
    }

    /**
     * Each camera change reports targetChangeStart after a drag or scaleChangeStart otherwise, and
     * turns the compass. When the change finishes, targetChangeEnd or scaleChangeEnd follows, and
     * isSlide is cleared after a drag.
     */
    public void cameraChange() {
        gaodeMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLng target = cameraPosition.target;
                double latitude = target.latitude;
                double longitude = target.longitude;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    // Altitude is included only when the map has a location fix. Latitude,
                    // longitude and zoom are always sent.
                    if (gaodeMap.getMyLocation() != null)
                        jsonObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    jsonObject.put("zoom", cameraPosition.zoom);
                    if (isSlide) {
                        Mylog("TAG", "targetChangeStart");
                        onResult("targetChangeStart", jsonObject.toString());
                    } else {
                        Mylog("TAG", "scaleChangeStart");
                        onResult("scaleChangeStart", jsonObject.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChange: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The compass is updated on every camera change, so its angle follows the bearing
                // while the map turns.
                startIvCompass(cameraPosition.bearing);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LatLng target = cameraPosition.target;
                double latitude = target.latitude;
                double longitude = target.longitude;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    if (gaodeMap.getMyLocation() != null)
                        jsonObject.put("altitude", gaodeMap.getMyLocation().getAltitude());
                    jsonObject.put("zoom", cameraPosition.zoom);
                    if (isSlide) {
                        Mylog("TAG", "targetChangeEnd");
                        onResult("targetChangeEnd", jsonObject.toString());
                        isSlide = false;
                    } else {
                        Mylog("TAG", "scaleChangeEnd");
                        onResult("scaleChangeEnd", jsonObject.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "地图缩放移动监听器解析数据失败onCameraChangeFinish: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows a two-button dialog as wide as the display, titled from "title". The left button
     * reports index 0 and the right button index 1, each with its current text, and both close the
     * dialog.
     */
    private void showBox(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = request.getString("title", "");
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_prompt);
                dialog.show();
                final Button button_a = dialog.findViewById(R.id.but_a);
                final Button button_b = dialog.findViewById(R.id.but_b);
                TextView textView = dialog.findViewById(R.id.tv_title);
                textView.setText(title);
                // Without leftText or rightText, the buttons keep the text from the layout.
                if (request.has("leftText")) {
                    button_a.setText(request.getString("leftText", "否"));
                }
                if (request.has("rightText")) {
                    button_b.setText(request.getString("rightText", "是"));
                }
                button_a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(
                                new String[]{"title", "index"},
                                new Object[]{button_a.getText().toString(), 0}
                        ).toString());
                        dialog.dismiss();
                    }
                });
                button_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("alertViewClicked", getJSONObject(
                                new String[]{"title", "index"},
                                new Object[]{button_b.getText().toString(), 1}
                        ).toString());
                        dialog.dismiss();
                    }
                });
                Display defaultDisplay = context.getWindowManager().getDefaultDisplay();

                android.view.WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.width = defaultDisplay.getWidth();
                dialog.getWindow().setAttributes(attributes);

            }
        });
    }

    /**
     * Shows a dialog with two checkboxes and cancel and confirm buttons. Cancel reports index 0
     * and confirm index 1, along with "upload", "share" or null for what is checked.
     */
    private void showAlertView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context, R.style.DialogTheme);
                dialog.setContentView(R.layout.dialog_synchronize);
                final CheckBox cb_upload = dialog.findViewById(R.id.cb_upload);
                final CheckBox cb_share = dialog.findViewById(R.id.cb_share);
                final Button button_cancel = dialog.findViewById(R.id.but_cancel);
                Button button_determine = dialog.findViewById(R.id.but_determine);
                // Checking one box unchecks the other, so at most one of them is checked when a
                // button is pressed.
                cb_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            cb_share.setChecked(false);
                        }
                    }
                });
                cb_share.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            cb_upload.setChecked(false);
                        }
                    }
                });
                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String selected = null;
                        if (cb_upload.isChecked()) {
                            selected = "upload";
                        }
                        if (cb_share.isChecked()) {
                            selected = "share";
                        }
                        onResult("alertViewClicked", getJSONObject(
                                new String[]{"index", "selected"},
                                new Object[]{0, selected}
                        ).toString());
                        dialog.dismiss();
                    }
                });
                button_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String selected = null;
                        if (cb_upload.isChecked()) {
                            selected = "upload";
                        }
                        if (cb_share.isChecked()) {
                            selected = "share";
                        }

                        onResult("alertViewClicked", getJSONObject(
                                new String[]{"index", "selected"},
                                new Object[]{1, selected}
                        ).toString());
                        dialog.dismiss();
                    }
                });
                dialog.show();
                Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
                android.view.WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.width = defaultDisplay.getWidth();
                dialog.getWindow().setAttributes(attributes);

            }
        });
    }

    /**
     * Builds the loading dialog on the first call only. Later calls show the same dialog, so the
     * title from the first call stays, and an empty title hides the text.
     */
    private void showBusyDialog(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bardialog == null) {
                    bardialog = new Dialog(context, R.style.progress_dialog);
                    bardialog.setContentView(R.layout.dialog_load);
                    TextView textView = bardialog.findViewById(R.id.tv_loadingmsg);
                    String title = request.getString("title", "");
                    textView.setText(title);
                    if (TextUtils.isEmpty(title)) {
                        textView.setVisibility(View.GONE);
                    }
                    bardialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    bardialog.setCanceledOnTouchOutside(false);
                    bardialog.show();
                } else {
                    bardialog.show();
                }

            }
        });
    }

    /**
     * Shows "title" as a short, centred toast, reusing mToast when it exists.
     */
    private void showInfo(final PluginRequest request) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(context, request.getString("title", ""), Toast.LENGTH_SHORT);

                } else {
                    mToast.setText(request.getString("title", ""));
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
    }


    /**
     * Dismisses the loading dialog on the UI thread. Nothing happens when it was never shown.
     */
    private void hideBusyDialog() {
        if (bardialog != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bardialog.dismiss();
                }
            });
        }
    }


    /**
     * showLegend must have run first, because legendLayout is created there. The legend slides
     * left by its width; the Y animation keeps its position.
     */
    private void hideLegend() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator translateX = ObjectAnimator.ofFloat(legendLayout, "translationX", xLegend, -widthLegend);
                ObjectAnimator translateY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(200);
                animatorSet.playTogether(translateX, translateY);
                animatorSet.start();

            }
        });
    }


    /**
     * Size and position persist in fields, so values missing from the request keep those of the
     * last call. Each call builds a new legend in place of the last, which slides in from its own
     * width to the left.
     */
    private void showLegend(final PluginRequest request) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (request.has("width")) {
                    widthLegend = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (request.has("height")) {
                    heightLegend = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if (request.has("x")) {
                    xLegend = request.getInt("x", -2);
                }
                if (request.has("y")) {
                    yLegend = request.getInt("y", -2);
                }

                // Each call inflates a new legend layout and drops the previous legendLayout from
                // mapView before adding the new one at child index 1.
                View view = View.inflate(context, R.layout.animator_xml, null);
                mapView.removeView(legendLayout);
                legendLayout = new LinearLayout(context);
                legendLayout.setOrientation(LinearLayout.VERTICAL);
                legendLayout.addView(view);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthLegend, heightLegend);
                legendLayout.setX(xLegend);
                legendLayout.setY(yLegend);
                legendLayout.setLayoutParams(layoutParams);
                mapView.addView(legendLayout, 1);
                ObjectAnimator translateX = ObjectAnimator.ofFloat(legendLayout, "translationX", -widthLegend, xLegend);
                ObjectAnimator translateY = ObjectAnimator.ofFloat(legendLayout, "translationY", yLegend, yLegend);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(200);
                animatorSet.playTogether(translateX, translateY);
                animatorSet.start();
            }
        });
    }

    /**
     * Shows a bottom wheel picker of items from "data", each needing id, name, lat and lon. The
     * chosen item is sent as JSON to the response's onSuccess.
     */
    private void showPicker(final PluginRequest request, final PluginResponse response) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<CardBean> cardItem = new ArrayList<>();
                // A malformed item stops parsing, and the picker shows the items read before it.
                try {
                    JSONArray data = request.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String lat = jsonObject.getString("lat");
                        String lon = jsonObject.getString("lon");
                        cardItem.add(new CardBean(id, name, lat, lon));

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析一级联动数据失败：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }

                // The listener takes the chosen item from cardItem by the first wheel's index.
                pvCustomOptions = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", cardItem.get(options1).getId());
                            jsonObject.put("name", cardItem.get(options1).getCardNo());
                            jsonObject.put("lat", cardItem.get(options1).getLat());
                            jsonObject.put("lon", cardItem.get(options1).getLon());
                        } catch (JSONException e) {
                            Log.e("TAG", "一级联动返回数据转json失败：" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        response.onSuccess(jsonObject);

                    }
                }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // tv_finish calls returnData and then dismisses the picker, while
                        // tv_cancel only dismisses it.
                        final TextView tvSubmit = v.findViewById(R.id.tv_finish);
                        TextView tvCancel = v.findViewById(R.id.tv_cancel);

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pvCustomOptions != null){
                                    pvCustomOptions.returnData();
                                    pvCustomOptions.dismiss();
                                }
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pvCustomOptions != null){
                                    pvCustomOptions.dismiss();
                                }
                            }
                        });
                    }
                })
                        .isDialog(true)
                        .setOutSideCancelable(false)
                        .setSelectOptions(cardItem.size() / 2)
                        .setDividerType(WheelView.DividerType.FILL_MAEGIN)
                        .build();
                // The picker opens at the middle item: with 5 items, index 2. Its dialog window
                // spans the display width and sits at the bottom.
                pvCustomOptions.setPicker(cardItem);
                Window window = pvCustomOptions.getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                WindowManager wm = context.getWindowManager();
                Display d = wm.getDefaultDisplay();
                params.width = d.getWidth();

                window.setGravity(Gravity.BOTTOM);
                window.setAttributes(params);

                pvCustomOptions.show();
            }
        });
    }

    /**
     * Moves or creates the current-position marker at the requested point. Direction and radius
     * default to 0 and 500 and are passed on to setLocationData.
     */
    private void updateLocation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                double direction = request.getDouble("direction", 0);
                double radius = request.getDouble("radius", 500);
                setLocationData(latLng.latitude, latLng.longitude, direction, radius);
            }
        });
    }

}

/*
 * Runs a static session layer over Sets that fetches server-defined elements, stores them in a
 * local database and shows them as web windows, external browser launches, system notifications,
 * buttons and banners. A startSession overload must run first, because it stores the context,
 * identifiers, location snapshot and database handle that the other methods read. refreshElements
 * starts an AsyncCommsTask whose background step queries the server, saves the rows and deletes
 * expired ones. The loaded flag stays false while that task runs, so window requests made
 * meanwhile are queued as pending tasks and run when it finishes or when endSession cancels it.
 * resumeSession and stopSession move a persisted counter, and endSession tears down only when that
 * counter is zero.
 */
package com.vellator.sdks.refs;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.vellator.sdks.refs.dto.LocFence;
import com.vellator.sdks.refs.dto.NotificationEvents;
import com.vellator.sdks.refs.geofence.GeofencingRegisterer;
import com.vellator.sdks.refs.geofence.SimpleGeofence;
import com.vellator.sdks.refs.interfaces.IConstant;
import com.vellator.sdks.refs.interfaces.IElement;
import com.vellator.sdks.refs.util.UtilComms;
import com.vellator.sdks.refs.util.UtilDataBase;
import com.vellator.sdks.refs.util.UtilNetwork;
import com.vellator.sdks.sets.CustomizableClass;
import com.vellator.sdks.sets.ObjStore;
import com.vellator.sdks.sets.ObjectList;
import com.vellator.sdks.sets.Sets;
import com.vellator.sdks.sets.Utilities;
import com.vellator.sdks.sets.listeners.OnUpdateObjectsListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one context, one database handle,
 * one promo list and one pending-task queue.
 */
public class Refs implements IElement, IConstant {

    private static final NumberFormat nf = new DecimalFormat("##.########");
    /**
     * Replaced by getActivePromos and getActivePromosJson, which both cast their Activity to this
     * type; it receives the shared promoList each time that list is rebuilt.
     */
    private static UpdateElementsListener updateElementsListener;
    /**
     * Set by startSession and read by nearly every method, including the permission checks in
     * endSession, resumeSession and stopSession, so a startSession call must come before any of
     * them.
     */
    private static Context ctx;
    private static final String TAG = "REFS";

    /**
     * False while an element fetch is in flight; showWindow defers work while it is false. It is
     * volatile because the UI thread writes it and other threads read it.
     */
    private static volatile boolean loaded = false;
    /**
     * Starts true; the testing and sender overloads of startSession set it false at their end, and
     * only then do they call endSession on a later start.
     */
    private static volatile boolean closed = true;
    private static long userId;
    private static long deviceId;
    private static long appId;

    /**
     * Set in each startSession overload and closed by endSession; the fetch task, the window code
     * and the show methods all read and delete rows through it.
     */
    static UtilDataBase dbHandler;
    /**
     * Snapshot taken at session start; it is sent with the element query and appended to window
     * and browser URLs, and it is not refreshed when the device moves.
     */
    private static float latitude;
    private static float longitude;
    private static LocationManager locationManager;

    /**
     * Stored by lookForNotifications only while none is set, so the first non-null action passed
     * in stays in place.
     */
    protected static CustomizableClass customClassForAction;
    /**
     * Created on first use and guarded by the Refs class lock; the threads in it are only ever
     * invoked through run(), never started.
     */
    private static ArrayList<Thread> pendingTasks;

    private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 10; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000; // in milliseconds
    private static final long PROX_ALERT_EXPIRATION = -1;

    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 60 * 60;
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * DateUtils.HOUR_IN_MILLIS;
    private static final long GEOFENCE_EXPIRATION_TIME = Geofence.NEVER_EXPIRE;

    /**
     * One shared list that each promo rebuild clears and refills; listeners receive this same
     * object, so a later rebuild changes the list they were given earlier.
     */
    private static ArrayList<ElemWindow> promoList = new ArrayList<ElemWindow>();

    public static void setUpdateElementsListener(UpdateElementsListener updateElementsListener) {
        Refs.updateElementsListener = updateElementsListener;
    }

    private static final long POINT_RADIUS = 1000; // in Meters
    private static final String PROX_ALERT_INTENT = "com.vellator.sdks.refs.ProximityAlert";

    /**
     * Sent as the "system" parameter of the element query.
     */
    private static final int devSystem = 1;
    /**
     * Holds the most recent fetch started by refreshElements so that endSession can cancel it.
     */
    static AsyncCommsTask asyncInitialGet;

    public static UpdateElementsListener getUpdateElementsListener() {
        return updateElementsListener;
    }

    /**
     * Starts the Sets session first so that the user id, device id and location read next have
     * values. It then sets up the database and communications and starts a fetch. Unlike the other
     * two overloads, it does not end an open session, register the geofence listener, start
     * RefsFIFO or change closed.
     */
    public static void startSession(Context context, boolean useLocation, boolean useNotifications, long appID) {
        if (!Utilities.checkPermissions(context)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        Sets.startSession(appID, useLocation, context, 0, null);

        ctx = context;
        appId = appID;

        userId = Sets.getUserId();
        deviceId = Sets.getDeviceId();

        latitude = Sets.getLocLatt();
        longitude = Sets.getLocLong();

        // A setup failure is only printed, which leaves dbHandler as it was (null on a first
        // start), and later database calls depend on it.
        try {
            UtilDataBase.setup(ctx);
            dbHandler = UtilDataBase.getInstance();
        } catch (Exception s) {
            s.printStackTrace();
        }

        com.vellator.sdks.refs.util.Utilities.outLog("REFS", "startSession: Inicializando variables");

        // Communications are set up before refreshElements, because the fetch task it starts calls
        // UtilComms.
        UtilComms.setup(ctx);

        refreshElements();
    }

    /**
     * Ends any open session first, then behaves like the plain overload. It also uses testing both
     * as the Sets test flag and, through setLogStatus, to turn logging on only when it is 1.
     */
    @Deprecated
    public static void startSession(Context context, boolean useLocation, boolean useNotifications, long appID, int testing) {
        if (!Utilities.checkPermissions(context)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        //si hay sesion abierta se cierra
        if (!closed) {
            endSession();
        }

        Sets.startSession(appID, useLocation, context, testing, null);

        ctx = context;
        appId = appID;

        userId = Sets.getUserId();
        deviceId = Sets.getDeviceId();

        latitude = Sets.getLocLatt();
        longitude = Sets.getLocLong();

        try {
            UtilDataBase.setup(ctx);
            dbHandler = UtilDataBase.getInstance();
        } catch (Exception s) {
            s.printStackTrace();
        }

        setLogStatus(testing);

        com.vellator.sdks.refs.util.Utilities.outLog("REFS", "startSession: Inicializando variables");

        UtilComms.setup(ctx);

        refreshElements();

        // This list is created once per session start. Each update callback refills it from the
        // whole stored objects list and registers it again.
        final List<Geofence> geos = new ArrayList<Geofence>(); // to store geofences
        final GeofencingRegisterer regis = new GeofencingRegisterer(context); // register pois object.
        // Whenever Sets reports updated objects, rebuilds the geofence list from every stored
        // object that carries location info and registers the whole list again, even when it is
        // empty.
        Sets.setOnUpdateObjectsListener(new OnUpdateObjectsListener() {
            @Override
            public void onUpdateObjectsListener() {
                geos.clear();
                ObjectList oObject = new ObjectList(true);
                JSONArray jsonArray = oObject.getJsonArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        ObjStore objFromHost = new ObjStore(jsonArray.getJSONObject(i));
                        if (objFromHost.getMoreInfo() != null) {
                            String moreInfo = objFromHost.getMoreInfo();
                            // Extracts the id by splitting the object's text on commas and taking
                            // what follows the first colon in the last piece that contains "id".
                            // For example, a piece "id":42 yields 42.
                            String[] keys = objFromHost.toString().split(",");
                            String id = "";
                            for (String key : keys) {
                                if (key.contains("\"id\"")) {
                                    id = key.split(":")[1];
                                }
                            }
                            LocFence oGeofence = new Gson().fromJson(moreInfo, LocFence.class);
                            // Objects whose latitude is 0 are skipped. When no id piece was found,
                            // the array index is used instead, so the third object becomes "2".
                            if (oGeofence != null && oGeofence.getLat() != 0) {
                                if (id.equals(""))
                                    id = i + "";
                                // Every fence gets the same radius argument of 100, whatever the
                                // stored location info says.
                                SimpleGeofence geo = new SimpleGeofence(id, new LatLng(oGeofence.getLat(), oGeofence.getLon()), 100);
                                Geofence geoc = geo.toGeofence();
                                geos.add(geoc);
                            }
                        }
                    } catch (JSONException e) {
                        // An object that fails to parse is skipped, and the rest of the array is
                        // still processed.
                        continue;
                    }
                }
                regis.registerGeofences(geos);
            }
        });

        // The event queue is started and the session marked open only after everything above has
        // run, so a later start will call endSession first.
        RefsFIFO.startFIFO();
        closed = false;
    }

    /**
     * The sender-id overload, which adds GCM registration. When Sets has no user yet, it starts
     * Sets with a callback that calls this method again once Sets finishes. That second call
     * passes a null context, so ctx keeps the value stored here.
     */
    public static void startSession(Context context, boolean useLocation, boolean useNotifications, long appID, String senderID, int testing) {
        if (context != null)
            ctx = context;
        //si hay sesion abierta se cierra
        if (!closed) {
            endSession();
        }

        if (Sets.getUserId() == 0) {
            Sets.startSession(appID, useLocation, ctx, testing, new CustomizableClass() {
                @Override
                public void customAction() {
                    //paso null para el contexto, no hay que resetear las variables globales de este objeto
                    startSession(null, useLocation, useNotifications, appID, senderID, testing);
                }
            });
            // Returns at once; all remaining setup happens in the re-entered call after Sets has a
            // user id.
            return;
        }

        // The check uses ctx, because the context argument is null on the re-entered call.
        if (!Utilities.checkPermissions(ctx)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        appId = appID;

        userId = Sets.getUserId();
        deviceId = Sets.getDeviceId();

        //Chequeos proporcionados por GCM
        GCMRegistrar.checkDevice(ctx);
        GCMRegistrar.checkManifest(ctx);

        // Registration runs after GCMRegistrar's device and manifest checks and before the
        // database and fetch setup.
        registerUser(ctx, senderID);

        latitude = Sets.getLocLatt();
        longitude = Sets.getLocLong();

        try {
            UtilDataBase.setup(ctx);
            dbHandler = UtilDataBase.getInstance();
        } catch (Exception s) {
            s.printStackTrace();
        }

        setLogStatus(testing);

        com.vellator.sdks.refs.util.Utilities.outLog("REFS", "startSession: Inicializando variables");

        UtilComms.setup(ctx);

        refreshElements();

        // This list is captured by the listener, which refills it from the whole stored objects
        // list on each update callback.
        final List<Geofence> geos = new ArrayList<Geofence>(); // to store geofences
        final GeofencingRegisterer regis = new GeofencingRegisterer(ctx); // register pois object.

        // Same geofence rebuild as in the testing overload. The list and the registerer are
        // captured by this listener, so every update reuses them.
        Sets.setOnUpdateObjectsListener(new OnUpdateObjectsListener() {
            @Override
            public void onUpdateObjectsListener() {
                geos.clear();
                ObjectList oObject = new ObjectList(true);
                JSONArray jsonArray = oObject.getJsonArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        ObjStore objFromHost = new ObjStore(jsonArray.getJSONObject(i));
                        if (objFromHost.getMoreInfo() != null) {
                            String moreInfo = objFromHost.getMoreInfo();
                            String[] keys = objFromHost.toString().split(",");
                            String id = "";
                            for (String key : keys) {
                                if (key.contains("\"id\"")) {
                                    id = key.split(":")[1];
                                }
                            }
                            LocFence oGeofence = new Gson().fromJson(moreInfo, LocFence.class);
                            if (oGeofence != null && oGeofence.getLat() != 0) {
                                if (id.equals(""))
                                    id = i + "";
                                SimpleGeofence geo = new SimpleGeofence(id, new LatLng(oGeofence.getLat(), oGeofence.getLon()), 100);
                                Geofence geoc = geo.toGeofence();
                                geos.add(geoc);
                            }
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
                regis.registerGeofences(geos);
            }
        });

        RefsFIFO.startFIFO();
        closed = false;
    }

    /**
     * Dispatches a notification bundle. An "ntps" type only records notifId as shown, which
     * requires a numeric notifId. A bundle without internal_url opens DialogClass with notifId
     * when one is present. Any other bundle is forwarded whole to DialogClass, but only when a
     * custom action is stored.
     */
    public static void lookForNotifications(Context context, Bundle bun, @Nullable CustomizableClass customClass) {
        if (customClassForAction == null && customClass != null)
            customClassForAction = customClass;

        if (bun != null) {
            String notifId = bun.getString("notifId");
            if (bun.get("seek_noty_type") != null && bun.get("seek_noty_type").equals("ntps")) {
                saveShownNotis(Integer.parseInt(notifId));
            } else if (bun.getString("internal_url") == null) {
                if (notifId != null) {
                    Intent i = new Intent(context, DialogClass.class);
                    i.putExtra("notifId", notifId);
                    context.startActivity(i);
                }
            } else {
                if (customClassForAction != null) {
                    Intent i = new Intent(context, DialogClass.class);
                    i.putExtras(bun);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Does nothing unless the resume/stop counter is exactly zero. For example, after two
     * resumeSession calls and one stopSession call the counter is 1 and the session stays open.
     */
    public static void endSession() {
        if (!Utilities.checkPermissions(ctx)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        if (Refs.canCloseSDK()) {
            // A cancelled AsyncTask skips onPostExecute, so the queued window tasks are run here
            // directly on the caller's thread; otherwise they would never run.
            if (asyncInitialGet != null && asyncInitialGet.getStatus() != AsyncTask.Status.FINISHED) {
                asyncInitialGet.cancel(true);
                executePendingTasks();
            }

            Sets.endSession();

            // After this the handle is closed, and the next startSession sets it up again.
            dbHandler.close();

            closed = true;
        }
    }

    /**
     * Increments the persisted counter that endSession checks, then forwards to Sets. The
     * permission check uses the stored ctx rather than the argument.
     */
    public static void resumeSession(Context context) {
        if (!Utilities.checkPermissions(ctx)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        increaseCountdown();
        Sets.resumeSession(context);
    }

    /**
     * Decrements the same counter. Nothing keeps it from going below zero, and canCloseSDK then
     * returns false.
     */
    public static void stopSession(Context context) {
        if (!Utilities.checkPermissions(ctx)) {
            Log.e("PERMISSIONS", "App permissions not granted, not starting session");
            return;
        }

        decreaseCountdown();
        Sets.stopSession(context);
    }

    /**
     * A received message triggers a fresh element fetch.
     */
    protected static void onMessage() {
        refreshElements();
    }

    //Consulta al servidor los elementos modificados desde la ultima fecha guardada
    private static JSONArray getElements() {
        // Runs on the fetch task's background thread. It sends the session identifiers, the
        // location snapshot and the last stored server date, and returns the "data" array, or null
        // when the status is not OK.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "persistentDataRefs", Context.MODE_PRIVATE);

        JSONArray jsArray = null;
        JSONObject jsObj;

        String Lat = String.valueOf(latitude);
        String Lng = String.valueOf(longitude);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app_id", String.valueOf(appId)));
        nameValuePairs.add(new BasicNameValuePair("device_id", String.valueOf(deviceId)));
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        nameValuePairs.add(new BasicNameValuePair("lat", Lat));
        nameValuePairs.add(new BasicNameValuePair("lon", Lng));
        nameValuePairs.add(new BasicNameValuePair("system", "" + devSystem));
        // The stored date starts at 0 when nothing has been saved yet, and each OK response
        // replaces it with the response's "date".
        nameValuePairs.add(new BasicNameValuePair("date", "" + prefs.getLong("elemsDate", 0)));
        nameValuePairs.add(new BasicNameValuePair("conn", UtilNetwork.getConnectionType(ctx)));
        nameValuePairs.add(new BasicNameValuePair("ibeacon", "1"));
        nameValuePairs.add(new BasicNameValuePair("version", "5.0"));

        jsObj = UtilComms.httpGetJsonObj(UtilComms.GET_ELEMENTS, nameValuePairs);

        // The date is saved only on an OK status, so a failed query leaves the previous date to be
        // sent again next time.
        if (jsObj.has("status") && jsObj.optString("status").equals("OK")) {
            jsArray = jsObj.optJSONArray("data");
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putLong("elemsDate", jsObj.optLong("date", 0));
            prefEdit.commit();
        } else {
            Log.e("REFS", "Error retrieving elements: " + jsObj.toString());
        }

        return jsArray;
    }

    /**
     * Upserts each element by its element id. An existing row keeps its local id and is updated; a
     * new row takes the id that insert returns. A JSON error skips only that element.
     */
    private static void saveElementsOnDB(JSONArray jsArray) {
        for (int i = 0; i < jsArray.length(); i++) {
            try {
                Element elem = new Element(jsArray.getJSONObject(i));
                Cursor c = dbHandler.getElemByElemId(UtilDataBase.TABLE_ID_ELEMENTS, elem.getElementId());
                if (c.moveToFirst()) {
                    Element dbElem = new Element(c);
                    elem.setId(dbElem.getId());
                    dbHandler.update(UtilDataBase.TABLE_ID_ELEMENTS, elem.toContentValues());
                    c.close();
                } else elem.setId(dbHandler.insert(UtilDataBase.TABLE_ID_ELEMENTS, elem.toContentValues()));

                c.close();

                // Browser elements are opened as soon as they are saved, on this background
                // thread, and showBrowser then deletes them.
                if (elem.isType("brws")) {
                    showBrowser(ctx, elem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //Metodo de registro en el servidor, con token recibido de parte de google, idUser, idApp (id de la app de refs)
    public static void registerForNotifications(final String googleToken) {
        // Retries on a new thread until the server answers exactly "OK". It sleeps 5 seconds after
        // every attempt, the successful one included, and rereads the testing flag each round.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reg = false;
                while (!reg) {
                    final SharedPreferences prefs = ctx.getSharedPreferences("persistentDataSets", Context.MODE_PRIVATE);

                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
                    nameValuePairs.add(new BasicNameValuePair("device_id", String.valueOf(deviceId)));
                    nameValuePairs.add(new BasicNameValuePair("token", googleToken));
                    nameValuePairs.add(new BasicNameValuePair("appid", String.valueOf(appId)));
                    nameValuePairs.add(new BasicNameValuePair("system", "Android"));
                    nameValuePairs.add(new BasicNameValuePair("testing", (prefs.getBoolean("testing", false)) ? "1" : "0"));

                    String res = UtilComms.phpInteraction(UtilComms.SET_CLIENT, nameValuePairs);
                    com.vellator.sdks.refs.util.Utilities.outLog(TAG, "Reg for notifications: " + res);

                    reg = res.equals("OK");

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Parameters are built on the caller's thread from the current Sets location, not from the
     * session snapshot. The request runs on a new thread, and its answer is only logged.
     */
    public static void updateGeoNotification() {
        String Lat = String.valueOf(Sets.getLocLatt());
        String Lng = String.valueOf(Sets.getLocLong());

        final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
        nameValuePairs.add(new BasicNameValuePair("device_id", String.valueOf(deviceId)));
        nameValuePairs.add(new BasicNameValuePair("lat", Lat));
        nameValuePairs.add(new BasicNameValuePair("lon", Lng));
        nameValuePairs.add(new BasicNameValuePair("appid", String.valueOf(appId)));

        com.vellator.sdks.refs.util.Utilities.outLog(TAG, "Latitud: " + Lat + " / Longitud: " + Lng);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //Se hace el query
                String res = UtilComms.phpInteraction(UtilComms.SET_CLIENT_GEO, nameValuePairs);
                com.vellator.sdks.refs.util.Utilities.outLog(TAG, "Update GeoPosition: " + res);
            }
        }).start();
    }

    /**
     * Lanza la actividad de promociones
     *
     * @param context  .
     * @param layoutId to be controlled
     */
    private static void showActivePromos(Context context, int layoutId) {
        // Starts the activity from the stored ctx with NEW_TASK, so it works when ctx is not an
        // Activity; the argument only supplies the package name and may be null.
        Intent in = new Intent(ctx, RefsPromos.class);
        in.putExtra("layoutID", layoutId);
        if (context != null)
            in.putExtra("packageName", context.getPackageName());
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(in);
    }

    /**
     * Promociones activas
     *
     * @param context to register data
     */
    public static void getActivePromos(Activity context) {
        // The activity must implement UpdateElementsListener, or the cast throws
        // ClassCastException. The list is built from stored, unexpired "wndw" elements, and the
        // listener is called synchronously before this method returns.
        setUpdateElementsListener((UpdateElementsListener) context);
        promoList.clear();
        Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "wndw");
        if (c.moveToFirst()) {
            do {
                Element promoElem = new Element(c);
                if (!promoElem.hasExpired()) {
                    promoList.add(promoElem.getWindow());
                }
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        updateElementsListener.updatedElements(promoList);
    }

    /**
     * Returns the unexpired stored windows as JSON right away, then starts a new fetch. When that
     * fetch finishes, its onPostExecute rebuilds promoList from the refreshed database and passes
     * it to the listener.
     */
    public static String getActivePromosJson(Activity context) {
        setUpdateElementsListener((UpdateElementsListener) context);
        final Gson gson = new Gson();
        final ArrayList<Element> promoElems = new ArrayList<Element>();
        // This local task shadows the static field, so endSession cannot cancel it and
        // refreshElements does not replace it.
        AsyncCommsTask asyncInitialGet = new AsyncCommsTask() {
            @Override
            protected void onPostExecute(Void result) {
                // The super call sets loaded and runs pending tasks before the promo list is
                // rebuilt.
                super.onPostExecute(result);
                promoList.clear();
                Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "wndw");
                if (c.moveToFirst()) {
                    do {
                        Element promoElem = new Element(c);
                        if (!promoElem.hasExpired()) {
                            promoList.add(promoElem.getWindow());
                        }
                    } while (c.moveToNext());
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                updateElementsListener.updatedElements(promoList);
            }
        };
        // The JSON holds the active windows stored now; the task hands the fetched ones to the listener.
        Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "wndw");
        if (c.moveToFirst()) {
            do {
                Element promoElem = new Element(c);
                if (!promoElem.hasExpired()) {
                    promoElems.add(promoElem);
                }
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        String json = gson.toJson(promoElems);
        // Started after the JSON has been built, so the returned string reflects the database as
        // it was before the fetch.
        asyncInitialGet.execute(0);
        return json;
    }

    /**
     * Records a geofence entry for node id. It tracks a Sets event, queues a header and event
     * payload on RefsFIFO, and then posts a system notification for every unexpired element whose
     * "nodes" parameter lists that id.
     */
    public static void enterGeofenceRegion(long id) {

        Sets.trackEventText("GeoZone_event", "GeoZone_event", id + "");

        NotificationEvents oN = new NotificationEvents();

        oN.setApp_id(appId);
        oN.setNode_id(id);
        oN.setcType_id(1);
        oN.setIP("");
        oN.setGmt_zone("GMT+01:00");
        oN.setLat(Sets.getLocLatt());
        oN.setLon(Sets.getLocLong());
        oN.setEvents(1);

        String header = new Gson().toJson(oN);
        // The time is taken in whole seconds from the epoch, and the device id comes from Sets
        // rather than from the session field.
        String events = "[6,\"timestamp\",\"device_id\",\"mh\",\"dss\",\"rp\",\"more_info\", " + (new Date().getTime() / 1000) + "," + Sets.getDeviceId() + ",\" \",-10,1,\"isConnected=1\"]";
        Log.v(TAG, "Header: " + header);
        Log.v(TAG, "Events: " + events);
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("header", header));
        nameValuePairs.add(new BasicNameValuePair("events", events));

        // The payload goes through the queue started in startSession instead of being sent
        // directly.
        RefsFIFO.addEvent("15", nameValuePairs);

        ctx.getResources().getIdentifier("GCMIntentService", "Java", ctx.getPackageName());
        // Each listed id is looked up again to build the full element. An element without a
        // "nodes" array throws JSONException, which skips only that element.
        List<ContentValues> list = dbHandler.getList(UtilDataBase.TABLE_ID_ELEMENTS, new String[]{"id"});

        for (int i = 0; i < list.size(); i++) {
            long idElement = list.get(i).getAsLong("id");

            Cursor c = dbHandler.getElemByElemId(UtilDataBase.TABLE_ID_ELEMENTS, idElement);

            if (c.moveToFirst()) {
                do {
                    Element element = new Element(c);
                    try {
                        if (!element.hasExpired()) {
                            JSONArray nodes = element.getParams().getJSONArray("nodes");
                            for (int j = 0; j < nodes.length(); j++) {
                                Log.d("COINCIDE???", "Noti: " + nodes.getLong(j) + " - Recibido: " + id);
                                // A match shows a notification from the simple-notification fields
                                // for "ntps" and from the window's title and description for
                                // "wndw"; other types are ignored.
                                if (nodes.getLong(j) == id) {
                                    if (element.getType().equals("ntps")) {
                                        com.vellator.sdks.refs.util.Utilities.mostrarNotificacion(element.getNotificationSimple().getTitle(), element.getNotificationSimple().getText(), ctx, element.getNotificationSimple().getNotifId());
                                    } else if (element.getType().equals("wndw")) {
                                        com.vellator.sdks.refs.util.Utilities.mostrarNotificacion(element.getWindow().getTitle(), element.getWindow().getDescription(), ctx, element.getWindow().getNotificationId());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }


    /**
     * More simple way to embed window with close button.. better set a layout width enough to show close button
     * X - WindowMargin - WindowWidth - WindowMargin
     *
     * @param notifId    to update
     * @param rootLayout to be controlled
     */
    @Deprecated
    public static boolean showWindow(int notifId, ViewGroup rootLayout) {
        // Same as the four-argument form with no close listener and no activity.
        return showWindow(notifId, rootLayout, null);
    }

    /**
     * More simple way to embed window with close button.. better set a layout width enough to show close button
     * X - WindowMargin - WindowWidth - WindowMargin
     *
     * @param notifId       to update
     * @param rootLayout    to be controlled
     * @param closeListener to notify
     */
    @Deprecated
    private static boolean showWindow(final int notifId, final ViewGroup rootLayout, @Nullable final View.OnClickListener closeListener) {
        // Variant without an activity, so any window it builds uses the stored ctx. Input is
        // rejected when notifId is negative or rootLayout is null.
        boolean res;
        if (notifId >= 0 && rootLayout != null) {
            Log.d("DEBUG", "Showing window: " + notifId + ", " + rootLayout + ", " + closeListener + ", (loaded: " + loaded + ")");
            if (!loaded) {
                // While a fetch is running it returns true before the window exists; the queued
                // task decides later whether it was built.
                res = true;
                //show window as soon it is ready
                Thread callback = new Thread() {
                    @Override
                    public void run() {
                        boolean window = createWindow(notifId, rootLayout, closeListener, null);
                        // Only a window that was made is recorded as shown.
                        if (!window && closeListener != null) {
                            // When the deferred window could not be built, the close listener is
                            // called with rootLayout so the caller can undo its layout changes.
                            closeListener.onClick(rootLayout);
                        } else if (window) {
                            saveShownNotis(notifId);
                        }
                    }
                };
                addPendingTask(callback);
            } else {
                res = createWindow(notifId, rootLayout, closeListener, null);
                if (res)
                    saveShownNotis(notifId);
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * More simple way to embed window with close button.. better set a layout width enough to show close button
     * X - WindowMargin - WindowWidth - WindowMargin
     *
     * @param notifId       to update
     * @param rootLayout    to be controlled
     * @param closeListener to notify
     * @param act           used as context of the window
     */
    public static boolean showWindow(final int notifId, final ViewGroup rootLayout, @Nullable final View.OnClickListener closeListener, final Activity act) {
        // Builds the window at once when the elements are loaded, or queues it until the fetch
        // ends. The notification is recorded as shown only when a window was actually built.
        boolean res;
        if (notifId >= 0 && rootLayout != null) {
            Log.d("DEBUG", "Showing window: " + notifId + ", " + rootLayout + ", " + closeListener + ", (loaded: " + loaded + ")");
            if (!loaded) {
                res = true;
                //show window as soon it is ready
                Thread callback = new Thread() {
                    @Override
                    public void run() {
                        boolean window = createWindow(notifId, rootLayout, closeListener, act);
                        if (!window && closeListener != null) {
                            closeListener.onClick(rootLayout);
                        } else if (window) {
                            saveShownNotis(notifId);
                        }
                    }
                };
                addPendingTask(callback);
            } else {
                res = createWindow(notifId, rootLayout, closeListener, act);
                if (res)
                    saveShownNotis(notifId);
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Keeps recent shown ids in insertion order. The stored set is copied before changes, so the
     * instance returned by SharedPreferences is left unmodified.
     */
    private static void saveShownNotis(int lastNoti) {
        SharedPreferences sp = ctx.getSharedPreferences("notiHistory", Context.MODE_PRIVATE);
        Set<String> saved = sp.getStringSet("notiHistory", null);
        if (saved != null) {
            saved = new LinkedHashSet<String>(saved);
            // With 11 ids stored, the first one the copy iterates is dropped before the new one is
            // added, so the history stays at 11; with 10 or fewer, nothing is dropped. Adding an
            // id that is already present does not move it.
            if (saved.size() > 10)//limit saved number
                saved.remove(saved.iterator().next());//we can not use saved.get(0) on a stringset
            saved.add(String.valueOf(lastNoti));
            sp.edit().putStringSet("notiHistory", saved).commit();
        } else {
            Set<String> saved1 = new LinkedHashSet<String>();
            saved1.add(String.valueOf(lastNoti));
            sp.edit().putStringSet("notiHistory", saved1).commit();
        }
    }

    /**
     * Linear search of the stored history; it returns false when no history has been saved yet.
     */
    public static boolean notiShown(String notifId) {
        SharedPreferences sp = ctx.getSharedPreferences("notiHistory", Context.MODE_PRIVATE);
        Set<String> saved = sp.getStringSet("notiHistory", null);
        boolean shown = false;
        if (saved != null) {
            for (String s : saved) {
                if (s.equals(notifId)) {
                    shown = true;
                    break;
                }
            }
        }
        return shown;
    }


    /**
     * Creacion de ventana para ser mostrada... debe lanzarse en el hilo UI
     *
     * @param notifId       to update
     * @param rootLayout    to be controlled
     * @param closeListener to notify
     * @param activity      used as context of the window, or null
     * @return true si el rootLayout ha sido modificado
     */
    private static boolean createWindow(final int notifId, final ViewGroup rootLayout, final View.OnClickListener closeListener, Activity activity) {
        // Must run on the UI thread because it creates views. It builds a WebView for the first
        // stored row whose window notification id matches and returns true if one did; the view is
        // added to rootLayout only when loading finishes.
        boolean res = false;
        Cursor c = dbHandler.getElemByWindowNotyId(UtilDataBase.TABLE_ID_ELEMENTS, notifId);

        while (c.moveToNext()) {
            final Element newElem = new Element(c);
            final ElemWindow elemWindow = newElem.getWindow();

            elemWindow.getURL();
            if (elemWindow.getNotificationId() == notifId) {
                res = true;

                // An activity is used as the WebView context when one is given, otherwise the
                // stored ctx.
                WebView webview = new WebView(activity == null ? ctx : activity);

                final WebSettings webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(false);
                webview.setWebChromeClient(new WebChromeClient());

                // KitKat and later get a hardware layer, Honeycomb up to KitKat a software layer,
                // and older versions keep the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                RelativeLayout.LayoutParams layParams;

                // Full-display windows fill the parent at offset 0,0; others use the element's
                // width, height and x,y as size and left/top margins.
                if (elemWindow.isFullDisplay()) {
                    layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layParams.leftMargin = 0;
                    layParams.topMargin = 0;
                } else {
                    layParams = new RelativeLayout.LayoutParams(elemWindow.getWidth(), elemWindow.getHeight());
                    layParams.leftMargin = elemWindow.getX();
                    layParams.topMargin = elemWindow.getY();
                }

                webview.setLayoutParams(layParams);

                // Every load gets the session identifiers and location snapshot appended as a
                // query string.
                String xurlparams = "?aid=" + appId + "&did=" + deviceId + "&nid=" + notifId + "&eid=" + newElem.getElementId() + "&lat=" + latitude + "&long=" + longitude;
                boolean dentro = newElem.isInArea(latitude, longitude);

                // The main URL is used when the snapshot is inside the element's area or no
                // alternative URL is set. For example, a device outside the area with an
                // alternative set loads the alternative URL.
                if (dentro || (!dentro && elemWindow.getAlternativeURL().isEmpty())) {

                    Log.v("REFS", "loadUrl: " + elemWindow.getURL());
                    webview.loadUrl(elemWindow.getURL() + xurlparams);

                } else {
                    Log.v("REFS", "loadUrl: " + elemWindow.getURL());
                    webview.loadUrl(elemWindow.getAlternativeURL() + xurlparams);
                }


                webview.setWebViewClient(new WebViewClient() {

                    ProgressBar pb;
                    boolean timeout = true;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                        Log.v("REFS", "shouldOverrideUrlLoading: " + urlNewString);
                        // Every link loads inside this same WebView instead of leaving the app.
                        view.loadUrl(urlNewString);
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        Log.v("REFS", "onReceivedError");
                        Log.v("REFS", description);
                        Log.v("REFS", failingUrl);
                    }


                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // The database is reopened here because this callback can run after
                        // endSession has closed it.
                        dbHandler.open();
                        Log.v("REFS", "onPageFinished");

                        // This callback can run more than once, once per finished page plus any
                        // timeout repost. Detaching the view first avoids adding a child that
                        // already has a parent.
                        if (view.getParent() != null)
                            ((ViewGroup) view.getParent()).removeView(view);
                        rootLayout.addView(view);
                        // Expired or non-storable windows are deleted after their first display.
                        if (newElem.hasExpired() || !elemWindow.isStorable()) {//borrar la noti, no tiene sentido guardarla
                            dbHandler.delete(UtilDataBase.TABLE_ID_ELEMENTS, newElem.getId());
                        }

                        addCloseButton(rootLayout, view, closeListener);
                        pb.setVisibility(View.GONE);
                        rootLayout.removeView(pb);
                        timeout = false;
                    }

                    @Override
                    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        Log.v("REFS", "onPageStart " + view + url);

                        // The spinner is created once, on the first page start, and centred in
                        // rootLayout.
                        if (pb == null) {
                            pb = new ProgressBar(ctx);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            rootLayout.addView(pb, layoutParams);
                        }

                        // Every page start begins a 20 second timer. If no finish has been seen by
                        // then, onPageFinished is posted to the main thread so the window appears
                        // anyway.
                        Thread myThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(20000);// 20 seconds timeout configured
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The flag is shared by all timers of this client, so one finished
                                // page stops the forced finish for every pending timer.
                                if (timeout) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPageFinished(view, url);
                                        }
                                    });
                                }
                            }
                        });
                        myThread.start();
                    }
                });
                // Only the first matching row is shown.
                break;
            }

        }

        c.close();
        return res;
    }


    /**
     * Crea (si es posible) un boton de cerrado de la ventana mostrada.. para el
     * caso de que se haya elegido no hacerlo via JS desde la propia ventana.
     */
    private static void addCloseButton(final ViewGroup rootLayout, final View component, final View.OnClickListener closeListener) {
        // Reuses a close button already in rootLayout, found by its tag among direct children
        // whose class is exactly Button; otherwise it creates a new one.
        Button b = null;
        //To control if the close button has been created

        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View nextChild = rootLayout.getChildAt(i);
            if (nextChild != null && nextChild.getClass().equals(Button.class)) {
                Button auxb = (Button) nextChild;
                if ("close_button".equals(auxb.getTag())) {
                    b = auxb;
                }
            }
        }

        if (b == null) {
            final Button closeBtn = new Button(ctx);
            closeBtn.setTag("close_button");
            closeBtn.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
            RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins come from the component's current bounds. For example, right 300 and top 50
            // give margins 303 and 47. A component not laid out yet reports 0, which gives 3 and
            // -3.
            layParam.rightMargin = component.getRight() + 3;
            layParam.topMargin = component.getTop() - 3;

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking removes both the button and the component, then forwards the click
                    // to the listener if one is set.
                    rootLayout.removeView(closeBtn);
                    rootLayout.removeView(component);
                    if (closeListener != null)
                        closeListener.onClick(v);
                }
            });
            rootLayout.addView(closeBtn, layParam);
        } else {
            // Removing and re-adding the existing button moves it to the end of the child list, so
            // it is drawn above the newly added view.
            rootLayout.removeView(b);
            rootLayout.addView(b, b.getLayoutParams());
        }
    }


    /**
     * Muestra en un navegador externo, y NO en navegador integrado en app
     *
     * @param context .
     * @param elem    para ser notificado
     */
    private static void showBrowser(Context context, Element elem) {
        // The query string starts with "&" because "?app_redir=" and the schema are put before it.
        Intent i;

        try {
            ElemBrowser elemBrw = elem.getBrowser();

            String xurlparams = "&aid=" + appId + "&did=" + deviceId + "&nid=" + elem.getNotyId() + "&eid=" + elem.getElementId() + "&lat=" + latitude + "&long=" + longitude;
            String url = elemBrw.getUrl() + "?app_redir=" + elemBrw.getSchema() + xurlparams;

            if ((!url.startsWith("http://")) && (!url.startsWith("https://"))) {
                url = "http://" + url;
            }

            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NO_HISTORY keeps the launched browser activity out of the back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Errores", e.getMessage());
        } finally {

            // The element is deleted even when the launch throws, so each browser element is
            // opened at most once through this method.
            dbHandler.delete(UtilDataBase.TABLE_ID_ELEMENTS, elem.getId());
        }
    }

    /**
     * Opens every stored browser element and finishes the activity after each launch; showBrowser
     * deletes each element.
     */
    public static void showExternalBrowser(final Activity activity) {
        if (activity != null) {
            Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "brws");
            if (c.moveToFirst()) {
                do {
                    final Element newElem = new Element(c);
                    showBrowser(activity, newElem);
                    activity.finish();
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Posts a system notification for every stored "ntfc" element, then deletes it. Tapping a
     * notification opens returnClass on top of its declared parent stack.
     */
    public static void allowNotifications(Class<?> returnClass) {
        Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "ntfc");
        if (c.moveToFirst()) {
            do {
                Element newElem = new Element(c);
                ElemNotification elemNtf = newElem.getNotification();

                final Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.smallicon)
                        .setWhen(elemNtf.getTime())
                        .setContentTitle(elemNtf.getTitle())
                        .setContentText(elemNtf.getText())
                        .setSound(defaultSound)
                        .setAutoCancel(true);
                Intent resultIntent = new Intent(ctx, returnClass);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(returnClass);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                // Every notification here uses request code 0 with FLAG_UPDATE_CURRENT, so they
                // all share one PendingIntent, which is updated each time.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                int notifId = elemNtf.getNotifId();
                // The element's notification id is the tag, so a later element with the same id
                // replaces the earlier notification.
                mNotificationManager.notify(notifId, mBuilder.build());

                dbHandler.delete(UtilDataBase.TABLE_ID_ELEMENTS, newElem.getId());
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * @param parentLayout to control
     */
    private static void showButton(ViewGroup parentLayout) {
        // Adds one button from the stored "btnn" elements. A click tracks an event under the
        // element's name and opens its URL.
        if (parentLayout != null) {
            Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "btnn");
            if (c.moveToFirst()) {
                final ArrayList<Element> lista = new ArrayList<Element>();
                do {
                    Element newElem = new Element(c);
                    lista.add(newElem);
                } while (c.moveToNext());

                final Button serverBtn = new Button(ctx);

                // Only the first stored button is used, even when several rows were read.
                final ElemButton elemBtn = lista.get(0).getButton();

                serverBtn.setText(elemBtn.getText());
                RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(elemBtn.getWidth(), elemBtn.getHeight());
                layParam.leftMargin = elemBtn.getX();
                layParam.topMargin = elemBtn.getY();

                serverBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sets.trackEventClck(null, lista.get(0).getName());
                        Intent i = new Intent(Intent.ACTION_VIEW, elemBtn.getUrl());
                        ctx.startActivity(i);
                    }
                });

                parentLayout.addView(serverBtn, layParam);
            }
            c.close();
        }
    }

    /**
     * More simple way to embed window with close button.. better set a layout width enough to show close button
     * X - WindowMargin - WindowWidth - WindowMargin
     *
     * @param rootLayout to be controlled
     */
    public static void showWindow(ViewGroup rootLayout) {
        // Shows the first stored "wndw" element with a close button that has no listener, using
        // the stored ctx.
        if (rootLayout != null) {
            Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "wndw");
            if (c.moveToFirst()) {

                final ArrayList<Element> lista = new ArrayList<Element>();
                do {
                    Element newElem = new Element(c);
                    lista.add(newElem);
                } while (c.moveToNext());

                WebView webview = new WebView(ctx);
                final ElemWindow elemWindow = lista.get(0).getWindow();

                RelativeLayout.LayoutParams layParams;

                if (elemWindow.isFullDisplay()) {
                    layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layParams.leftMargin = 0;
                    layParams.topMargin = 0;
                } else {
                    layParams = new RelativeLayout.LayoutParams(elemWindow.getWidth(), elemWindow.getHeight());
                    layParams.leftMargin = elemWindow.getX();
                    layParams.topMargin = elemWindow.getY();
                }

                webview.setLayoutParams(layParams);

                // The URL is chosen like in createWindow, but no query parameters are appended
                // here.
                if (elemWindow.getAlternativeURL().equals("") || lista.get(0).isInArea(latitude, longitude)) {
                    webview.loadUrl(elemWindow.getURL());
                } else {
                    webview.loadUrl(elemWindow.getAlternativeURL());
                }

                // The view is attached and the close button added only after the page finishes.
                // Expired or non-storable elements are deleted at that point.
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (view.getParent() != null)
                            ((ViewGroup) view.getParent()).removeView(view);
                        rootLayout.addView(view);

                        if (lista.get(0).hasExpired() || !elemWindow.isStorable()) { //borrar la noti, no tiene sentido guardarla
                            dbHandler.delete(UtilDataBase.TABLE_ID_ELEMENTS, lista.get(0).getId());
                        }

                        addCloseButton(rootLayout, view, null);
                        super.onPageFinished(view, url);
                    }
                });
            }
            c.close();
        }
    }

    /**
     * @param rootLayout to control position and parentship
     */
    private static void showBanner(final ViewGroup rootLayout) {
        // Shows the first stored "bnnr" element as an image. A click tracks an event and opens the
        // banner's URL.
        if (rootLayout != null) {
            Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "bnnr");
            if (c.moveToFirst()) {
                final ArrayList<Element> lista = new ArrayList<Element>();
                do {
                    Element newElem = new Element(c);
                    lista.add(newElem);
                } while (c.moveToNext());


                final ImageView bannerView = new ImageView(ctx);
                final ElemBanner elemBanner = lista.get(0).getBanner();
                bannerView.setImageURI(Uri.parse(elemBanner.getImage()));
                RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(elemBanner.getWidth(), elemBanner.getHeight());
                layParam.leftMargin = elemBanner.getX();
                layParam.topMargin = elemBanner.getY();

                // The close button is placed using the banner's bounds before the banner has been
                // added or laid out.
                addCloseButton(rootLayout, bannerView, null);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sets.trackEventClck(null, lista.get(0).getName());
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(elemBanner.getURL()));
                        ctx.startActivity(i);
                    }
                });
                rootLayout.addView(bannerView, layParam);
            }
            c.close();
        }
    }

    /**
     * Elimina (de la base de datos) los elementos que no deben ser mostrados por estar caducados
     */
    private static void clearExpiredElements() {
        // Reads every row and deletes those whose elements report that they have expired.
        Cursor c = dbHandler.getCursor(UtilDataBase.TABLE_ID_ELEMENTS, null);
        if (c.moveToFirst()) {
            do {
                Element elem = new Element(c);
                if (elem.hasExpired()) {
                    dbHandler.delete(UtilDataBase.TABLE_ID_ELEMENTS, elem.getId());
                }
            } while (c.moveToNext());
            c.close();
        }
        c.close();
    }


    /**
     * @param callback to be store and try it later
     */
    private static void addPendingTask(Thread callback) {
        // The list is created lazily under the class lock, which is the same lock
        // executePendingTasks holds.
        synchronized (Refs.class) {
            if (pendingTasks == null) {
                Log.d("DEBUG", "creating pending tasks list...");
                pendingTasks = new ArrayList<Thread>();
            }
            pendingTasks.add(callback);
            Log.d("DEBUG", "added task " + callback);
        }
    }

    /**
     * Runs the queued tasks in order and then empties the queue, all under the class lock. The
     * index loop rereads size, so a task added during the run is also executed.
     */
    private static void executePendingTasks() {
        synchronized (Refs.class) {
            if (pendingTasks != null) {
                for (int i = 0; i < pendingTasks.size(); i++) {
                    // run() executes the task on the current thread; in onPostExecute that is the
                    // UI thread, which createWindow needs.
                    pendingTasks.get(i).run();
                }
                pendingTasks.clear();
            }
        }
    }

    /**
     * Only 1 enables logging; 0 and every other value disable it.
     */
    private static void setLogStatus(int status) {
        switch (status) {
            case 0:
                com.vellator.sdks.refs.util.Utilities.setLogStatus(false);
                break;
            case 1:
                com.vellator.sdks.refs.util.Utilities.setLogStatus(true);
                break;
            default:
                com.vellator.sdks.refs.util.Utilities.setLogStatus(false);
        }
    }


    /**
     * AsyncTask de consulta de elementos a Vellator Refs
     * En un hilo de ejecucion aparte a la UI se lanza una consulta de datos
     * Se analiza la respuesta y se guarda en la base de datos
     */
    static class AsyncCommsTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Runs on the UI thread before the background step, so showWindow queues its work until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            loaded = false;
        }

        @Override
        protected Void doInBackground(Integer... params) {

            // The first parameter selects the work: 0 fetches, saves and prunes elements, 1 only
            // logs, and any other value does nothing.
            int estado = params[0];
            //Si es 0 busca updates en el server
            if (estado == 0) {
                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "init background process 0.0: Get data from server");

                JSONArray jsArray = getElements();

                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "init background process 0.1: Save elements on BBDD");
                // A failed query returns null, so nothing is saved, but expired rows are still
                // pruned.
                if (jsArray != null)
                    saveElementsOnDB(jsArray);

                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "init background process 0.2: Removing expired elements");

                //Se comprueba que no haya elementos caducados
                clearExpiredElements();

                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "End background process");
            } else if (estado == 1) {
                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "init background process 1.0");

                com.vellator.sdks.refs.util.Utilities.outLog("REFS", "end background process");
            }
            return null;
        }

        /**
         * Runs on the UI thread after a fetch that was not cancelled. It marks elements as loaded
         * and then runs the window tasks queued meanwhile.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            loaded = true;

            executePendingTasks();
        }
    }

    /**
     * The session may close only when the persisted counter is exactly zero; a missing counter
     * counts as zero.
     */
    private static boolean canCloseSDK() {
        SharedPreferences sharedPref = ctx.getSharedPreferences("PREFS_COUNTDOWN_REFS", Context.MODE_PRIVATE);
        int countdown = sharedPref.getInt("countdown", 0);
        if (countdown == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Persisted with commit so the new value is written before the method returns.
     */
    private static void increaseCountdown() {
        SharedPreferences sharedPref = ctx.getSharedPreferences("PREFS_COUNTDOWN_REFS", Context.MODE_PRIVATE);
        int countdown = sharedPref.getInt("countdown", 0);
        countdown = countdown + 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("countdown", countdown);
        editor.commit();
    }

    /**
     * Decrements without a lower bound, so more stopSession calls than resumeSession calls leave a
     * negative counter.
     */
    private static void decreaseCountdown() {
        SharedPreferences sharedPref = ctx.getSharedPreferences("PREFS_COUNTDOWN_REFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int countdown = sharedPref.getInt("countdown", 0);
        countdown--;
        editor.putInt("countdown", countdown);
        editor.commit();
    }

    /**
     * Without a network, loaded is set true at once, so queued and new window requests use the
     * stored elements.
     */
    public static void refreshElements() {
        loaded = false;
        if (UtilNetwork.isNetworkAvailable(ctx)) {
            asyncInitialGet = new AsyncCommsTask();
            asyncInitialGet.execute(0);
        } else {
            loaded = true;
        }
    }

    /**
     * Registers with GCM only when GCMRegistrar returns an empty registration id for this context.
     */
    private static void registerUser(Context context, String SENDER_ID) {
        //Asegurarse de hacer el registro
        if (GCMRegistrar.getRegistrationId(context).equals("")) {
            GCMRegistrar.register(context, SENDER_ID);
        } else {
            Log.v("GCM", "Register NOK. Already registered.");
        }
    }
}

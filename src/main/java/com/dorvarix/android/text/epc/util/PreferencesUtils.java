/*
 * Stores app settings and login details in one private SharedPreferences file, under the key
 * strings declared at the top. Each setter opens an editor, writes one or more keys and calls
 * commit, which writes synchronously; setTodayNotShow uses apply instead. Getters read through
 * getStringProperty, which returns "" for a missing key, or read typed values with their own
 * defaults. getInstance gives a shared instance, but the constructor is public too, and every
 * instance reads and writes the same file, so they all see the same values.
 */
package com.dorvarix.android.text.epc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    /**
     * Every accessor opens the preferences by this name; changing it would leave all earlier
     * stored values behind in the old file.
     */
    private static final String preferencesName = "CTgoodjobs-Prefs";

	/**
	 * Used by every accessor to open the preferences; for the shared instance this is the context
	 * passed to the first getInstance call.
	 */
	private Context context;

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static PreferencesUtils preferencesUtils;
    /**
     * These constants are the stored key strings; renaming one makes values saved under the old
     * key unreadable through these methods.
     */
    public static final String EMAIL = "email";
    public static final String USEHARDWAREACC = "useHardwareAcc";
    public static final String TEXT_ZOOM = "textZoom";
    public static final String UP_DOWN_COLOR = "upDownColor";
    public static final String IN_APP_NOTIFICATION = "inAppNotification";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String INDEX_BAR_SHOW = "indexBarShow";
    public static final String SIMPLE_MODE = "simpleMode";
    public static final String LIMIT_VIDEO_PLAY = "limitVideoPlay";
    public static final String SCHEDULEDOWNLOAD_ENABLE = "ScheduleDownloadEnable";
    public static final String IDENTITY = "identity";
    public static final String PAGE_SIZE = "pagesize";
    public static final String FIRST_INIT = "firstInit";
    public static final String LIMIT_DOWNLOAD = "limitDownload";
    public static final String USERNAME = "username";
    public static final String DEVICE_ID = "device_id";
    public static final String CLIPENT_IP = "clientIp";
    public static final String USER_ID = "user_id";
    public static final String IN_APP_UUID = "in_app_UUID";
    public static final String TOKEN = "token";
    public static final String SCREENWIDTH = "screenWidth";
    public static final String SCREENHEIGHT = "screenHeight";
    public static final String USERAGENT = "userAgent";
    public static final String DEVICEUUDI = "deviceUuid";
    public static final String OSVERSION = "osVersion";
    public static final String ENCRYPTPASSWORD = "encryptPassword";
    public static final String APP_VERSION = "appVersion";
    public static final String DEVICEMODEL = "deviceModel";
    public static final String FROMGALLERY = "fromGallery";
    public static final String ROOTPATH = "rootpath";
    public static final String PHOTO_URL = "photo_url";
    public static final String APP_ID = "appId";
    /**
     * Private, so the description key is reached only through getDescription and setDescription.
     */
    private static final String DESCRIPTION = "description";
    public static final String NOTIFICATION_ID = "notificationId";
    /**
     * This is the key name for the first-run flag, not its value; the flag itself is stored as a
     * boolean under the key "true".
     */
    public static final String Run_First = "true";
    public static final String ZOOM_LIMIT = "zoomLimit";
    public static final String VSID = "vsid";

    public static final String MIGRATED = "migrated";

    public static final String GPS_LOCATION = "gpslocation";

    public static final String TODAY_NOT_SHOW = "todayNotShow";



	/**
	 * Synchronized so two threads cannot both see null and build two instances. A later call's
	 * context is ignored once the instance exists.
	 */
	public static synchronized PreferencesUtils getInstance(Context context) {
		if (preferencesUtils == null) {
			preferencesUtils = new PreferencesUtils(context);
		}
		return preferencesUtils;
	}

	/**
	 * Callers can also build their own instances; they share state with the singleton because the
	 * file name is fixed.
	 */
	public PreferencesUtils(Context context) {
		super();
        this.context = context;
	}

    /**
     * Writes twelve login and device fields in one commit. The parameter order (screenHeight
     * first, screenWidth fifth) differs from the write order, so callers must match the signature
     * exactly.
     */
    public void setLogin(String screenHeight, String deviceUuid, String email, String osVersion, String screenWidth, String appVersion, String userAgent, String deviceModel, String clientIp, String encryptPassword, String user_id, String token) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SCREENWIDTH, screenWidth);
        editor.putString(SCREENHEIGHT, screenHeight);
        editor.putString(EMAIL, email);
        editor.putString(CLIPENT_IP, clientIp);
        editor.putString(USER_ID, user_id);
        editor.putString(USERAGENT, userAgent);
        editor.putString(DEVICEUUDI, deviceUuid);
        editor.putString(OSVERSION, osVersion);
        editor.putString(ENCRYPTPASSWORD, encryptPassword);
        editor.putString(TOKEN, token);
        editor.putString(APP_VERSION, appVersion);
        editor.putString(DEVICEMODEL, deviceModel);
        editor.commit();
    }
    /**
     * Removes the same twelve keys the twelve-argument setLogin writes; USERNAME and PHOTO_URL are
     * left in place.
     */
    public void removeLogin() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SCREENWIDTH);
        editor.remove(SCREENHEIGHT);
        editor.remove(EMAIL);
        editor.remove(OSVERSION);
        editor.remove(CLIPENT_IP);
        editor.remove(ENCRYPTPASSWORD);
        editor.remove(USER_ID);
        editor.remove(USERAGENT);
        editor.remove(DEVICEUUDI);
        editor.remove(TOKEN);
        editor.remove(APP_VERSION);
        editor.remove(DEVICEMODEL);
        editor.commit();
    }

    /**
     * Overwrites USER_ID, EMAIL and TOKEN, which the twelve-argument overload also writes, so the
     * last setLogin call wins for those keys.
     */
    public void setLogin(String user_id, String token, String username, String email, String photo_url) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_ID, user_id);
        editor.putString(USERNAME, username);
        editor.putString(EMAIL, email);
        editor.putString(TOKEN, token);
        editor.putString(PHOTO_URL, photo_url);
        editor.commit();
    }

    /**
     * Stored as a string under "vsid" and read back by getVSID, which gives "" if it was never
     * set.
     */
    public void setVSID(String vsid) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(VSID, vsid);
        editor.commit();
    }

    public String getVSID() {
        return getStringProperty(VSID);
    }

    /**
     * Updates only the user id and token; any username, email or photo URL saved before keeps its
     * old value.
     */
    public void setLogin(String user_id, String token) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_ID, user_id);
        editor.putString(TOKEN, token);
        editor.commit();
    }


    public String getUserId(Context context) {
        return getStringProperty(USER_ID);
    }

    /**
     * Clears the five keys written by the five-argument setLogin; device fields such as DEVICEUUDI
     * and OSVERSION remain.
     */
    public void removeToken() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(USER_ID);
        editor.remove(TOKEN);
        editor.remove(USERNAME);
        editor.remove(EMAIL);
        editor.remove(PHOTO_URL);
        editor.commit();
    }

    /**
     * Shared read path for the string getters. Missing keys give "". SharedPreferences throws
     * ClassCastException if the key holds a non-string, such as FIRST_INIT or TEXT_ZOOM.
     */
    public String getStringProperty(String name) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getString(name, "");
    }

    /**
     * Removes any key by name, including ones not declared above. It commits at once.
     */
    public void removeProperty(String name) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.commit();
    }

    /**
     * Reads through the stored context, and setInAppUUID writes through the context passed to it.
     * Both open the same named file, so a value set there is read back here.
     */
    public String getInAppUUID(Context context) {
        return getStringProperty(IN_APP_UUID);
    }

    public void setInAppUUID(Context context, String inAppUUID) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(IN_APP_UUID, inAppUUID);
        editor.commit();
    }

    public String getDeviceId() {
        return getStringProperty(DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.commit();
    }
    /**
     * Page size is kept as a string; callers parse it themselves, and get "" if it was never set.
     */
    public String getPageSize() {
        return getStringProperty(PAGE_SIZE);
    }

    public void setPageSize(String pageSize) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PAGE_SIZE, pageSize);
        editor.commit();
    }
    /**
     * Also a string, with "" when never set, so any number parsing must handle an empty value.
     */
    public String getZoomLimit() {
        return getStringProperty(ZOOM_LIMIT);
    }

    public void setZoomLimit(String zoomLimit) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ZOOM_LIMIT, zoomLimit);
        editor.commit();
    }
    /**
     * Defaults to true, so a fresh install reports first init until setFirstInit(false) is
     * committed.
     */
    public boolean getFirstInit() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getBoolean(FIRST_INIT, true);
    }

    public void setFirstInit( boolean firstInit) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_INIT, firstInit);
        editor.commit();
    }

    /**
     * Returns "" until setLimitDownload has stored a value.
     */
    public String getLimitDownload() {
        return getStringProperty(LIMIT_DOWNLOAD);
    }

    public void setLimitDownload(String limit) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LIMIT_DOWNLOAD, limit);
        editor.commit();
    }
    /**
     * Returns "" until setDescription has stored a value.
     */
    public String getDescription() {
        return getStringProperty(DESCRIPTION);
    }

    public void setDescription(String description) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DESCRIPTION, description);
        editor.commit();
    }

    /**
     * Stored as a string under "ScheduleDownloadEnable", not as a boolean.
     */
    public void setScheduleDownloadEnable(String scheduleDownloadEnable) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SCHEDULEDOWNLOAD_ENABLE, scheduleDownloadEnable);
        editor.commit();
    }

    /**
     * Returns "" when no identity is stored, including after removeIdentity.
     */
    public String getIdentity() {
        return getStringProperty(IDENTITY);
    }

    public void setIdentity( String identity) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString( IDENTITY, identity);
        editor.commit();
    }

    public void removeIdentity() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(IDENTITY);
        editor.commit();
    }
    /**
     * Defaults to false when the flag was never written.
     */
    public boolean getFromGallery() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getBoolean(FROMGALLERY, false);
    }
    public void setFromGallery( boolean fromGallery) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FROMGALLERY, fromGallery);
        editor.commit();
    }

    /**
     * Stores the root path as given, with no checks.
     */
    public void setRootpath(String rootpath) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ROOTPATH, rootpath);
        editor.commit();
    }

    public String getRootpath() {
        return getStringProperty(ROOTPATH);
    }

    /**
     * Hardware acceleration reads as off until setUseHardwareAcc(true) is committed.
     */
    public boolean getUseHardwareAcc() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getBoolean(USEHARDWAREACC, false);
    }

    public void setUseHardwareAcc(boolean useHardwareAcc) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(USEHARDWAREACC, useHardwareAcc);
        editor.commit();
    }
    /**
     * Stored as an int under "textZoom", so reading it with getStringProperty would throw.
     */
    public void setArticleTextSize(int textZoom) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(TEXT_ZOOM, textZoom);
        editor.commit();
    }

    /**
     * Returns 99999 when no size was ever saved, which callers can test to tell "unset" from a
     * real value.
     */
    public int getArticleTextSize() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return settings.getInt(TEXT_ZOOM, 99999);
    }
    /**
     * Each of the display and notification flags below is a free-form string that reads "" until
     * set; the stored values are whatever callers pass.
     */
    public String getUpDownColor() {
        return getStringProperty(UP_DOWN_COLOR);
    }

    public void setUpDownColor(String upDownColor) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(UP_DOWN_COLOR, upDownColor);
        editor.commit();
    }
    public String getInAppNotification() {
        return getStringProperty(IN_APP_NOTIFICATION);
    }

    public void setInAppNotification(String inAppNotification) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(IN_APP_NOTIFICATION, inAppNotification);
        editor.commit();
    }
    public String getPushNotification() {
        return getStringProperty(PUSH_NOTIFICATION);
    }

    public void setPushNotification(String pushNotification) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PUSH_NOTIFICATION, pushNotification);
        editor.commit();
    }

    public String getIndexBarShow() {
        return getStringProperty(INDEX_BAR_SHOW);
    }

    public void setIndexBarShow(String indexBarShow) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(INDEX_BAR_SHOW, indexBarShow);
        editor.commit();
    }
    public String getSimpleMode() {
        return getStringProperty(SIMPLE_MODE);
    }

    public void setSimpleMode(String simpleMode) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SIMPLE_MODE, simpleMode);
        editor.commit();
    }
    public String getLimitVideoPlay() {
        return getStringProperty(LIMIT_VIDEO_PLAY);
    }

    public void setLimitVideoPlay(String limitVideoPlay) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LIMIT_VIDEO_PLAY, limitVideoPlay);
        editor.commit();
    }

    /**
     * Returns "" until setNotificationId has stored an id.
     */
    public String getNotificationId() {
        return getStringProperty(NOTIFICATION_ID);
    }

    public void setNotificationId(String notificatoinId) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(NOTIFICATION_ID, notificatoinId);
        editor.commit();
    }
    /**
     * The saved first-run flag as "true" or "false"; "true" until setAppRunFirst has saved one.
     */
    public String getAppRunFirst() {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // The flag is stored as a boolean, so getStringProperty(Run_First) would throw; this
        // method converts it to text instead.
        return String.valueOf(settings.getBoolean(Run_First, true));
    }
    /**
     * The value is unboxed by putBoolean, so passing null throws NullPointerException before
     * anything is saved.
     */
    public void setAppRunFirst(Boolean firstTime) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Run_First,firstTime);
        editor.commit();
    }
    /**
     * The location is stored as an opaque string; its format is up to the caller.
     */
    public String getGPSLocation() {
        return getStringProperty(GPS_LOCATION);
    }

    public void setGPSLocation(String location) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GPS_LOCATION, location);
        editor.commit();
    }

    public void setTodayNotShow(String todayNotShow) {
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TODAY_NOT_SHOW, todayNotShow);
        // apply writes to disk in the background, unlike the commit used elsewhere.
        // getTodayNotShow sees the new value at once from memory, but the method returns before
        // the file is written.
        editor.apply();
    }
    /**
     * Returns "" until setTodayNotShow has stored a value.
     */
    public String getTodayNotShow() {
        return getStringProperty(TODAY_NOT_SHOW);
    }

}

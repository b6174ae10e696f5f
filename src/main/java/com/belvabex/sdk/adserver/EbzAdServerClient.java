/*
 * Builds and sends ad requests to a remote ad server, one client per placement. The constructor
 * starts RetrieveAdvertisingId in the background. getAd checks connectivity, then either posts at
 * once through the shared AsyncHttpClient or, while the advertising id is still null, keeps the
 * handler until onPostExecute posts it. Each post first runs fillParams, which rebuilds the form
 * from the placement fields, the reward and keyword settings, and device and app values read by
 * static getters. Most of those getters cache their result in static fields on first call, so
 * every instance shares the first values read.
 */
package com.belvabex.sdk.adserver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belvabex.sdk.util.VersionCode;
import com.belvabex.sdk.view.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

public class EbzAdServerClient {
    private static String LOG_TAG = EbzAdServerClient.class.getSimpleName();
    /*
    * Base URL
    * */
    public static final String EBZ_BASE_URL_PROD = "https://adserver.example";
    public static final String EBZ_BASE_URL_TESTING = "https://adserver-testing.example";
    public static final String EBZ_BASE_URL_STAGING = "https://adserver-staging.example";
    public static final String EBZ_BASE_URL_QA = "https://adserver-qa.example";
    public static final String EBZ_BASE_URL_FIXING = "https://adserver-fixing.example";

    /**
     * Static, so setBaseUrl changes the server for every instance, including a request still
     * waiting on the advertising id, since the URL is read when the post is made.
     */
    private static String mCurrentBaseUrl = EBZ_BASE_URL_PROD;

    /*
    * Values setted during the object creation
    * */
    private Context mContext;
    private AdView.PlacementAdType mPlacementAdType;
    private String mPlacementAdTag;

    // Filled asynchronously by RetrieveAdvertisingId
    private static String mAdvertisingId;

    private String mCreativeId = null;
    /**
     * One HTTP client shared by all instances; post returns at once and the outcome reaches the
     * given response handler later.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    /*
    * Possible argument for the incentivized option
    * */
    private boolean mRewarded = false;
    private EbzRewardInfo mEbzRewardInfo = null;

    private static final String EBZ_URL_PATH = "/mobile/api/getAd.htm";

    /**
     * Replaced by a new form on every fillParams call, so it always holds the most recent
     * request's parameters.
     */
    private RequestParams mParams = new RequestParams();
    // a request asked for before the advertising id is known; sent once it is
    private AsyncHttpResponseHandler mPendingResponseHandler = null;
    /**
     * The static fields below are per-process caches filled lazily by their getters; once non-null
     * they are not read again, even when another Context is passed.
     */
    private static String mSDKVersion;
    private static String mAppId;
    private static String mAppVersion;
    private static String mDeviceLocale;
    private static String mDeviceModel;
    private static String mDeviceType = "Android";
    private static String mAppDeviceFamily = "mobile";
    private static String mPlatformVersion;
    /**
     * Per instance and written by getNetwork; when the network-state permission is not granted it
     * keeps its previous value, which is null on the first request.
     */
    private String mNetwork;
    private static String mSupportedOrientations;
    private static String mCountry;
    private static String mCarrier;
    private static String mLocation;
    private static String[] mInstalledApps;
    private static DisplayMetrics mDisplayMetrics;
    private String[] mKeywords;

    public EbzAdServerClient(Context context,String pPlacementTag, AdView.PlacementAdType placementType){
        super();
        mContext = context;
        mPlacementAdType = placementType;
        mPlacementAdTag = pPlacementTag;
        mCreativeId = null;

        // Each instance starts its own lookup, even when the static id is already known, and its
        // result overwrites the shared value.
        new RetrieveAdvertisingId().execute();
    }

    public void setPlacementTag(String pPlacementTag){
        mPlacementAdTag = pPlacementTag;
    }

    /**
     * A non-null id is sent as cid on every later request; passing null stops sending it, since
     * fillParams starts from an empty form.
     */
    public void forceCreativeId(String creativeId){
        mCreativeId = creativeId;
    }

    /**
     * Set the base URL where the AdServer service is deployed. If the base URL is not set, default URL will be used.
     */
    public static void setBaseUrl(String baseUrl) {
        // Read when each request is posted, so it applies to all instances from the next post
        // onward.
        EbzAdServerClient.mCurrentBaseUrl = baseUrl;
    }

    /**
     * Returns the base URL currently used to reach the AdServer service.
     */
    public static String getBaseUrl() {
        return mCurrentBaseUrl;
    }

    /**
     * Wins over the package name because getAppId only falls back to it while mAppId is null; it
     * applies to every instance.
     */
    public static void forceAppId(String appId) {
        mAppId = appId;
    }

    public void setRewarded(boolean enabled){
        mRewarded = enabled;
    }

    public void setRewardInfo(String userId){
        setRewardInfo(userId,false);
    }

    public void setRewardInfo(String userId, boolean debug){
        mEbzRewardInfo = new EbzRewardInfo(userId, debug);
    }

    public void setKeywords(String[] keywords){
        mKeywords = keywords;
    }

    private String getServerUrl() {
        return mCurrentBaseUrl + EBZ_URL_PATH;
    }

    /**
     * Needs mContext and mPlacementAdType to be non-null, because it calls
     * mPlacementAdType.toString() and reads resources through the context. With rewarded on and no
     * reward info set, incentivized is true but rewardInfo is left out. With rewarded off, any
     * reward info is ignored.
     */
    private void fillParams(){

        // A fresh form each time, so a cid or rewardInfo from an earlier call does not linger
        // after forceCreativeId(null) or setRewarded(false).
        mParams = new RequestParams();
        mParams.put("tagType",mPlacementAdType.toString());
        mParams.put("tag",mPlacementAdTag);

        if(mRewarded){
            mParams.put("incentivized","true");

            if(mEbzRewardInfo != null){
                mParams.put("rewardInfo",mEbzRewardInfo.toJson().toString());
            }
        }else{
            mParams.put("incentivized","false");
        }

        if(mCreativeId != null){

            mParams.put("cid",mCreativeId);
        }

        mParams.put("appId",getAppId(mContext));
        // Only reached once mAdvertisingId is non-null, so this is the retrieved id, or the empty
        // string set when the lookup failed.
        mParams.put("userId",mAdvertisingId);

        mParams.put("screenHeight",String.valueOf(getDisplayMetrics(mContext).heightPixels));
        mParams.put("screenWidth",String.valueOf(getDisplayMetrics(mContext).widthPixels));
        mParams.put("screenScale", String.valueOf(getDisplayMetrics(mContext).densityDpi));
        mParams.put("sdkVersion",getSDKVersion());
        mParams.put("appVersion",getAppVersion(mContext));
        mParams.put("locale",getDeviceLocale(mContext));
        mParams.put("deviceModel",getDeviceModel());
        mParams.put("applicationDeviceFamily",mAppDeviceFamily);
        mParams.put("deviceType",mDeviceType);
        mParams.put("osVersion",getPlatformVersion());
        mParams.put("network",getNetwork(mContext));
        mParams.put("supportedOrientations",getSupportedOrientations(mContext));
        mParams.put("country",getCountry(mContext));
        mParams.put("carrier",getCarrier(mContext));
        mParams.put("location",getLocation(mContext));
        mParams.put("keywords",getKeywords(mContext,mKeywords));
    }

    /**
     * Returns false only when there is no connected active network, and then no request is made.
     * Otherwise it returns true whether the post went out now or was queued for the advertising
     * id, so true does not mean the request has been sent.
     */
    public boolean getAd(AsyncHttpResponseHandler responseHandler){
        ConnectivityManager connMgr = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean validParams;
        if (networkInfo != null && networkInfo.isConnected()) {

            // Only one handler is held: a second call before the id arrives replaces the first,
            // and the first handler never gets a response.
            if (mAdvertisingId == null) {
                mPendingResponseHandler = responseHandler;
            } else {
                fillParams();
                Log.d(LOG_TAG, "getAd : endpoint=" +getServerUrl()+ " params=" + mParams.toString());
                httpClient.post(getServerUrl(),mParams,responseHandler);
            }
            validParams = true;
        } else {
            Log.e(LOG_TAG, "No network connection");
            validParams = false;
        }
        return validParams;
    }

    /**
     * The package name of the first context seen is kept for the process unless forceAppId
     * replaces it.
     */
    public static String getAppId(Context context){
        if(mAppId == null){
            mAppId = context.getPackageName();
        }
        return mAppId;
    }

    public boolean isRewarded(){
        return mRewarded;
    }

    public EbzRewardInfo getRewardInfo(){
        return mEbzRewardInfo;
    }

    private static DisplayMetrics getDisplayMetrics(Context context){
        if(mDisplayMetrics == null){
            mDisplayMetrics = context.getResources().getDisplayMetrics();
        }
        return mDisplayMetrics;
    }

    private static String getSDKVersion(){
        if(mSDKVersion == null){
            mSDKVersion = EbzConstants.BELVABEX_SDK_VERSION;
        }
        return mSDKVersion;
    }

    private static String getAppVersion(Context context){
        if(mAppVersion == null){
            try {
                mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                mAppVersion = "";
                Log.e(LOG_TAG,e.toString());
            }
        }
        return mAppVersion;
    }

    private static String getDeviceLocale(Context context){
        // Stays null, and is tried again on the next call, as long as the configuration has no
        // locale.
        if(mDeviceLocale == null && context.getResources().getConfiguration().locale != null){
            mDeviceLocale = context.getResources().getConfiguration().locale.toString();
        }
        return mDeviceLocale;
    }

    private static String getDeviceModel() {
        if(mDeviceModel == null){
            mDeviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return mDeviceModel;
    }

    private static String getPlatformVersion(){
        if(mPlatformVersion == null){
            mPlatformVersion = ""+ VersionCode.currentApiLevel().getApiLevel();
        }
        return mPlatformVersion;
    }

    @SuppressWarnings("deprecation")
    private String getNetwork(Context context) {
        PackageManager packageManager = context.getPackageManager();


        if (packageManager != null && packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE",context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            try {
                ConnectivityManager theConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                theConnectivity.getActiveNetworkInfo();

                // Mobile is tested first, so a device with both mobile and wifi connected or
                // connecting reports mobile. For example, wifi connected plus mobile data
                // connecting gives mobile.
                if (theConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                        && theConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .isConnectedOrConnecting()) {
                    mNetwork = "mobile";
                } else if (theConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                        && theConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .isConnectedOrConnecting()) {
                    mNetwork = "wifi";
                } else {
                    mNetwork = "unknown";
                }

            } catch (Exception e) {
                e.printStackTrace();
                mNetwork = "unknown";
            }
        } else {
            // mNetwork is left unchanged here, so the request carries whatever an earlier call
            // set, or null.
            Log.e(LOG_TAG,"checkPermission ACCESS_NETWORK_STATE : Permission denied");
        }

        return mNetwork;
    }

    private static String getSupportedOrientations(Context context){
        if(mSupportedOrientations == null){
            mSupportedOrientations = "30";
        }
        return mSupportedOrientations;
    }

    private static String getCountry(Context context){
        if(mCountry == null){
            // Taken from the configuration locale of the first context seen and never refreshed
            // afterward.
            mCountry = context.getResources().getConfiguration().locale.getCountry();
        }
        return mCountry;
    }

    private static String getCarrier(Context context){
        if(mCarrier == null){
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Read once on the first call and kept for the rest of the process.
            mCarrier = telephonyManager.getNetworkOperatorName();
        }
        return mCarrier;
    }

    private static String getLocation(Context context){

        if(mLocation == null){
            // Sends only whether fine location permission is granted, as the string true or false,
            // not a position. It is cached after the first check, so a permission granted later is
            // not reflected.
            if (context.getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                mLocation = "true";
            } else {
                mLocation = "false";
            }
        }

        return mLocation;
    }

    private static String[] getInstalledApps(Context context){

        if(mInstalledApps == null){
            mInstalledApps = new String[]{""};
        }

        return mInstalledApps;
    }

    /**
     * Joins the keywords with commas and no spaces. For example, {"cars","news"} becomes
     * "cars,news". A null or empty array gives an empty string.
     */
    private static String getKeywords(Context context,String[] keywords){
        if(keywords == null){
            return "";
        }else {

            StringBuilder keywordsBuilder = new StringBuilder();
            for(String key : keywords){
                if(keywordsBuilder.length() > 0){
                    keywordsBuilder.append(',');
                }
                keywordsBuilder.append(key);
            }
            return keywordsBuilder.toString();
        }
    }
    /**
     * Fetches the Google advertising id. doInBackground runs on a worker thread and onPostExecute
     * on the UI thread, which is where the shared fields are written.
     */
    protected class RetrieveAdvertisingId extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info info = null;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                e.printStackTrace();
            }

            // Any of the caught failures leaves info null and the result empty, so mAdvertisingId
            // still becomes non-null and later getAd calls post directly.
            String id = "";

            if (info != null) {
                id = info.getId();
            }

            Log.d(LOG_TAG, "Advertising ID retrieved: " + id);

            return id;
        }

        @Override
        protected void onPostExecute(String id) {
            super.onPostExecute(id);
            // Written to the static field, so from now on no instance queues requests.
            mAdvertisingId = id;
            if (mPendingResponseHandler != null) {
                // Sends the request queued by getAd, building the form now so it carries this id
                // and the current settings. The handler is cleared afterward so it is not sent
                // twice.
                fillParams();
                httpClient.post(getServerUrl(),mParams,mPendingResponseHandler);
                mPendingResponseHandler = null;
            }
        }
    }

}

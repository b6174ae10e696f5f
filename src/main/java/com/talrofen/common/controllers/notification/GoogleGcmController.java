/*
 * Registers the device with Google Cloud Messaging. onCreate loads the stored registration id,
 * checks Play Services, and starts background registration when the stored id is empty. The
 * background task writes the new id to the shared regid field and to shared config, so later
 * launches skip registration. GCM_SENDER_ID must be set before onCreate, since the task registers
 * with it.
 */
package com.talrofen.common.controllers.notification;

import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.main.BaseActivity;

import java.io.IOException;

public class GoogleGcmController extends DeviceMessagingController{
	
    public static String GCM_SENDER_ID;
    private GoogleCloudMessaging gcm;
    
    
	public GoogleGcmController(BaseActivity mainAct){
		super(mainAct);
		Logger.debug("GCM -> GoogleGcmController: Initializing");
	}

	@Override
	public void onCreate() {
		Logger.debug("GCM -> GoogleGcmController: onCreate");
		
        regid = BaseAppConfig.getSharedConfigString(PROPERTY_REG_ID);
        
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(mainActivityInstance);
            // Registration runs asynchronously, so on a first launch the log below still shows the
            // empty id.
            if (regid.isEmpty()) {
                registerInBackground();
            }
            Logger.debug("GCM -> GoogleGcmController: RegId:"+regid);
        } else {
            Logger.info("GCM -> GoogleGcmController: No valid Google Play Services APK found.");
        }
	}


    /**
     * Returns true only for SUCCESS; recoverable and unsupported results both return false and
     * differ only in what is logged.
     */
    private boolean checkPlayServices() {
        Logger.debug("GCM -> GoogleGcmController: checkPlayServices");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivityInstance);
        Logger.debug("GCM -> GoogleGcmController: resultCode:"+resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.debug("GCM -> checkPlayServices: UserRecoverableError -> Show dialog");
            } else {
                Logger.debug("GCM -> checkPlayServices: This device is not supported.");

            }
            return false;
        }
        return true;
    }
    
    private void registerInBackground() {
        Logger.debug("GCM -> registerInBackground: Device registration process is starting");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                   // Runs off the main thread because register blocks on the network. On
                   // IOException the stored id is left unchanged and the error is reported.
                   regid = gcm.register(GCM_SENDER_ID);
                   msg = "GCM: Device registered, registration id=" + regid;

                   BaseAppConfig.setSharedConfigString(PROPERTY_REG_ID, regid);
                } catch (IOException ex) {
                   Logger.debug("GCM -> registerInBackground: IOException: " + ex.getMessage());
                   msg = "Error :" + ex.getMessage();
                   BaseActivity.reportError(ex);
                }
                return msg;
            }
        }.execute();
    }
}

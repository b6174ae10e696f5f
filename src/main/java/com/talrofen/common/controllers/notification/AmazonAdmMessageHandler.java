/*
 * Receives Amazon Device Messaging callbacks. A registration stores its id in the shared
 * controller field and in shared config, and each message is posted as a notification and sent on
 * as a broadcast. The static fields notificationIconId, intentActionId and cls must be set before
 * a message arrives, since onMessage resolves its action from a string resource and
 * postNotification uses the icon and the target activity class.
 */
package com.talrofen.common.controllers.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;

public class AmazonAdmMessageHandler extends ADMMessageHandlerBase {
    
    /**
     * The ADM library delivers its broadcasts to this receiver, which hands them on to the handler
     * class named in its constructor.
     */
    public static class AmazonMessageReceiver extends ADMMessageReceiver {

        public AmazonMessageReceiver () {
            super(AmazonAdmMessageHandler.class);
        }
    }
	public AmazonAdmMessageHandler() {
        super(AmazonAdmMessageHandler.class.getName());
    }

	public static int notificationIconId;
	/**
	 * Resource id of a string; onMessage reads it to get the action used by both the notification
	 * intent and the broadcast.
	 */
	public static int intentActionId;
    public static Class<?> cls;
    
    /**
     * A fixed id, so each new message replaces the previous ADM notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 123987456;

    protected void onRegistered(final String newRegistrationId) {
       Logger.debug("ADM -> AmazonADMMessageHandler: onRegistered: " + newRegistrationId);
       // Writing both the static field and shared config lets the controller's next onCreate
       // compare against this id.
       DeviceMessagingController.regid = newRegistrationId;
       BaseAppConfig.setSharedConfigString(DeviceMessagingController.PROPERTY_REG_ID, DeviceMessagingController.regid);
    }

    protected void onUnregistered(final String registrationId) {
       
    }

    protected void onRegistrationError(final String errorId) {
        
    }

    protected void onMessage(final Intent intent) {
    	Logger.debug("ADM -> AmazonADMMessageHandler: onMessage");
    	String intentAction = getString(intentActionId);
        
    	final Bundle extras = intent.getExtras();

    	String msg = extras.getString("message");
    	String title = extras.getString("title");

    	// Missing values are only logged, and processing continues with null text in the
    	// notification and the broadcast.
    	if(msg == null || title == null) {
    	    //log that warning
    		Logger.warn("ADM -> AmazonADMMessageHandler: onMessage:  Unable to extract message data." +
                    "Make sure that msgKey and timeKey values match data elements of your JSON message");
    	}
    	
    	// The extra keys are the literal "message" and "title", the same ones the broadcast below
    	// uses.
    	postNotification("message", "title", intentAction, msg, title);
    	
    	//send a broadcast with the extracted data so an active instance of the app is notified of incoming messages
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(intentAction);
        broadcastIntent.putExtra("message", msg);
        broadcastIntent.putExtra("title", title);

        this.sendBroadcast(broadcastIntent);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void postNotification(final String msgKey, final String titleKey, final String intentAction, final String msg, final String title) {
         
    	final Context context = getApplicationContext();
    	final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	final Notification.Builder notificationBuilder = new Notification.Builder(context);

    	final Intent notificationIntent = new Intent(context, cls);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	notificationIntent.putExtra(msgKey, msg);
    	notificationIntent.putExtra(titleKey, title);
    	notificationIntent.setAction(intentAction + title); //the action makes the intent distinct, so each pending intent is unique
    	
    	// An earlier pending intent with the same title gets this message's extras.
    	final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	// setAutoCancel dismisses the notification when it is tapped, which opens cls with the
    	// message and title extras.
    	final Notification notification = notificationBuilder.setSmallIcon(notificationIconId)
    	          .setContentTitle(title)
    	          .setContentText(msg)
    	          .setContentIntent(pendingIntent)
    	          .setAutoCancel(true)
    	          .getNotification();

    	mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}

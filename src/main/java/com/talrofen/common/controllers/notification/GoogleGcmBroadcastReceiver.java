/*
 * Turns each incoming Google Cloud Messaging broadcast into a notification. onReceive parses a
 * JSON payload from the "message" extra for its message and title, keeps the context for
 * sendNotification, and posts one notification whatever the message type. cls and
 * notificationIconId must be set beforehand, since they give the activity opened on tap and the
 * small icon. A parse failure leaves empty strings, and a posting failure is logged.
 */
package com.talrofen.common.controllers.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talrofen.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGcmBroadcastReceiver extends BroadcastReceiver {
	
	public static Class<?> cls;
	public static int notificationIconId;
	Context ctx;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;
	
    private void sendNotification(String msg, String title) {

        try{
        	mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        	final Intent notificationIntent = new Intent(ctx, cls);

    	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    	                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	// The intent carries no extras, so tapping the notification only brings cls to the
        	// front without any message data.
        	PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        	
        	NotificationCompat.Builder mBuilder;
        	mBuilder =
        	        new NotificationCompat.Builder(ctx)
        	        .setSmallIcon(notificationIconId)
        	        .setContentTitle(title)
        	        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        	        .setContentText(msg);

        	mBuilder.setContentIntent(contentIntent);

        	// The fixed id 1 replaces any earlier notification from this receiver; a failure
        	// while building or posting is logged.
        	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }
        catch (Exception e)
        {
        	Logger.error("GCM -> GoogleGcmBroadcastReceiver: sendNotification failed: " + e);
        }
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.debug("GCM -> GoogleGcmBroadcastReceiver: onReceive");


         // The "message" extra is parsed as a JSON object; a deleted-messages or send-error intent
         // may have none, which reads as an empty object.
         String jsonMessage = intent.getStringExtra("message");
         String title = "";
         String message = "";
         try {
			JSONObject jsonObject = new JSONObject(jsonMessage != null ? jsonMessage : "{}");
			// getString throws when a key is absent, so an empty object leaves both strings empty.
			// If "message" is present but "title" is not, message keeps its value and title stays
			// empty.
			message = jsonObject.getString("message");
			title = jsonObject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Kept in a field because sendNotification reads ctx instead of taking a context argument.
        ctx = context;
        String messageType = gcm.getMessageType(intent);
        
        
        // Each message type, including send errors and deleted-message notices, leads to the same
        // notification.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            sendNotification(message, title);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            sendNotification(message, title);
        } else {
        	sendNotification(message, title);
        }

        setResultCode(Activity.RESULT_OK);
    }
}

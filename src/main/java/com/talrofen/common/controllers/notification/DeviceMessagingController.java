/*
 * Base for push-messaging controllers. Constructing one stores the activity and makes it INSTANCE,
 * so the latest one wins, and the static regid is shared by subclasses and message handlers.
 */
package com.talrofen.common.controllers.notification;

import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;

public abstract class DeviceMessagingController {

	public static DeviceMessagingController INSTANCE;
	public static String regid;
    public static String PROPERTY_REG_ID = "registration_id";
	
	protected BaseActivity mainActivityInstance;
	
	public abstract void onCreate();
	
	public DeviceMessagingController(BaseActivity mainAct){
		INSTANCE = this;
		Logger.debug("DeviceMessaging -> DeviceMessagingController: Initializing");
		mainActivityInstance = mainAct;
	}
	
}

/*
 * Sets up Amazon Device Messaging by loading the stored registration id, returning early when the
 * ADM class cannot be loaded, and otherwise asking ADM to register unless its current id equals
 * the stored one.
 */
package com.talrofen.common.controllers.notification;

import com.amazon.device.messaging.ADM;
import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.main.BaseActivity;

public class AmazonAdmController extends DeviceMessagingController {
	
	private ADM adm;
	
	public AmazonAdmController(BaseActivity mainAct){
		super(mainAct);
		Logger.debug("ADM -> AmazonAdmController: Initializing");
	}

	@Override
	public void onCreate() {
		Logger.debug("ADM -> AmazonAdmController: onCreate");
        regid = BaseAppConfig.getSharedConfigString(PROPERTY_REG_ID);

        // Loading the class by name lets devices without the ADM library leave before any ADM
        // object is constructed.
        try	{
        	Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
        	return;
		}
        
        adm = new ADM(mainActivityInstance);
        final String tempRegId = adm.getRegistrationId();
        if (tempRegId == null|| !tempRegId.equals(regid))
        {
        	adm.startRegister();
        } else {
               Logger.debug("ADM -> Reusing existing regid: " + regid);
        }
	}

}

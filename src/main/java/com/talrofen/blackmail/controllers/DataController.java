/*
 * Turns an incoming intent into app configuration. When a scheme is given, the "settings" query
 * parameter of the intent's data URI goes to AppConfig.loadFromQueryString along with the main
 * activity.
 */
package com.talrofen.blackmail.controllers;

import android.content.Intent;
import android.net.Uri;

import com.talrofen.blackmail.AppConfig;
import com.talrofen.blackmail.MainActivity;
import com.talrofen.common.Logger;

public class DataController {

	private MainActivity mainActivityInstance;

	public DataController(MainActivity mainAct) {
		this.mainActivityInstance = mainAct;
		Logger.debug("DC -> DataController: Initializing");
	}
	

	
	public void controlIntent (String scheme, Intent intent) {
		
		if (scheme != null) {
			Uri myURI = intent.getData();
			
			// Stays "" only when the intent carries no data URI; getQueryParameter can still yield
			// null when the URI has no "settings" parameter.
			String queryString = "";
			if (myURI != null) {
				queryString = myURI.getQueryParameter("settings");				
			}
			
			AppConfig.loadFromQueryString(mainActivityInstance, queryString);
		}
	}

}

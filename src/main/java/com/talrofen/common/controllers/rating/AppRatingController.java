package com.talrofen.common.controllers.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talrofen.common.Logger;
import com.talrofen.common.config.BaseAppConfig;
import com.talrofen.common.main.BaseActivity;

/**
 * App Rating Controller
 *
 */
public class AppRatingController{
	
	public static int LAUNCH_UNTIL_PROMPT;
	public static int DAYS_UNTIL_PROMPT;
	public static String APP_PACKAGE_NAME;
		
	private static Boolean isAllowedByTime = false;// By default rating dialog wont show on first launch, it will respect the days delay
	private static Boolean dontshowagain = true; //Until read from the shared config, no rating is initiated
	
	public AppRatingController(BaseActivity mainAct){
		Logger.debug("AppRating -> AppRatingController: Initializing");
		
		// Statics are re-read on every construction, so the latest instance's reading decides
		// whether the dialog may show.
		dontshowagain = BaseAppConfig.getSharedConfigBoolean("dontshowagain", false);
		
		if(!dontshowagain){
			// The launch count only advances while the user has not opted out; each construction
			// counts as one launch.
			long launch_count = BaseAppConfig.getSharedConfigLong("launch_count",0);
			launch_count++;
			BaseAppConfig.setSharedConfigLong("launch_count", launch_count);
	
			// Get date of first launch		
			long date_firstLaunch = BaseAppConfig.getSharedConfigLong("date_first_launch", 0);
			// Zero marks "never launched"; the first construction records the current time as the
			// first launch.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				BaseAppConfig.setSharedConfigLong("date_first_launch", date_firstLaunch);
			}
					
			// Wait at least n days before opening
			if (launch_count >= LAUNCH_UNTIL_PROMPT) {
				// Example: with DAYS_UNTIL_PROMPT 3, the dialog is allowed 259,200,000 ms after
				// first launch; the 24L keeps the product in long arithmetic.
				isAllowedByTime = System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000);
			}
		}
	}
	
	public Boolean isAllowedToOpenRateDialog(){
		// Both the launch-and-time threshold and the absence of an opt-out are required.
		return (isAllowedByTime && !dontshowagain) ? true:false;
	}
	
	/**
	 * Call this method if you want to show your Alert dialog. There are two validations:
	 * 1. If current time passed the later N days. 2. If the any of options are checked before.
	 * Both are skipped when testWithOutConfig is true.
	 * 
	 * You can add any extra validation into DialogInteface.OnClick event option 
	 */
	public void showRateDialog(final Context mContext, String title, String message, String buttonYesText, String buttonNoText, String buttonLaterText, Boolean testWithOutConfig) {
		Logger.debug("AppRating-> showRateDialog: Checking conditions...");
		if(!testWithOutConfig)
			if(!isAllowedToOpenRateDialog()) //If neither of the conditions for showing rating are met then will not show dialog
				return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable, so the user must pick one of the three buttons to close it.
		builder.setMessage(message).setTitle(title).setIcon(mContext.getApplicationInfo().icon).setCancelable(false)

		.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseAppConfig.setSharedConfigBoolean("dontshowagain", true); //Stop asking Rating after this.
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
				} catch (ActivityNotFoundException e) { // no app store on the device
					BaseActivity.reportError(e);
				}
				dialog.dismiss();
			}
		}).setNeutralButton(buttonLaterText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//If I want to show it later. Then shared preference 'dontshowagain' remains to be false.
				dialog.dismiss();
			}
		}).setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() { //In case the user reject to rate dialog it will never open another rating dialog.
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseAppConfig.setSharedConfigBoolean("dontshowagain", true); //Stop asking Rating after this.
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
	
	
}

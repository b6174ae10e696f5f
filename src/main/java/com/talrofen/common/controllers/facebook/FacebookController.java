/*
 * Wraps the Facebook SDK session for one hosting activity: the constructor restores or creates the
 * active session and opens it at once when a cached token was loaded, and the activity must
 * forward onStart, onStop, onSaveInstanceState and onActivityResult to keep it working. When
 * statusCallback sees the session open it fetches /me and hands the user id and access token to
 * the IFacebookHandler; failed or closed logins have their token cleared. publishFeed stores the
 * post in postParams and shows the feed dialog when the session is open, otherwise it reopens the
 * session through reOpenCallback, which publishes the pending post after /me returns.
 */
package com.talrofen.common.controllers.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.talrofen.common.Logger;
import com.talrofen.common.main.BaseActivity;

/**
 * This controller provides all functionality for facebook integration.
 */
public class FacebookController
{
	/**
	 * Static, so every instance uses the activity from the most recently constructed controller
	 * for session opens, dialogs and toasts.
	 */
	static private BaseActivity mainActivityInstance = null;
	/**
	 * Only activateApp reads this and this class never assigns it, so callers must set it before
	 * activating the app.
	 */
	public static String Facebook_APP_ID = null;
	/**
	 * Pending feed post: set by the public publishFeed, shown by the private one, checked by
	 * reOpenCallback to decide whether to publish, and cleared once the dialog completes.
	 */
	private Bundle postParams = null;
	/**
	 * Receives the user id and access token each time statusCallback sees the session open and /me
	 * returns a user.
	 */
	private IFacebookHandler handler = null;
	
	public FacebookController(BaseActivity mainAct, Bundle savedInstanceState, IFacebookHandler handler)
	{
		Logger.debug("FB -> FacebookController: Initializing");		
		mainActivityInstance = mainAct;
		this.handler = handler;
		
		// activate Facebook logs
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		// Get Active Session
		Session session = Session.getActiveSession();
		
		// Create Active Session, if there is none
		if(session == null)
		{
			// An already active session is left untouched; otherwise a saved bundle is tried
			// first, and because restoreSession can still return null a fresh session is created
			// next.
			if(savedInstanceState != null)
			{
				session = Session.restoreSession(mainActivityInstance, null, statusCallback, savedInstanceState);	
			}
			
			if(session == null)
			{
				session = new Session(mainActivityInstance);
			}
			
			Session.setActiveSession(session);

			// A cached token means the session can open right away with statusCallback instead of
			// waiting for startFacebookLogin.
			if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				session.openForRead(new Session.OpenRequest(mainActivityInstance).setCallback(statusCallback));
			}	
		}
	}
	
	/**
	 * The activity must forward its results here so the SDK login activity can finish the session,
	 * which then fires statusCallback; any exception is logged and reported instead of propagated.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.debug("FB -> onActivityResult: Activity result received -> requestCode="+ requestCode + ", resultCode="+resultCode);
		try
		{
			// Get Current Active Session
			Session session = Session.getActiveSession();
			Logger.debug("FB -> onActivityResult: Facebook Session="+session);
			
			if(session != null)
			{
				Logger.debug("FB -> onActivityResult: Session : " + (session.isOpened()) + ", Token present=" + (session.getAccessToken() != null && session.getAccessToken().length() > 0));
				session.onActivityResult(mainActivityInstance, requestCode, resultCode, data);
			}
		}
		catch(Exception e)
		{
			Logger.debug("JSONException : "+ e.getMessage());
			BaseActivity.reportError(e);
		}
	}
	
	/**
	 * Relies on an active session existing, which the constructor guarantees; paired with onStop
	 * so the callback is attached only while the activity is started.
	 */
	public void onStart()
	{	
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	public void onStop()
	{	
		Session.getActiveSession().removeCallback(statusCallback);
	}
	
	/**
	 * Stores the session in the bundle that the constructor later passes to restoreSession when
	 * the activity is recreated.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	/**
	 * Shared login callback used by the constructor, startFacebookLogin and onStart; only OPENED
	 * leads to the handler.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback()
	{	
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Logger.debug("FB -> loginCallback: Is session opened=" +session.isOpened() + ", State="+state);	
			switch (state)
			{
				case OPENED:
				{
					// The /me request runs asynchronously, so the handler is called later on
					// completion, not from this switch.
					Logger.debug("FB -> loginCallback: Facebook session is opened");								
					// make request to the /me API
					Request.newMeRequest(session, new Request.GraphUserCallback()
					{
						@Override
						public void onCompleted(GraphUser gUser, Response response)
						{
							Logger.debug("FB -> loginCallback -> onCompleted: User data is received -> " + gUser);
							// When no user comes back the handler is never called and the login
							// ends silently.
							if (gUser != null)
							{
								String id = gUser.getId();
								// The token is read from the active session at completion time,
								// not from the session passed to the callback.
								String accessToken = Session.getActiveSession().getAccessToken();
								handler.openGameWithFacebokLogin(id, accessToken);
							}
						}
					}
					).executeAsync();
					break;
				}
				case CLOSED_LOGIN_FAILED:
				{
					Logger.debug("FB -> loginCallback: Facebook login failed");
					// Clearing the token information stops a failed session from being opened
					// again from the cached token.
					Session.getActiveSession().closeAndClearTokenInformation();
					break;
				}
				case CLOSED:
				{
					Logger.debug("FB -> loginCallback: Facebook session is closed");	
					Session.getActiveSession().closeAndClearTokenInformation();
					break;
				}
				default:
				{
					Logger.debug("FB -> loginCallback: SessionState="+state);	
				}
			}
		}
	};
	
	/*Facebook Functions*/
	public void startFacebookLogin()
	{
		Logger.debug("FB -> startFacebookLogin");				
		Session session = Session.getActiveSession();
		
		// A session that was never opened can be opened directly; a closed one cannot, so
		// openActiveSession creates a new active session with the login UI allowed.
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(mainActivityInstance).setCallback(statusCallback));
		}
		else
		{
			Session.openActiveSession(mainActivityInstance, true, statusCallback);
		}
	}
	
	public void endSession()
	{
		Logger.debug("FB -> endSession");
		Session session = Session.getActiveSession();
		// Already closed sessions are skipped, so calling this twice is harmless.
		if (!session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}
	}
	
	public void activateApp()
	{
		Logger.debug("FB -> activateApp");
		// Call facebook API for activateApp
		AppEventsLogger.activateApp(mainActivityInstance, Facebook_APP_ID);
	}
	
	// Re-open the active session; a pending feed is published once it is open
	public void openActiveSession()
	{
		Logger.debug("FB -> openActiveSession");
		// Passes reOpenCallback, whose only follow-up is publishing a pending feed post.
		Session.openActiveSession(mainActivityInstance, true, reOpenCallback);
	}
	
	private Session.StatusCallback reOpenCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			// Called on every state change; only open states trigger the /me request.
			if (session.isOpened())
			{
				Logger.debug("FB -> reOpenCallback: Facebook session is re-opened");
				// make request to the /me API
				Request.newMeRequest(session, new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(GraphUser gUser, Response response)
					{
						Logger.debug("FB -> reOpenCallback -> onCompleted: User data is received -> " + gUser);
						// A null postParams means no post is waiting, so nothing is shown.
						if (gUser != null && postParams != null)
						{
							publishFeed();
						}
					}
				}
				).executeAsync();
			}
		}
	};	
	
	// Facebook feed publish dialog
	public void publishFeed(String caption, String name, String description, String pictureURL, String invitationLink)
	{
		Logger.debug("FB -> publishFeed: caption="+caption);
		
        // A new call replaces any post still pending from an earlier call.
        this.postParams = new Bundle();
        this.postParams.putString("caption", caption);
        this.postParams.putString("name", name);
        this.postParams.putString("description", description);
        this.postParams.putString("picture", pictureURL);
        this.postParams.putString("link", invitationLink);

		Session session = Session.getActiveSession();
		// With no open session the stored parameters wait until reOpenCallback publishes them.
		if (session != null && session.isOpened())
		{
			this.publishFeed();
		}
		else
		{
			// this is reopen active session
			this.openActiveSession();
		}
	}
	
	private void publishFeed()
	{
		Logger.debug("FB -> publishFeed");
		Session session = Session.getActiveSession();
		// If the session is not open nothing is shown and postParams stays pending.
		if (session != null && session.isOpened())
		{
			// The dialog is built from the stored bundle keys caption, name, description, picture
			// and link.
			WebDialog.FeedDialogBuilder b = new WebDialog.FeedDialogBuilder(mainActivityInstance, session, this.postParams);
			b.setOnCompleteListener(new WebDialog.OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					 // A post_id means the story was posted; no error without a post_id, or a
					 // cancel exception, counts as cancelled; any other error shows the failure
					 // toast.
					 if (error == null) {
					        // When the story is posted, echo the success
					        // and the post Id.
					        final String postId = values.getString("post_id");
					        if (postId != null) {
					            Toast.makeText(mainActivityInstance,
					                "Posted story, id: "+postId,
					                Toast.LENGTH_SHORT).show();
					        } else {
					            // User clicked the Cancel button
					            Toast.makeText(mainActivityInstance.getApplicationContext(), 
					                "Publish cancelled", 
					                Toast.LENGTH_SHORT).show();
					        }
					    } else if (error instanceof FacebookOperationCanceledException) {
					        // User clicked the "x" button
					        Toast.makeText(mainActivityInstance.getApplicationContext(), 
					            "Publish cancelled", 
					            Toast.LENGTH_SHORT).show();
					    } else {
					        // Generic, ex: network error
					        Toast.makeText(mainActivityInstance.getApplicationContext(), 
					            "Error posting story", 
					            Toast.LENGTH_SHORT).show();
					    }
					    // Cleared in every outcome so a later reopen does not publish the same
					    // post again.
					    FacebookController.this.postParams = null;					
				}
			});			

			WebDialog feedDialog = b.build();	    			
			feedDialog.show();
		}
	}
	
	
}

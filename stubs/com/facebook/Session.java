/*
 * Stand-in for the Facebook SDK 3 Session (not the vendor's code). A session starts CREATED (or CREATED_TOKEN_LOADED
 * when restored from a saved Bundle with a token). openForRead on a CREATED session starts the login for a result:
 * an activity intent with the action LOGIN_ACTION, started with LOGIN_REQUEST_CODE on the request's Activity (no login
 * activity is shipped). The login's result, given to onActivityResult, opens the session when it is RESULT_OK with a
 * non-empty EXTRA_ACCESS_TOKEN (and EXTRA_USER_ID); a canceled result or one without a token fails the login
 * (CLOSED_LOGIN_FAILED). Every state change is told to the session's callbacks at once, on the calling thread.
 * Nothing is cached on the device: token and state only outlive the session through saveSession/restoreSession.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	/** Action of the login intent that openForRead starts. */
	public static final String LOGIN_ACTION = "com.facebook.standin.LOGIN";
	/** Request code the login intent is started with. */
	public static final int LOGIN_REQUEST_CODE = 0xface;
	/** Extras of the login's result. */
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.standin.ACCESS_TOKEN";
	public static final String EXTRA_USER_ID = "com.facebook.standin.USER_ID";

	private static final String SAVED_SESSION_KEY = "com.facebook.standin.Session";
	private static final String TAG = "FacebookSDK";

	private static Session activeSession = null;

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity)
		{
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}
	}

	private SessionState state = SessionState.CREATED;
	private String accessToken = null;
	private String userId = null;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * The context is ignored: the SDK's Session reads the application id from the manifest and
	 * loads its token cache here.
	 */
	public Session(Context context)
	{
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	/**
	 * Returns null when the bundle holds no saved session. A saved token comes back as CREATED_TOKEN_LOADED.
	 * The caching strategy is not used (nothing is cached on the device).
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle)
	{
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVED_SESSION_KEY);
		if (saved == null)
			return null;
		Session session = new Session(context);
		session.accessToken = saved.getString(EXTRA_ACCESS_TOKEN);
		session.userId = saved.getString(EXTRA_USER_ID);
		if (session.accessToken != null)
			session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	/** Saves the token and user id of an open session (or one with a loaded token) into the bundle. */
	public static void saveSession(Session session, Bundle bundle)
	{
		if (session == null || bundle == null)
			return;
		Bundle saved = new Bundle();
		if (session.isOpened() || session.state == SessionState.CREATED_TOKEN_LOADED) {
			saved.putString(EXTRA_ACCESS_TOKEN, session.accessToken);
			saved.putString(EXTRA_USER_ID, session.userId);
		}
		bundle.putBundle(SAVED_SESSION_KEY, saved);
	}

	/** Makes a new active session and opens it with the login; without login UI nothing opens (no cached token). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final SessionState getState()
	{
		return state;
	}

	public final boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public final boolean isClosed()
	{
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final String getAccessToken()
	{
		return accessToken;
	}

	String getUserId()
	{
		return userId;
	}

	public final void addCallback(StatusCallback callback)
	{
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback)
	{
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/** A loaded token opens at once; a new session starts the login. Open or closed sessions cannot be opened. */
	public final void openForRead(OpenRequest openRequest)
	{
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Cannot open a session that is " + state);
		addCallback(openRequest.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
			return;
		}
		setState(SessionState.OPENING, null);
		openRequest.activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
	}

	/** Takes the login's result; returns false for results that are not the pending login's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != LOGIN_REQUEST_CODE || state != SessionState.OPENING)
			return false;
		String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_CANCELED) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login canceled"));
		} else if (resultCode != Activity.RESULT_OK || token == null || token.length() == 0) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login failed: no access token"));
		} else {
			accessToken = token;
			userId = data.getStringExtra(EXTRA_USER_ID);
			setState(SessionState.OPENED, null);
		}
		return true;
	}

	public final void closeAndClearTokenInformation()
	{
		accessToken = null;
		userId = null;
		if (!isClosed())
			setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception)
	{
		state = newState;
		boolean showToken = Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Log.d(TAG, "Session state=" + newState + ", token=" + (accessToken == null ? "none" : showToken ? accessToken : "ACCESS_TOKEN_REMOVED"));
		List<StatusCallback> copy;
		synchronized (callbacks) {
			copy = new ArrayList<StatusCallback>(callbacks);
		}
		// Callbacks run before setState returns; the SDK posts them through a Handler instead.
		for (StatusCallback callback : copy)
			callback.call(this, newState, exception);
	}

	@Override
	public String toString()
	{
		return "Session{state=" + state + "}";
	}
}

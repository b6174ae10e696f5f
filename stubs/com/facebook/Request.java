/*
 * Stand-in for the Facebook SDK 3 Request (not the vendor's code): the /me request answered from the session's own
 * login (its user id), with no network. The answer is read when the request is executed and delivered on the main
 * thread; a session that is not open answers no user and an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback)
	{
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(session, callback);
	}

	/**
	 * Returns nothing, unlike the SDK's executeAsync, which returns a RequestAsyncTask.
	 */
	public void executeAsync()
	{
		final GraphUser user;
		final Response response;
		if (session != null && session.isOpened() && session.getUserId() != null) {
			user = new GraphUser(session.getUserId());
			response = new Response(null);
		} else {
			user = null;
			response = new Response(new FacebookException("Session is not open"));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (callback != null)
					callback.onCompleted(user, response);
			}
		});
	}
}

/*
 * Stand-in for the Facebook SDK 3 WebDialog (not the vendor's code): the feed dialog is a plain android Dialog that
 * lists its parameters (one TextView per parameter, tagged with the parameter's name, text "name: value") and
 * completes through its own two buttons: "Post" gives a Bundle with a new "post_id", "Cancel" (or backing out)
 * gives FacebookOperationCanceledException. Nothing is sent anywhere.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	private static final AtomicLong postCount = new AtomicLong();

	private OnCompleteListener listener;
	private boolean completed = false;

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener)
	{
		super(context);
		this.listener = listener;
		setTitle("Feed");

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				TextView line = new TextView(context);
				line.setTag(key);
				line.setText(key + ": " + parameters.getString(key));
				layout.addView(line);
			}
		}
		layout.addView(button(context, "Post"));
		layout.addView(button(context, "Cancel"));
		setContentView(layout);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				complete(null, new FacebookOperationCanceledException("Feed dialog canceled"));
			}
		});
	}

	private Button button(Context context, final String label)
	{
		Button button = new Button(context);
		button.setText(label);
		button.setTag(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (label.equals("Post")) {
					Bundle values = new Bundle();
					values.putString("post_id", "standin_post_" + postCount.incrementAndGet());
					complete(values, null);
				} else {
					complete(null, new FacebookOperationCanceledException("Feed dialog canceled"));
				}
				dismiss();
			}
		});
		return button;
	}

	private void complete(Bundle values, FacebookException error)
	{
		if (completed)
			return;
		completed = true;
		if (listener != null)
			listener.onComplete(values, error);
	}

	public static class FeedDialogBuilder
	{
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters)
		{
			this.context = context;
			// The session is ignored; the SDK's builder rejects a null session or one that is not
			// open.
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(context, parameters, listener);
		}
	}
}

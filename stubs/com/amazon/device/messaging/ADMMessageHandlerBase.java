/* Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not the vendor's code): an
 * IntentService that hands REGISTRATION intents to onRegistered, onUnregistered or
 * onRegistrationError and RECEIVE intents to onMessage, on its worker thread. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onMessage(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ADM.ACTION_REGISTRATION.equals(action)) {
			if (intent.hasExtra(ADM.EXTRA_ERROR)) {
				onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
			} else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
				onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
			} else {
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
			}
		} else if (ADM.ACTION_RECEIVE.equals(action)) {
			onMessage(intent);
		}
	}
}

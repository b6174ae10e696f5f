/* Stand-in for Amazon Device Messaging's ADMMessageReceiver (not the vendor's code): starts the
 * app's ADMMessageHandlerBase service with each ADM broadcast it receives. */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<? extends ADMMessageHandlerBase> serviceClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, serviceClass);
		context.startService(service);
	}
}

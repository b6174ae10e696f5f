/* Stand-in for the Facebook SDK 3 Settings (not the vendor's code): the enabled logging behaviours. */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings
{
	private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

	public static void addLoggingBehavior(LoggingBehavior behavior)
	{
		synchronized (loggingBehaviors) {
			loggingBehaviors.add(behavior);
		}
	}

	static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior)
	{
		synchronized (loggingBehaviors) {
			return loggingBehaviors.contains(behavior);
		}
	}
}

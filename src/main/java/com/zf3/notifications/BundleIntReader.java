/*
 * Reads an int whatever type it was stored as by parsing its string form, so both the string "5"
 * and the integer 5 give 5. Absent or non-numeric values return the default, and non-numeric ones
 * are also logged.
 */
package com.zf3.notifications;

import android.os.Bundle;
import android.util.Log;

public class BundleIntReader {
	public static int getIntOrDefault(Bundle bundle, String key, int defaultValue) {
		int parsed = defaultValue;

		Object data = bundle.get(key);
		if (data != null) {
			try {
				parsed = Integer.parseInt(data.toString());
			} catch (NumberFormatException e) {
				Log.e("Notifications", String.format(
						"Notification data has an \"%s\" but it doesn't look like an integer value. " +
								"Seems like someone misuses it.", key), e);
			}
		}

		return parsed;
	}
}

/*
 * Callback contract: handles a command and returns an optional JSON reply.
 */
package org.quabeza.lib.smscommunicate;

import android.content.Context;

import org.json.JSONObject;

public interface Executor {
	public JSONObject execute(Context context, int from_device_id, int count, JSONObject command);
}

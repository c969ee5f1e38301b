/*
 * A runnable example written as a JUnit test. It stubs the phone's SMS service and registers a
 * "ping" executor that answers with the received text and the sender's device id. It then hands
 * one received SMS, without its header, to the shared handler. Finally it prints the reply
 * captured by Robolectric's SmsManager shadow and every row of the command log.
 */
package org.quabeza.lib.smscommunicate.example;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.telephony.SmsManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import com.android.internal.telephony.ISms;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quabeza.lib.smscommunicate.CommandHandler;
import org.quabeza.lib.smscommunicate.Initializer;
import org.quabeza.lib.smscommunicate.Recorder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

/**
 * Plays an app that answers "ping" by SMS: run with `mvn -q test -Dtest=PingExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class PingExample {
	/**
	 * The header is cut from the incoming text before handling and starts each reply.
	 */
	private static final String HEADER = "PING1:";

	public static class PingInitializer extends Initializer {
		@Override
		public void init(Context context) {
			Recorder.init(context, "ping-example.db");
			CommandHandler.command_header = HEADER;
			CommandHandler.init(context).addExecutor("ping", (ctx, from_device_id, count, command) -> {
				try {
					// put declares the checked JSONException; returning null in that case means no
					// reply is sent.
					return new JSONObject().put("pong", command.optString("text")).put("from", from_device_id);
				} catch (JSONException e) {
					return null;
				}
			});
		}
	}

	@Test
	public void run() {
		// SmsManager.divideMessage asks the phone's SMS service, which Robolectric lacks, for its subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
				method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
		// The stub is registered before initialisation, so it is in place before any reply is
		// sent.
		new PingInitializer().init(RuntimeEnvironment.getApplication());

		String sms = HEADER + "{\"sys\":{\"cmd\":\"ping\",\"cnt\":0},\"usr\":{\"text\":\"hello\"}}";
		System.out.println("received from +15550100: " + sms);
		// receiveCommand takes only the JSON, so the header is removed by its length.
		CommandHandler.getSharedCommandHandler().receiveCommand("+15550100", sms.substring(HEADER.length()));

		TextMultipartParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		System.out.println("sent to " + sent.getDestinationAddress() + ": " + String.join("", sent.getParts()));

		Recorder recorder = Recorder.getSharedRecorder();
		SQLiteDatabase db = recorder.getWritableDatabase();
		System.out.println("command log [id, timestamp, role, count, device_id, command, content]:");
		// Each row follows the column order printed just above.
		for (Object[] row : recorder.getAllCommands(db))
			System.out.println("  " + Arrays.toString(row));
	}
}

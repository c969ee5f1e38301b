package org.quabeza.lib.smscommunicate.example;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/**
 * Plays an app that answers "ping" by SMS: run with `mvn -q test -Dtest=PingExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class PingExample {
	private static final String HEADER = "PING1:";

	public static class PingInitializer extends Initializer {
		@Override
		public void init(Context context) {
			Recorder.init(context, "ping-example.db");
			CommandHandler.command_header = HEADER;
			CommandHandler.init(context).addExecutor("ping", (ctx, from_device_id, count, command) -> {
				try {
					return new JSONObject().put("pong", command.optString("text")).put("from", from_device_id);
				} catch (JSONException e) {
					return null;
				}
			});
		}
	}

	@Test
	public void run() {
		new PingInitializer().init(RuntimeEnvironment.getApplication());

		String sms = HEADER + "{\"sys\":{\"cmd\":\"ping\",\"cnt\":0},\"usr\":{\"text\":\"hello\"}}";
		System.out.println("received from +15550100: " + sms);
		CommandHandler.getSharedCommandHandler().receiveCommand("+15550100", sms.substring(HEADER.length()));

		TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		System.out.println("sent to " + sent.getDestinationAddress() + ": " + sent.getText());

		Recorder recorder = Recorder.getSharedRecorder();
		SQLiteDatabase db = recorder.getWritableDatabase();
		System.out.println("command log [id, timestamp, role, count, device_id, command, content]:");
		for (Object[] row : recorder.getAllCommands(db))
			System.out.println("  " + Arrays.toString(row));
	}
}

/*
 * Turns incoming SMS text into commands and dispatches each one to an Executor registered under
 * its "cmd" name. The text must be a JSON object with a "sys" part (holding "cmd" and the counter
 * "cnt") and a "usr" payload. Each received command is logged through the shared Recorder under
 * the sender's device id, and its counter is incremented before dispatch. When an executor returns
 * a JSON object, that object is logged as a transmitted command and sent back by SMS to the
 * device's stored number, so Recorder.init must have run before any command arrives.
 */
package org.quabeza.lib.smscommunicate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler {
	public static final String LOG_TAG = "CommandHandler"; 
	/**
	 * Prepended to every outgoing SMS body; by default nothing is added.
	 */
	public static String command_header = "";

	private static CommandHandler handler = null;
	
	private HashMap<String, Executor> executors;
	private Context context;
	
	/**
	 * Only the first call with a non-null context creates the shared instance; every later call
	 * returns it, and calls made before that return null.
	 */
	public static synchronized CommandHandler init(Context context) {
		if (handler == null)
			if (context != null)
				handler = new CommandHandler(context);
		return handler;
	}
	
	public static CommandHandler getSharedCommandHandler() {
		return handler;
	}
	
	private CommandHandler(Context context) {
		this.context = context;
		this.executors = new HashMap<String, Executor>();
	}
	
	/**
	 * Registering the same command name again replaces the earlier executor; returning this allows
	 * chained registrations.
	 */
	public CommandHandler addExecutor(String command, Executor executor) {
		this.executors.put(command, executor);
		return this;
	}
	
	/**
	 * Bad JSON, or a missing "sys", "usr", "cmd" or "cnt", throws JSONException, which is caught
	 * and printed, so nothing is recorded or executed.
	 */
	public void receiveCommand(String address, String raw_text) { // address is phone number 
		Log.d(LOG_TAG, "into receiveCommand");
		try {
			JSONObject json = parseCommand(raw_text);
			JSONObject sys_json = json.getJSONObject("sys");
			JSONObject usr_json = json.getJSONObject("usr");
			String command = sys_json.getString("cmd");
			
			Recorder sql = Recorder.getSharedRecorder();
			SQLiteDatabase db = sql.getWritableDatabase();
			int from_device_id = sql.getDeviceIdByPhonenumberOrCreate(db, address);
			
			// The incoming row keeps the counter as received; role false marks it as received.
			sql.saveCommand(db, false, from_device_id, sys_json, usr_json);
			db.close();
			
			// For example, an incoming "cnt" of 3 reaches the executor as 4, and any reply carries
			// 4 in its "sys" part.
			sys_json.put("cnt", sys_json.getInt("cnt") + 1);
			executeCommand(command, from_device_id, sys_json, usr_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave receiveCommand");
	}
	

	private JSONObject parseCommand(String raw_text) throws JSONException  {
		return new JSONObject(raw_text);
	}
	
	/**
	 * Starts an exchange locally: no incoming row is saved and the counter is used as given.
	 */
	public void execute(String command, int device_id, int count, JSONObject usr_json) {
		JSONObject sys_json = new JSONObject();
		try {
			sys_json.put("cnt", count);
			sys_json.put("cmd", command);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		executeCommand(command, device_id, sys_json, usr_json);
	}
	
	private void executeCommand(String command, int device_id, JSONObject sys_json, JSONObject usr_json) {
		Executor executor;
		JSONObject usr_json_new;
		// A command with no registered executor is ignored.
		if ((executor = executors.get(command)) != null) {
			try {
				usr_json_new = executor.execute(context, device_id, sys_json.getInt("cnt"), usr_json);
				// A null result means the executor wants no reply, so nothing is recorded or sent.
				if (usr_json_new != null) {
					/**
					 * JSONObject[
					 * 		"usr": JSONObject[...],
					 * 		"sys": JSONObject[...]
					 * ]
					 */
					JSONObject wrap_json = new JSONObject();  
					wrap_json.put("usr", usr_json_new).put("sys", sys_json);
					Recorder sql = Recorder.getSharedRecorder();
					SQLiteDatabase db = sql.getWritableDatabase();
					// Index 2 of a device row is the phone number, following the order of
					// DEVICES_TABLE_COLUMNS.
					String address = (String) sql.getDeviceById(db, device_id)[2];
					sql.saveCommand(db, true, device_id, sys_json, usr_json_new);
					db.close();
					sendSmsWithProgramIdentifier(address, wrap_json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} 
	
	private void sendSmsWithProgramIdentifier(String address, JSONObject json) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the text into SMS-sized parts; they are sent as one multipart
		// message with no sent or delivery intents.
		ArrayList<String> parts = smsManager.divideMessage(command_header + json.toString());
		smsManager.sendMultipartTextMessage(address, null, parts, null, null);
	}
}

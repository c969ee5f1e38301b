/*
 * Robolectric tests for the library's SQLite recorder, which keeps a device table and a command
 * log, and for its command handler, which parses incoming JSON commands, runs registered
 * executors, logs both sides and replies by SMS. setUp clears both static singletons, runs a test
 * initializer that registers a "ping" and a "quiet" executor, and stubs the phone's SMS binder
 * service so that sending works in the sandbox. Each reply is read back as the shadow SmsManager's
 * last multipart message. The ping executor writes ping_count, so tests can see the count it was
 * handed.
 */
package org.quabeza.lib.smscommunicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.telephony.SmsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;

import com.android.internal.telephony.ISms;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quabeza.lib.smscommunicate.Exception.SmscCommandNotFoundException;
import org.quabeza.lib.smscommunicate.Exception.SmscDeviceExistsException;
import org.quabeza.lib.smscommunicate.Exception.SmscDeviceNotFoundException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class SmsCommunicateTest {
	/**
	 * Set as CommandHandler.command_header; replies are expected to begin with it, and
	 * executeSendsReplyToDevice strips HEADER.length() characters before parsing the JSON.
	 */
	private static final String HEADER = "SMSC:";
	private static final String PHONE = "+15550001";

	/**
	 * The receive test expects an incoming cnt of 3 to reach the executor as 4.
	 */
	private int ping_count;
	private Recorder recorder;
	private SQLiteDatabase db;

	/** The app's own set-up: a "ping" executor that answers, a "quiet" one that answers null. */
	private class TestInitializer extends Initializer {
		@Override
		public void init(Context context) {
			Recorder.init(context, "smsc-test.db");
			CommandHandler.command_header = HEADER;
			// An executor gets the context, the sender's device id, the count and the "usr"
			// object; returning null means no reply SMS, as receiveCommandWithoutReplySendsNothing
			// expects.
			CommandHandler.init(context)
				.addExecutor("ping", (ctx, from_device_id, count, command) -> {
					ping_count = count;
					// optString gives "" when "n" is absent, so the reply is always {"pong": ...}.
					return new JSONObject(Collections.singletonMap("pong", command.optString("n")));
				})
				.addExecutor("quiet", (ctx, from_device_id, count, command) -> null);
		}
	}

	@Before
	public void setUp() throws Exception {
		// the singletons outlive a test in the sandbox; each test starts on its own context and database
		for (Field field : new Field[]{Recorder.class.getDeclaredField("recorder"),
				CommandHandler.class.getDeclaredField("handler")}) {
			// Both fields are private statics, so access must be opened before they can be set to
			// null.
			field.setAccessible(true);
			field.set(null, null);
		}
		new TestInitializer().init(RuntimeEnvironment.getApplication());
		recorder = Recorder.getSharedRecorder();
		db = recorder.getWritableDatabase();
		// SmsManager.divideMessage asks the phone's SMS service, which Robolectric lacks, for its subscription
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
				method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
		// Without this, lastSms() could return a message from an earlier send, and the null checks
		// for "nothing sent" would not hold.
		Shadows.shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	private static TextMultipartParams lastSms() {
		return Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	/**
	 * Joining the parts recovers the full text no matter how divideMessage split it.
	 */
	private static String text(TextMultipartParams sms) {
		return String.join("", sms.getParts());
	}

	@Test
	public void setUpSharesRecorderAndHandlerAndCreatesTables() {
		assertNotNull(recorder);
		// A second init with another file name must hand back the same instance, so later calls
		// ignore their arguments.
		assertSame(recorder, Recorder.init(RuntimeEnvironment.getApplication(), "other.db"));
		assertSame(CommandHandler.getSharedCommandHandler(), CommandHandler.init(null));
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Devices','Commands')", null);
		// A count of 2 means both tables exist right after setUp.
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void receiveCommandRunsExecutorLogsAndRepliesBySms() throws Exception {
		CommandHandler.getSharedCommandHandler().receiveCommand(PHONE,
				"{\"sys\":{\"cmd\":\"ping\",\"cnt\":3},\"usr\":{\"n\":\"a\"}}");

		assertEquals(4, ping_count);
		db = recorder.getWritableDatabase();
		Object[][] devices = recorder.getAllDevices(db);
		assertEquals(1, devices.length);
		assertTrue(((String) devices[0][1]).startsWith("New Device"));
		assertEquals(PHONE, devices[0][2]);
		Object[][] commands = recorder.getAllCommands(db);
		assertEquals(2, commands.length);
		// Role 0 is the incoming row with count 3 and the "usr" content; role 1 is the reply with
		// count 4 and the executor's output.
		assertCommand(commands[0], 0, 3, devices[0][0], "ping", "{\"n\":\"a\"}");
		assertCommand(commands[1], 1, 4, devices[0][0], "ping", "{\"pong\":\"a\"}");

		TextMultipartParams sms = lastSms();
		assertEquals(PHONE, sms.getDestinationAddress());
		// An exact string match, so it depends on the key order the reply's JSONObject prints.
		assertEquals(HEADER + "{\"usr\":{\"pong\":\"a\"},\"sys\":{\"cmd\":\"ping\",\"cnt\":4}}", text(sms));

		// a reply longer than one SMS is sent in parts
		String n = "b".repeat(200);
		CommandHandler.getSharedCommandHandler().receiveCommand(PHONE,
				"{\"sys\":{\"cmd\":\"ping\",\"cnt\":0},\"usr\":{\"n\":\"" + n + "\"}}");
		sms = lastSms();
		assertTrue(sms.getParts().size() > 1);
		assertEquals(HEADER + "{\"usr\":{\"pong\":\"" + n + "\"},\"sys\":{\"cmd\":\"ping\",\"cnt\":1}}", text(sms));
	}

	@Test
	public void receiveCommandWithoutReplySendsNothing() {
		CommandHandler handler = CommandHandler.getSharedCommandHandler();
		// No executor is registered for "unknown", yet the test expects it to be logged and no SMS
		// to be sent.
		handler.receiveCommand(PHONE, "{\"sys\":{\"cmd\":\"unknown\",\"cnt\":0},\"usr\":{}}");
		handler.receiveCommand(PHONE, "{\"sys\":{\"cmd\":\"quiet\",\"cnt\":0},\"usr\":{}}");
		db = recorder.getWritableDatabase();
		// One incoming row each and no reply rows; both came from one phone, so only one device
		// was created.
		assertEquals(2, recorder.getAllCommands(db).length);
		assertEquals(1, recorder.getAllDevices(db).length);
		assertNull(lastSms());

		// Text that is not JSON is expected to add no row and send nothing.
		handler.receiveCommand(PHONE, "not json");
		db = recorder.getWritableDatabase();
		assertEquals(2, recorder.getAllCommands(db).length);
		assertNull(lastSms());
	}

	@Test
	public void executeSendsReplyToDevice() throws Exception {
		recorder.createDevice(db, "pump", PHONE);
		// The device already exists, so this returns its id instead of creating another.
		int device_id = recorder.getDeviceIdByPhonenumberOrCreate(db, PHONE);

		CommandHandler.getSharedCommandHandler().execute("ping", device_id, 7, new JSONObject().put("n", "b"));

		assertEquals(7, ping_count);
		db = recorder.getWritableDatabase();
		Object[][] commands = recorder.getAllCommands(db);
		assertEquals(1, commands.length);
		// execute logs only the reply row (role 1), and it keeps the count it was given, 7,
		// unchanged.
		assertCommand(commands[0], 1, 7, device_id, "ping", "{\"pong\":\"b\"}");
		TextMultipartParams sms = lastSms();
		assertEquals(PHONE, sms.getDestinationAddress());
		// Only "usr" is compared after parsing, so key order does not matter here.
		assertEquals("{\"pong\":\"b\"}", new JSONObject(text(sms).substring(HEADER.length())).getString("usr"));
	}

	@Test
	public void devicesAreCreatedFoundRenamedAndDeleted() {
		// An empty name is expected to be replaced by a default starting with "New device".
		recorder.createDevice(db, "", PHONE);
		recorder.createDevice(db, "pump", "+15550002");
		try {
			recorder.createDevice(db, "again", PHONE);
			fail("a phone number that is already there");
		} catch (SmscDeviceExistsException e) {
		}
		Object[][] devices = recorder.getAllDevices(db);
		assertEquals(2, devices.length);
		assertTrue(((String) devices[0][1]).startsWith("New device"));

		int id = recorder.getDeviceIdByPhonenumberOrCreate(db, "+15550002");
		// A second lookup of the same number must give the same id, not a new row.
		assertEquals(id, recorder.getDeviceIdByPhonenumberOrCreate(db, "+15550002"));
		// The apostrophe checks that names are stored with quoting intact.
		recorder.changeDeviceNameById(db, id, "it's renamed");
		Object[] device = recorder.getDeviceById(db, id);
		assertEquals(id, device[0]);
		assertEquals("it's renamed", device[1]);
		assertEquals("+15550002", device[2]);
		try {
			recorder.changeDeviceNameById(db, 999, "none");
			fail("an unknown device");
		} catch (SmscDeviceNotFoundException e) {
		}

		recorder.deleteDeviceById(db, id);
		recorder.deleteDeviceByPhonenumber(db, PHONE);
		assertEquals(0, recorder.getAllDevices(db).length);
	}

	@Test
	public void commandLogIsSavedReadAndDeleted() throws Exception {
		JSONObject sys = new JSONObject().put("cmd", "ping").put("cnt", 2);
		// The boolean picks the role: false is logged as 0 (incoming) and true as 1, as the check
		// on the first row shows.
		recorder.saveCommand(db, false, 1, sys, new JSONObject().put("n", "x"));
		recorder.saveCommand(db, true, 2, sys, new JSONObject());
		recorder.saveCommand(db, true, 1, sys, new JSONObject());

		Object[][] all = recorder.getAllCommands(db);
		assertEquals(3, all.length);
		assertEquals(2, recorder.getCommandsByDeviceId(db, 1).length);
		Object[] first = recorder.getCommandByCommandId(db, (Integer) all[0][0]);
		assertCommand(first, 0, 2, 1, "ping", "{\"n\":\"x\"}");
		// String.valueOf accepts the column whether it comes back as a number or as text; being
		// within 60 seconds of now in seconds rules out milliseconds.
		long seconds = Long.parseLong(String.valueOf(first[1]));
		assertTrue("timestamp in seconds: " + first[1], Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
		try {
			recorder.getCommandByCommandId(db, 999);
			fail("an unknown command");
		} catch (SmscCommandNotFoundException e) {
		}

		// Deleting row 1 (device 2) leaves device 1's two rows, which deleteCommandsByDeviceId
		// then removes.
		recorder.deleteCommandById(db, (Integer) all[1][0]);
		assertEquals(2, recorder.getAllCommands(db).length);
		recorder.deleteCommandsByDeviceId(db, 1);
		assertEquals(0, recorder.getAllCommands(db).length);
	}

	@Test
	public void clearEmptiesBothTables() throws Exception {
		recorder.createDevice(db, "pump", PHONE);
		recorder.saveCommand(db, false, 1, new JSONObject().put("cmd", "ping").put("cnt", 0), new JSONObject());
		recorder.deleteDevicesAndCommandsTable(db);
		assertEquals(0, recorder.getAllDevices(db).length);
		assertEquals(0, recorder.getAllCommands(db).length);
	}

	/**
	 * Row layout: 0 id, 1 timestamp, 2 role, 3 count, 4 device id, 5 command name, 6 content JSON.
	 */
	private static void assertCommand(Object[] row, int role, int count, Object device_id, String command, String content) {
		assertEquals(role, row[2]);
		assertEquals(count, row[3]);
		assertEquals(device_id, row[4]);
		assertEquals(command, row[5]);
		assertEquals(content, row[6]);
	}
}

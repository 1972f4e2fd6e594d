/*
 * Base class for Robolectric screen tests backed by a local HTTP server run from
 * stubs/StandIn.java, which is started once per JVM and reset before each test. Static helpers
 * drive the UI from the test thread: until and drain run the main looper so that background
 * results are delivered, and the other helpers read or press dialogs, lists and views on screen.
 */
package com.welmelio.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.util.NetworkUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the screen tests: starts the backend stand-in (stubs/StandIn.java) once, on the
 * proxy port that the build sets, and reseeds its data before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	/**
	 * Read from the http.proxyPort system property, with 18080 as the default; the server is
	 * started on this port, and the app's requests reach it through that proxy setting.
	 */
	static final int PORT = Integer.getInteger("http.proxyPort", 18080);

	@Before
	public void resetStandIn() throws Exception {
		// A live socket on PORT means a server started by an earlier test in this JVM is reused;
		// the shutdown hook ends the spawned process when the JVM exits.
		if (!listening()) {
			Process p = new ProcessBuilder("java", "stubs/StandIn.java", String.valueOf(PORT))
					.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Polls up to 600 × 100 ms, about a minute; if the server never comes up, the loop
			// simply ends and the reset call below fails.
			for (int i = 0; i < 600 && !listening(); i++) {
				Thread.sleep(100);
			}
		}
		call("/stub/reset");
		// Both are static and survive between tests: a leftover session would log the next test
		// in, and a leftover dialog would be read by dialogMessage.
		NetworkUtils.JSESSIONID = null;
		AppDialog.aDialog = null;
	}

	static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** a request to the stand-in, as the app's host names it */
	public static String call(String pathAndQuery) throws Exception {
		// getInputStream throws on an error status, so a failed call fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.ordering.example" + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** runs the main looper until the condition holds, while the app's background work goes on */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the tasks posted to the main thread, including results that background
			// work has handed back.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is 20 seconds from the first check; the 10 ms sleep gives background
			// threads time between checks.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** waits for the app's queued background tasks (AsyncTask's serial executor) and their results */
	public static void drain() {
		try {
			// The default AsyncTask executor is serial, so this empty task runs only after every
			// task queued before it has finished; idling afterwards delivers their posted
			// completions.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			}.execute().get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the message of the AppDialog on screen, or null */
	public static String dialogMessage() {
		if (AppDialog.aDialog == null || !AppDialog.aDialog.isShowing()) {
			return null;
		}
		return ((TextView) AppDialog.aDialog.findViewById(R.id.dialogWindowMessageContent)).getText().toString();
	}

	public static String awaitDialog() {
		until(() -> dialogMessage() != null);
		return dialogMessage();
	}

	/** presses a button of the AppDialog on screen: true the left (confirm), false the right */
	public static void pressDialog(boolean confirm) {
		// Needs a dialog to exist; with none, aDialog is null and this throws.
		View button = AppDialog.aDialog.findViewById(confirm ? R.id.dialogWindowLeftBtn : R.id.dialogWindowRightBtn);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** logs in on the stand-in as the app does, so later calls carry the session */
	public static void login(String user) throws Exception {
		new com.welmelio.order.api.HttpWebService().login(user, "123456");
	}

	/** picks an entry of the pop_dialog list on screen, once it shows */
	public static void pick(int position) {
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.pop_list) != null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_list);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the class of the next activity that the given one started, taken off the record */
	public static String started(Activity a) {
		// Each call consumes one record, so repeated calls walk the starts in order; with none
		// left, the call throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** the text of the view with the given id in each data row of a list, joined by "|" */
	public static String rows(ListView list, int textId) {
		StringBuilder sb = new StringBuilder();
		android.widget.ListAdapter adapter = list.getAdapter();
		// The adapter count includes header and footer rows, which are skipped: with one header,
		// three items and no footer, positions 1 to 3 are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			// The separator depends on the text built so far, so an empty first row drops the "|"
			// before the second.
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText());
		}
		return sb.toString();
	}

	/** the text of the view with the given id in each item of an adapter view, joined by "|" */
	public static String items(android.widget.AdapterView<?> view, int textId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? "|" : "").append(((TextView) view.getAdapter().getView(i, null, view).findViewById(textId)).getText());
		}
		return sb.toString();
	}

	/** the first view under root that shows the text */
	public static View withText(View root, String text) {
		// Depth-first, parent before children; the whole text must match, and buttons count
		// because they are TextViews.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

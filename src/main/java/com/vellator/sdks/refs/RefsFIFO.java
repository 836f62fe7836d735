package com.vellator.sdks.refs;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellator.sdks.refs.util.UtilDataBase;
import com.vellator.sdks.sets.UtilComms;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Sends the pending Refs events to the server, one task at a time. Each event is kept in the
 * refsfifo table (url = command number, params = form-encoded params) until the server accepts it.
 */

public class RefsFIFO {

	private static final String[] FIFO_COLUMNS = { "_id", "url", "params" };
	private static final String PARAMS_CHARSET = "UTF-8";

	/**
	 * isTaskRunning lets only one send task run at a time; newData records that events were added
	 * while it ran.
	 */
	private static boolean isTaskRunning = false, newData = false;
	/**
	 * Bound to the main Looper, whichever thread loads this class.
	 */
	private static Handler sendEventHandler = new Handler(Looper.getMainLooper());
	private static String TAG = "RefsFIFO";

	/**
	 * Sends the events that an earlier run left pending.
	 */
	public static void startFIFO() {
		beginFIFO();
	}

	/**
	 * Retries sending after a failed attempt
	 */
	private static Runnable restartThread = new Runnable() {
		public void run() {
			RefsFIFO.restartFIFO();
		}
	};

	/**
	 * Sends the events added while a previous task was running
	 */
	private static Runnable beginThread = new Runnable() {
		public void run() {
			RefsFIFO.beginFIFO();
		}
	};

	public static void beginFIFO() {

		Log.v(TAG, "Try to begin send event task");

		if (!isTaskRunning) {
			isTaskRunning = true;

			new AsyncSendEventsTask() {
				// Runs on the main thread once the background send returns.
				public void onPostExecute(Boolean allSent) {
					Log.v(TAG, "All pending events sent: " + allSent);
					if (allSent) {
						isTaskRunning = false;
						// send events added while the task was running
						if (newData) {
							newData = false;
							sendEventHandler.post(beginThread);
						}
					} else {
						// A failed send is retried every 10 s until a reply contains "OK".
						sendEventHandler.postDelayed(restartThread, 10000L);
					}
				}
			}.execute(Refs.dbHandler);
		} else {
			Log.v(TAG, "Task is already running");
		}
	}

	/**
	 * Add new event to be send. It is stored first, so it is not lost if the send fails.
	 * @param command	the command number of the Sets server (15 is events_node2.php).
	 * @param params	the params to post.
	 */
	public static void addEvent(String command, ArrayList<NameValuePair> params) {

		Log.v(TAG, "Add new event for command: " + command + "[taskRunning "
				+ isTaskRunning + "]");

		ContentValues values = new ContentValues();
		values.put("url", command);
		values.put("params", URLEncodedUtils.format(params, PARAMS_CHARSET));
		Refs.dbHandler.insert(UtilDataBase.TABLE_ID_REFS_FIFO, values);

		if (isTaskRunning) {
			newData = true;
		} else {
			beginFIFO();
		}
	}

	/**
	 * Retry to send events pending.
	 */
	public static void restartFIFO() {

		Log.v(TAG, "The connection failed, we try to send events again");

		isTaskRunning = false;
		beginFIFO();
	}

	static class AsyncSendEventsTask extends AsyncTask<UtilDataBase, Void, Boolean> {

		/**
		 * Sends the pending rows in order and deletes each one the server accepts. Stops at the
		 * first failure, so the order is kept for the retry.
		 */
		@Override
		protected Boolean doInBackground(UtilDataBase... handlers) {

			// The session end closes the database, and a retry may come after it.
			UtilDataBase dbHandler = handlers[0].open();
			List<ContentValues> pending = dbHandler.getList(UtilDataBase.TABLE_ID_REFS_FIFO, FIFO_COLUMNS);

			for (ContentValues row : pending) {
				int command = Integer.parseInt(row.getAsString("url"));
				List<NameValuePair> params = URLEncodedUtils.parse(row.getAsString("params"), Charset.forName(PARAMS_CHARSET));

				String response = UtilComms.httpPostData(command, new ArrayList<NameValuePair>(params));
				Log.v(TAG, "Response to send event " + row.getAsLong("_id") + ": " + response);

				if (response.contains("\"OK\"")) {
					dbHandler.delete(UtilDataBase.TABLE_ID_REFS_FIFO, row.getAsLong("_id"));
				} else {
					return false;
				}
			}

			return true;
		}
	}

}

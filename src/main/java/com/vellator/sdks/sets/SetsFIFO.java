package com.vellator.sdks.sets;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * Sends the pending events to the server, one task at a time.
 */

public class SetsFIFO {

	static AsyncSendEventsTask asyncSend;
	/**
	 * isTaskRunning lets only one send task run at a time; newData records that events were added
	 * while it ran.
	 */
	private static boolean isTaskRunning = false, newData = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread must have one.
	 */
	private static Handler sendEventHandler = new Handler();
	private static String TAG = "SetsFIFO";

	public static void startFIFO() {
		isTaskRunning = false;
	}

	/**
	 * Retries sending after a failed attempt
	 */
	private static Runnable restartThread = new Runnable() {
		public void run() {
			SetsFIFO.restartFIFO();
		}
	};

	/**
	 * Sends the events added while a previous task was running
	 */
	private static Runnable beginThread = new Runnable() {
		public void run() {
			SetsFIFO.beginFIFO();
		}
	};

	public static void beginFIFO() {

		Log.v(TAG, "Try to begin send event task");

		if (!isTaskRunning) {
			isTaskRunning = true;

            EventHandler eventHandler = EventHandler.getInstance();
			// get array with events pending
			ArrayList<String> list = eventHandler.getEventList();

			if (list != null) {
				// check if events to send
				if (list.size() > 0) {

					new AsyncSendEventsTask() {
						// Runs on the main thread once the background send returns.
						public void onPostExecute(String response) {
							Log.v(TAG, "Response to send events: " + response);
							// isTaskRunning stays true while a retry is scheduled, so addEvent
							// only sets newData until restartFIFO clears it.
							if (response.contains("\"OK\"")) { // All events
																// received
																// optimized

								isTaskRunning = false;
								// send events added while the task was running
								if (newData) {
									newData = false;
									// Waits 10 s before sending the events that arrived during the
									// task.
									sendEventHandler.postDelayed(beginThread,
											10000L);
								}
							} else {
								// A failed send is retried every 10 s until a reply contains "OK".
								sendEventHandler.postDelayed(restartThread,
										10000L);
							}
						}
					}.execute(eventHandler);
				} else {
					Log.v(TAG, "No events to send");
					isTaskRunning = false;
				}
			} else {
				isTaskRunning = false;
			}
		} else {
			Log.v(TAG, "Task is already running");
		}
	}

	/**
	 * Add new event to be send.
	 */
	public static void addEvent(String eventButNm) {

		Log.v(TAG, "Add new event with name: " + eventButNm + "[taskRunning "
				+ isTaskRunning + "]");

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

	static class AsyncSendEventsTask extends AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... events) {

			// The single argument must be the EventHandler passed to execute.
			EventHandler evHand = (EventHandler) events[0];
			return evHand.sendEventToServerOptimized();
		}
	}

}

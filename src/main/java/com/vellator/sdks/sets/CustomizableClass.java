package com.vellator.sdks.sets;

import android.app.Activity;

/**
 * Action supplied by the app. Sets calls customAction() on the main thread when its session has
 * started; a notification dialog calls customAction(Activity) with the activity that shows it.
 */
public abstract class CustomizableClass {

	/**
	 * Called when the Sets session has started.
	 */
	public abstract void customAction();

	/**
	 * Called from a notification dialog; does nothing unless overridden.
	 */
	public void customAction(Activity activity) {
	}
}

package com.vellator.sdks.sets.listeners;

/**
 * Called on the main thread once Sets has finished updating its objects list at session start.
 */
public interface OnUpdateObjectsListener {

	void onUpdateObjectsListener();
}

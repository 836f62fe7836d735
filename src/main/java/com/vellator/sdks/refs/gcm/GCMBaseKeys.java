package com.vellator.sdks.refs.gcm;

/**
 * Base of the push keys interface that the app extends with its own keys (sender id, server key).
 */
public interface GCMBaseKeys {

}

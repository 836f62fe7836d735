package me.melnedor.sonae.elrosal;

import com.vellator.sdks.refs.gcm.GCMBaseKeys;

public interface GCMPrivateKeys extends GCMBaseKeys {

    // Google Play Project ID
    String SENDER_ID = "YOUR_SENDER_ID";

    // Google API Key
    String SERVER_KEY = "YOUR_SERVER_KEY";

    /**
     * Passed with SENDER_ID to Refs.startSession by MainActivity.
     */
    long APP_ID = 0L;

}

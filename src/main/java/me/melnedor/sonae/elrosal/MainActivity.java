/*
 * Cordova host activity that ties the Refs session to the activity lifecycle and exposes two
 * JavaScript bridges to the page before loading it.
 */
package me.melnedor.sonae.elrosal;

import android.os.Bundle;
import android.webkit.WebView;

import com.vellator.sdks.refs.Refs;
import com.vellator.sdks.sets.SetsJavaScriptInterface;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements GCMPrivateKeys
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init creates appView, which getView needs below.
        super.init();

        // APP_ID and SENDER_ID come from GCMPrivateKeys; the session starts before the launch
        // intent's extras are checked for notifications.
        Refs.startSession(this, true, true, APP_ID, SENDER_ID, 1);
        Refs.lookForNotifications(this, getIntent().getExtras(), null);

        WebView web = (WebView) appView.getView();
        InAppInterface inAppInterface = new InAppInterface(this, web, this);
        web.addJavascriptInterface(inAppInterface, "refspromos");

        SetsJavaScriptInterface setsJavaScriptInterface = new SetsJavaScriptInterface(this, web);
        web.addJavascriptInterface(setsJavaScriptInterface, "sets");

        // Both bridges are registered before the page loads, so its scripts can reach them as
        // refspromos and sets.
        loadUrl(launchUrl);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Refs.resumeSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Refs.stopSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Refs.endSession();
    }
}

/*
 * Bridge object that a WebView page calls through JavaScript to open the RefsPromos screen,
 * passing it the promo layout resources and the host package name.
 */
package me.melnedor.sonae.elrosal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.vellator.sdks.refs.RefsPromos;

public class InAppInterface {

    Context mContext;
    String TAG = getClass().getName();
    WebView webView;
    Activity activity;

    public InAppInterface(Context c) {
        mContext = c;
    }

    public InAppInterface(Context c, WebView webView, Activity activity) {
        mContext = c;
        this.webView = webView;
        this.activity = activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * The annotation lets page script call this method; activity must be non-null, which only the
     * three-argument constructor sets.
     */
    @JavascriptInterface
    public void openInAppPromos()
    {
        Intent promoIntent = new Intent(mContext, RefsPromos.class);

        promoIntent.putExtra("rowLayoutID", R.layout.oferta_item);
        promoIntent.putExtra("packageName", mContext.getPackageName());
        promoIntent.putExtra("mainLayoutID", R.layout.promos_view);

        promoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(promoIntent);

    }


}

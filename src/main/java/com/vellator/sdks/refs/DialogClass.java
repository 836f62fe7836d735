/*
 * An activity with a transparent background that reads notification extras from its launching
 * intent and either shows a stored window over the previous screen or shows an alert dialog.
 * onCreate picks the path. A notifId without an internal_url goes to lanzarPubli. If there is
 * neither an id nor a "clase" value, it shows a plain OK dialog. In every other case it shows the
 * OK/Cancel dialog, which falls back to the plain one when seek_noty_type is "ntps". On the
 * OK/Cancel dialog, OK with a numeric id either calls lanzarPubli or calls the
 * Refs.customClassForAction hook, while Cancel or a back-press finishes the activity.
 */
package com.vellator.sdks.refs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.vellator.sdks.refs.gcm.GCMBaseKeys;
import com.vellator.sdks.sets.Sets;

import java.io.Serializable;
import java.util.ArrayList;

public class DialogClass extends Activity implements GCMBaseKeys, UpdateElementsListener{

	private Bundle extras;
	final Activity act = this;

	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it takes effect when the window is
		// created.
		act.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
		View decorView = getWindow().getDecorView();
		decorView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_class_view);
		
		// The activity must be started with extras, because every getString and getSerializable
		// below is called on this bundle.
		extras = getIntent().getExtras();

		String msg, title, internal, messageID, notifId, notyType;
		Serializable cls;

		msg = extras.getString("msg");
		messageID = extras.getString("id");
		title = extras.getString("title");
		cls = extras.getSerializable("clase");
		internal = extras.getString("internal_url");
		notifId = extras.getString("notifId");
		notyType = extras.getString("seek_noty_type");

		// For example, notifId "12" with no internal_url goes straight to lanzarPubli(12) and no
		// dialog is shown. Integer.valueOf throws if the value is not a decimal integer.
		if(notifId != null && internal == null){
			int id = Integer.valueOf(notifId);
			lanzarPubli(id);

		}else if ((messageID == null) && (cls == null)) {
			showDialog(title, msg);			
		} else {
			showDialog(title, msg, messageID, internal, notyType);
		}
	}

	private void showDialog(String title, String msg, final String messageID, final String internal, String notyType) {

		Refs.getActivePromosJson(this);
		
		// notyType is compared with equals, so the intent must carry seek_noty_type whenever this
		// method is reached.
		if (!notyType.equals("ntps")) {								 
			new AlertDialog.Builder(this).setTitle(title)
			.setMessage(msg).setCancelable(true)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {

					// When the id is null or empty, OK only dismisses the dialog.
					if (messageID != null && !messageID.equals("")){
						final int notifId = Integer.valueOf(messageID);						
						 
						if (internal == null){
							lanzarPubli(notifId);
						}else{
							// customClassForAction is a static hook on Refs, and it runs only when
							// one has been set.
							if (Refs.customClassForAction != null){
								Refs.customClassForAction.customAction(DialogClass.this);
							}																		
						}
					}
				}
			})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					DialogClass.this.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					act.finish();

				}
			})
			.create()
			.show();
		}else{
			showDialog(title, msg);
		}

	}

	/**
	 * The dialog is not cancelable, so OK is its only way out, and OK finishes the activity.
	 */
	private void showDialog(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title)
		.setMessage(msg).setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				finish();
			}
		}).create().show();
	}

	@Override
	public void updatedElements(ArrayList<ElemWindow> array) {
		//Ignoramos
	}

	/**
	 * Records the event with text "NotyID=<id>", for example "NotyID=7", and then asks Refs to
	 * draw window notifId into this activity's content view.
	 */
	public void lanzarPubli(final int notifId){
		Sets.trackEventText("StartAppNoty", "NotyID="+notifId, "StartAppNoty");

		ViewGroup layout = (ViewGroup) act.findViewById(android.R.id.content);
		int statusBarHeight = getStatusBarHeight();
		// The translucent decor lets content draw under the status bar, so the top padding pushes
		// the window below it.
		layout.setPadding(0, statusBarHeight, 0, 0);
		boolean res = Refs.showWindow(notifId, layout,
				new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		}, act);
		// If showWindow returns false, the activity finishes instead of staying as an empty
		// transparent screen.
		if (!res) {
			finish();
		}
	}

	/**
	 * Looks up the platform's "status_bar_height" dimension by name. If the resource is not found,
	 * it returns 0 and no padding is added.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}

/*
 * Lists the unexpired "wndw" elements held in the local database through a PromoAdapter, using
 * layouts and a package name passed in the intent. onCreate checks permissions first and finishes
 * if they are missing. Otherwise it fills the list from the database, starts a
 * Refs.AsyncCommsTask, and refills the list when that task's onPostExecute runs. Tapping a row
 * shows that window inside the promoContainer view when the network is available, and shows a
 * toast otherwise. Resume, stop and destroy call the matching Refs session methods.
 */
package com.vellator.sdks.refs;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellator.sdks.refs.interfaces.IElement;
import com.vellator.sdks.refs.util.UtilDataBase;
import com.vellator.sdks.refs.util.UtilNetwork;
import com.vellator.sdks.sets.Utilities;

import java.util.ArrayList;

public class RefsPromos extends Activity implements AdapterView.OnItemClickListener, IElement {
	
	private PromoAdapter adapter;
	private ListView list;
	private UtilDataBase dbHandler;
	private ArrayList<ElemWindow> promoList = new ArrayList<ElemWindow>();
	String packageName = null;
	View mainView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!Utilities.checkPermissions(getBaseContext())){
            Log.e("PERMISSIONS", "App permissions not granted, can't track events, please ask for permissions first");
            finish();
        } else {

            dbHandler = UtilDataBase.getInstance();

            Bundle extras = getIntent().getExtras();

            // Both ids stay 0 when the intent has no extras.
            int userViewID = 0;
            int mainViewID = 0;
            if (extras != null) {
                userViewID = extras.getInt("rowLayoutID");
                // packageName is used to resolve view ids by name at runtime, as for "promoList"
                // and "promoContainer".
                packageName = extras.getString("packageName");
                mainViewID = extras.getInt("mainLayoutID");
            }

            setContentView(mainViewID);

            mainView = getWindow().getDecorView().findViewById(android.R.id.content);

            adapter = new PromoAdapter(getBaseContext(), userViewID, promoList);
            adapter.setPackageName(packageName);

            // Geting promos
            updatePromoList();

            list = (ListView)mainView.findViewById(com.vellator.sdks.refs.util.Utilities.getResourceIdByName(packageName, "id", "promoList"));
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);

            // Overrides onPostExecute so the list is rebuilt from the database once the task
            // completes.
            Refs.AsyncCommsTask asyncInitialGet = new Refs.AsyncCommsTask() {

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    updatePromoList();
                }
            };
            asyncInitialGet.execute(0);

        }
	}

	/**
	 * Rebuilds the list from stored "wndw" elements and skips expired ones. Clearing first avoids
	 * duplicates.
	 */
	private void updatePromoList() {
		promoList.clear();

		Cursor c = dbHandler.getElemByType(UtilDataBase.TABLE_ID_ELEMENTS, "wndw");
		
		// An empty cursor leaves promoList empty, and the adapter is still notified.
		if (c.moveToFirst()) {
			do {
				Element promoElem = new Element(c);
				if (!promoElem.hasExpired()){
					// getWindow is non-null here because the cursor was filtered on type "wndw".
					promoList.add(promoElem.getWindow());
				}
			} while (c.moveToNext());
		}
		
		if (c != null) c.close();
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Check internet connection
		if (UtilNetwork.isNetworkAvailable(getBaseContext())){
			RelativeLayout promoContainer = (RelativeLayout) mainView.findViewById(com.vellator.sdks.refs.util.Utilities.getResourceIdByName(packageName, "id", "promoContainer"));
			// The row id is cast to int and passed as the notification id. No close listener is
			// given.
			Refs.showWindow((int)id, promoContainer, null, this);

			// Rebuilding right after showing the window drops any elements that have expired
			// meanwhile.
			updatePromoList();
			
		} else {
			// No internet connection
			Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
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
	protected void onDestroy(){
	    // Ends the Refs session before the activity is torn down.
	    Refs.endSession();
		super.onDestroy();
	}
}

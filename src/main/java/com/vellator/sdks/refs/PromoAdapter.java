package com.vellator.sdks.refs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellator.sdks.refs.interfaces.IElement;
import com.vellator.sdks.refs.util.Utilities;

import java.util.ArrayList;

/**
 * One row per window, in the app's row layout. The row views are found by name in the app's R
 * class: "promoTitle" shows the window's title and "promoDescription" its description. The item id
 * is the window's notification id, which RefsPromos uses to show the clicked window.
 */
public class PromoAdapter extends ArrayAdapter<ElemWindow> implements IElement {

	private final int rowLayoutId;
	private final LayoutInflater inflater;
	private int titleId;
	private int descriptionId;

	public PromoAdapter(Context context, int rowLayoutId, ArrayList<ElemWindow> promos) {
		super(context, rowLayoutId, promos);
		this.rowLayoutId = rowLayoutId;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The package whose R class holds the row view ids.
	 */
	public void setPackageName(String packageName) {
		titleId = Utilities.getResourceIdByName(packageName, "id", "promoTitle");
		descriptionId = Utilities.getResourceIdByName(packageName, "id", "promoDescription");
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getNotificationId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(rowLayoutId, parent, false);
		}

		ElemWindow promo = getItem(position);

		TextView title = (TextView) row.findViewById(titleId);
		title.setText(promo.getTitle());

		TextView description = (TextView) row.findViewById(descriptionId);
		description.setText(promo.getDescription());

		return row;
	}

}

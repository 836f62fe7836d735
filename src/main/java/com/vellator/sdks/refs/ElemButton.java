package com.vellator.sdks.refs;

import android.net.Uri;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * Button ("btnn") element, read from the element's params. A missing key gives 0 or "".
 * <ul>
 * <li>btnn_text: button text (String)</li>
 * <li>btnn_url: URL opened on a click (String, handed out as a Uri)</li>
 * <li>btnn_width, btnn_height, btnn_x, btnn_y: size and margins in pixels (int)</li>
 * </ul>
 */
public class ElemButton implements IElement {

	private String text;
	private Uri url;
	private int width;
	private int height;
	private int x;
	private int y;

	public ElemButton (JSONObject params){

		text = params.optString("btnn_text");
		url = Uri.parse(params.optString("btnn_url"));
		width = params.optInt("btnn_width");
		height = params.optInt("btnn_height");
		x = params.optInt("btnn_x");
		y = params.optInt("btnn_y");
	}

	public String getText(){
		return text;
	}

	public Uri getUrl(){
		return url;
	}

	public int getWidth(){
		return width;
	}

	public int getHeight(){
		return height;
	}

	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

}

package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * Banner ("bnnr") element, read from the element's params. A missing key gives 0 or "".
 * <ul>
 * <li>bnnr_img: image URI (String)</li>
 * <li>bnnr_url: URL opened on a click (String)</li>
 * <li>bnnr_width, bnnr_height, bnnr_x, bnnr_y: size and margins in pixels (int)</li>
 * </ul>
 */
public class ElemBanner implements IElement {

	private String image;
	private String url;
	private int width;
	private int height;
	private int x;
	private int y;

	public ElemBanner (JSONObject params){

		image = params.optString("bnnr_img");
		url = params.optString("bnnr_url");
		width = params.optInt("bnnr_width");
		height = params.optInt("bnnr_height");
		x = params.optInt("bnnr_x");
		y = params.optInt("bnnr_y");
	}

	public String getImage(){
		return image;
	}

	public String getURL(){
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

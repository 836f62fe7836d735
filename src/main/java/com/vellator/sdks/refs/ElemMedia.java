package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * Media element: any type code that Element does not know. Read from the element's params; a
 * missing key gives "".
 * <ul>
 * <li>mdia_url: media URL (String)</li>
 * <li>mdia_type: media kind (String)</li>
 * </ul>
 */
public class ElemMedia implements IElement {

	@SuppressWarnings("unused")
	private String url;
	@SuppressWarnings("unused")
	private String mediaType;

	public ElemMedia (JSONObject params){

		url = params.optString("mdia_url");
		mediaType = params.optString("mdia_type");
	}

}

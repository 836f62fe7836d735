package com.vellator.sdks.refs;

import com.vellator.sdks.refs.interfaces.IElement;

import org.json.JSONObject;

/**
 * External browser ("brws") element, read from the element's params. A missing key gives "".
 * <ul>
 * <li>brws_url: URL opened in the external browser (String)</li>
 * <li>brws_schema: app schema sent back as app_redir (String)</li>
 * </ul>
 */
public class ElemBrowser implements IElement {

	private String url;
	private String schema;

	public ElemBrowser (JSONObject params){

		url = params.optString("brws_url");
		schema = params.optString("brws_schema");
	}

	public String getUrl(){
		return url;
	}

	public String getSchema(){
		return schema;
	}

}

/*
 * Holds one object record: an app id, an object id, a name, a description, and six flag pairs
 * (text, navi, impr, clck, mdia, ecom), each a value and a support value. Enabled booleans are
 * derived from the pairs when the object is built. Records convert to and from ContentValues and
 * JSON, and to SQL-style query strings. The static _appID, set by SetParams, supplies the app id
 * for the name-based and JSON constructors, so it must be set before those are used. equals,
 * hashCode and compare look only at the hash code of the name.
 */
package com.vellator.sdks.sets;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjStore implements Comparator<ObjStore>, ObjectInterface {
	
	static long _appID;
	private long appId;
	private long objectId;
	private String name;
	private String description;
	private int	text;
	private int navi;
	private int impr;
	private int clck;
	private int mdia;
	private int ecom;
	private int textSupport;
	private int naviSupport;
	private int imprSupport;
	private int clckSupport;
	private int mdiaSupport;
	private int ecomSupport;
	private String moreInfo;
	
	public final static long NEW_OBJECT = -1; // ID value for new object
	private boolean textEnabled;
	private boolean naviEnabled;
	private boolean imprEnabled;
	private boolean clckEnabled;
	private boolean mdiaEnabled;
	private boolean ecomEnabled;
	
	

	/**
	 * Sets the shared app id that initDefValues and fillFieldsFromJson copy into each new
	 * instance.
	 */
	public static void SetParams(long appid){
		_appID =appid;
	}
				
	/**
	 * Every flag and support value becomes 1, so every enabled boolean comes out true.
	 */
	private void initDefValues() {
		appId = _appID;
		text = 1;
		navi = 1;
		impr = 1;
		clck = 1;
		mdia = 1;
		ecom = 1;
		textSupport = 1;
		naviSupport = 1;
		imprSupport = 1;
		clckSupport = 1;
		mdiaSupport = 1;
		ecomSupport = 1;
		
		textEnabled = (text & textSupport)>0;
		// naviEnabled depends only on naviSupport, in every constructor path except
		// fillFieldsFromJson.
		naviEnabled = (naviSupport)>0;
		imprEnabled = (impr & imprSupport)>0;
		clckEnabled = (clck & clckSupport)>0;
		mdiaEnabled = (mdia & mdiaSupport)>0;
		ecomEnabled = (ecom & ecomSupport)>0;
		
	}
	//Constructor a partir de un ContentValues. 
	public ObjStore(ContentValues values)
	{
		// getAsLong and getAsInteger return boxed values, so a missing or non-numeric key gives
		// null and throws NullPointerException on unboxing. Every key except name, description and
		// more_info must be present.
		appId = values.getAsLong("app_id");
		objectId = values.getAsLong("id");
		name = values.getAsString("name");
		description = values.getAsString("description");
		text = values.getAsInteger("text");
		navi = values.getAsInteger("navi");
		impr = values.getAsInteger("impr");
		clck = values.getAsInteger("clck");
		mdia = values.getAsInteger("mdia");
		ecom = values.getAsInteger("ecom");
		
		textSupport = values.getAsInteger("text_supported");
		naviSupport = values.getAsInteger("navi_supported");
		imprSupport = values.getAsInteger("impr_supported");
		clckSupport = values.getAsInteger("clck_supported");
		mdiaSupport = values.getAsInteger("media_supported");
		ecomSupport = values.getAsInteger("ecom_supported");	
		
		// Bitwise AND: text = 2 with textSupport = 1 gives 0, so textEnabled is false here, though
		// fillFieldsFromJson would make it true.
		textEnabled = (text & textSupport)>0;
		naviEnabled = (naviSupport)>0;
		imprEnabled = (impr & imprSupport)>0;
		clckEnabled = (clck & clckSupport)>0;
		mdiaEnabled = (mdia & mdiaSupport)>0;
		ecomEnabled = (ecom & ecomSupport)>0;
		
		moreInfo = values.getAsString("more_info");
		
	}
	
	public ObjStore(long app, long obj, String nam, String desc, int txt, int nav, int imp,
			int clk, int med, int ecm, int txtSup, int navSup, int impSup, int clkSup, int medSup, int ecmSup, String more 	)
	{
		appId = app;
		objectId = obj;
		name = nam;
		description = desc;
		text = txt;
		navi = nav;
		impr = imp;
		clck = clk;
		mdia = med;
		ecom = ecm; 
		
		textSupport = txtSup;
		naviSupport = navSup;
		imprSupport = impSup;
		clckSupport = clkSup;
		mdiaSupport = medSup;
		ecomSupport = ecmSup;
		
		
		textEnabled = (text & textSupport) > 0;
		naviEnabled = (naviSupport) > 0;
		imprEnabled = (impr & imprSupport) > 0;
		clckEnabled = (clck & clckSupport) > 0;
		mdiaEnabled = (mdia & mdiaSupport) > 0;
		ecomEnabled = (ecom & ecomSupport) > 0;
		
		moreInfo = more;
	}

	/**
	 * Uses the same hash scheme as InfoActivity.getHashCode, applied to the app id's decimal text
	 * followed by the name. Example: appId 5, name "a" gives "5a". The hash is 53*31 + 97 = 1740,
	 * the char sum is 150, 150 % 9 = 6, so the check value is 7 and objectId = 70000001740.
	 */
	public void generateObjectId(){
		int hashcode = 0;// 32-bit int on purpose: the hash wraps on overflow
		int addionalCode = 0;
		int m_primo = 31;
		String mAppIdObjName = String.valueOf(appId) + this.name;
		
    	for(int i = 0; i < mAppIdObjName.length(); i++){ 
    		hashcode = hashcode * m_primo + mAppIdObjName.charAt(i);
    	}
    	
    	for(int i = 0; i < mAppIdObjName.length(); i++){ 
    		addionalCode = addionalCode + mAppIdObjName.charAt(i);
    	}
    	addionalCode = (addionalCode % 9) + 1;
    	this.objectId =  Math.abs(hashcode) + addionalCode*10000000000L;
	}

	
	public ObjStore( String name, String description ) {
		// initDefValues must come first, because generateObjectId reads the appId it sets, and the
		// name must be assigned before the id is generated.
		this.initDefValues();
		this.name = name;
		this.description = description;
		this.generateObjectId();
	}
	
	public ObjStore(String name, String description, int naviLev){
		this.initDefValues();
		this.name = name;
		this.description = description;
		// The enabled flags were already computed by initDefValues and are not recomputed here.
		// naviEnabled depends only on naviSupport in any case.
		this.navi = naviLev;
		this.generateObjectId();
	}

	/**
	 * If parsing fails, the trace is printed and every field keeps its default: 0, null or false.
	 */
	public ObjStore( String jsonEncodedObj ) {
		try {
			JSONObject jsonObj = new JSONObject(jsonEncodedObj);
			fillFieldsFromJson( jsonObj );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ObjStore( JSONObject jsonObj ) {
		if( jsonObj != null ) {
			fillFieldsFromJson( jsonObj );
		}
	}
	
	private void fillFieldsFromJson( JSONObject jsonObj ) {
		try {
			// The JSON carries no app id, so the shared static value is used.
			appId = _appID;
			objectId = jsonObj.getLong("id");
			name = jsonObj.getString("name");
			// A missing description falls back to the name.
			description = jsonObj.optString("description", name);
	
			String[] enabledSplit;
			enabledSplit = jsonObj.getString("enabled").split("\\|");
			// Requires more than six parts, as produced by toJsonObject's trailing "|0". Example:
			// "1|1|0|1|1|1|0" splits into 7 parts. With fewer parts the six values are left
			// unchanged. A non-numeric part throws NumberFormatException, which this catch does
			// not handle.
			if( enabledSplit != null && enabledSplit.length > 6) {
				text = Integer.parseInt(enabledSplit[0]);
				navi = Integer.parseInt(enabledSplit[1]);
				impr = Integer.parseInt(enabledSplit[2]);
				clck = Integer.parseInt(enabledSplit[3]);
				mdia = Integer.parseInt(enabledSplit[4]);
				ecom = Integer.parseInt(enabledSplit[5]);
			}
			
			enabledSplit = jsonObj.getString("supported").split("\\|");
			if( enabledSplit != null && enabledSplit.length > 6) {
				textSupport = Integer.parseInt(enabledSplit[0]);
				naviSupport = Integer.parseInt(enabledSplit[1]);
				imprSupport = Integer.parseInt(enabledSplit[2]);
				clckSupport = Integer.parseInt(enabledSplit[3]);
				mdiaSupport = Integer.parseInt(enabledSplit[4]);
				ecomSupport = Integer.parseInt(enabledSplit[5]);
			}
			textEnabled = (text > 0) && (textSupport > 0);
			naviEnabled = (navi > 0) && (naviSupport > 0);
			imprEnabled = (impr > 0) && (imprSupport > 0);
			clckEnabled = (clck > 0) && (clckSupport > 0);
			mdiaEnabled = (mdia > 0) && (mdiaSupport > 0);
			ecomEnabled = (ecom > 0) && (ecomSupport > 0);
			
			// A missing more_info throws JSONException, but the fields assigned before it keep
			// their values.
			moreInfo = jsonObj.getString("more_info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares every stored field except the name and the derived enabled booleans. description
	 * must be non-null on this object, while moreInfo may be null on either side.
	 */
	public boolean isEqual(ObjStore secondObj){
		return (this.appId == secondObj.appId && this.objectId == secondObj.objectId && 
				this.description.equals(secondObj.description) && this.text==secondObj.text && this.navi==secondObj.navi &&
				this.impr==secondObj.impr && this.clck==secondObj.clck && this.mdia==secondObj.mdia && this.ecom==secondObj.ecom &&
				this.textSupport==secondObj.textSupport&&	this.naviSupport==secondObj.naviSupport && this.imprSupport==secondObj.imprSupport &&
				this.clckSupport==secondObj.clckSupport && this.mdiaSupport==secondObj.mdiaSupport && this.ecomSupport==secondObj.ecomSupport &&
				TextUtils.equals(this.moreInfo, secondObj.moreInfo));
	}
	
	
	
	public long getAppId() {
		return appId;
	}
	public long getObjectId() {
		return objectId;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * Returns the value ANDed with its support value, not the raw value. getNavi instead returns
	 * naviSupport alone, and getNaviLevel returns the raw navi.
	 */
	public int getText() {
		return text&textSupport;
	}
	public int getNavi() {
		return naviSupport;
	}
	public int getImpr() {
		return impr&imprSupport;
	}
	public int getClck() {
		return clck&clckSupport;
	}
	public int getMdia() {
		return mdia&mdiaSupport;
	}
	public int getEcom() {
		return ecom&ecomSupport;
	}
	
	public int getNaviLevel() {
		return navi;
	}
		
	public boolean isTextEnab() {
		return textEnabled;
	}
	
	public boolean isNaviEnab() {
		return naviEnabled;
	}
	
	public boolean isImprEnab() {
		return imprEnabled;
	}
	
	public boolean isClckEnab() {
		return clckEnabled;
	}
	
	public boolean isMdiaEnab() {
		return mdiaEnabled;
	}
	
	public boolean isEcomEnab() {
		return ecomEnabled;
	}
	
	/**
	 * No setter recomputes the enabled booleans; they keep the values computed at construction.
	 */
	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setText(int text) {
		this.text = text;
	}

	public void setNavi(int navi) {
		this.navi = navi;
	}

	public void setImpr(int impr) {
		this.impr = impr;
	}

	public void setClck(int clck) {
		this.clck = clck;
	}

	public void setMdia(int mdia) {
		this.mdia = mdia;
	}

	public void setEcom(int ecom) {
		this.ecom = ecom;
	}
	
	public void setTextSupport(int textSupport) {
		this.textSupport = textSupport;
	}

	public void setNaviSupport(int naviSupport) {
		this.naviSupport = naviSupport;
	}

	public void setImprSupport(int imprSupport) {
		this.imprSupport = imprSupport;
	}

	public void setClckSupport(int clckSupport) {
		this.clckSupport = clckSupport;
	}

	public void setMdiaSupport(int mdiaSupport) {
		this.mdiaSupport = mdiaSupport;
	}

	public void setEcomSupport(int ecomSupport) {
		this.ecomSupport = ecomSupport;
	}

	public String getMoreInfo() {
		return moreInfo;
	}

	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}

	/**
	 * Uses the same keys that the ContentValues constructor reads, so a round trip restores every
	 * stored field.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("name",name);
		values.put( "app_id", appId );
		values.put( "id", objectId );
		values.put( "description", description );
		values.put( "text", text );
		values.put( "navi", navi );
		values.put( "impr", impr );
		values.put( "clck", clck );
		values.put( "mdia", mdia );
		values.put( "ecom", ecom );
		values.put( "text_supported", textSupport);
		values.put( "navi_supported", naviSupport);
		values.put( "impr_supported", imprSupport);
		values.put( "clck_supported", clckSupport);
		values.put( "media_supported", mdiaSupport);
		values.put( "ecom_supported", ecomSupport);
		values.put( "more_info", moreInfo );

		return values;
	}

	//Creates query OBJECT in string array format
	public String[] toQueryStringArray(){
		// The order matches the placeholders in toQueryStringUnd. A null name, description or
		// moreInfo becomes the text "null".
		String [] cadena  = { String.valueOf( appId ),
				String.valueOf( objectId ),
				String.valueOf( name ),
				String.valueOf( description ),
				String.valueOf( text ),
				String.valueOf( navi ),
				String.valueOf( impr ),
				String.valueOf( clck ),
				String.valueOf( mdia ),
				String.valueOf( ecom ),
				String.valueOf( textSupport),
				String.valueOf( naviSupport),
				String.valueOf( imprSupport),
				String.valueOf( clckSupport),
				String.valueOf( mdiaSupport),
				String.valueOf( ecomSupport),
				String.valueOf( moreInfo )
				};

		return cadena;
	}

	//Creates condition with placeholders for query of OBJECT over all fields
	public String toQueryStringUnd(){
		// Seventeen placeholders, in the same order as toQueryStringArray.
		return "app_id=? and id=? and name=? and description=? and text=? and navi=? and impr=? and " +
				"clck=? and mdia=? and ecom=? and text_supported=? and navi_supported=? and impr_supported=? and " +
				"clck_supported=? and media_supported=? and ecom_supported=? and more_info =?;";
	}
	
	//creates query OBJECT as string
	public String toQueryString(){
		// Values are inserted as they are, in the same column order as the other query forms.
		String cadena="app_id=" + appId + " AND id=" + objectId + " AND name=" + name + " AND description=" + description + " AND text=" + text + " AND navi=" + navi
		+ " AND impr=" + impr + " AND clck=" + clck + " AND mdia=" + mdia + " AND ecom=" + ecom + " AND text_supported=" + textSupport + " AND navi_supported=" + naviSupport
		+ " AND impr_supported=" + imprSupport + " AND clck_supported=" + clckSupport + " AND media_supported=" + mdiaSupport 
		+ " AND ecom_supported=" + ecomSupport + " AND more_info=" + moreInfo; 
				return cadena;
	}
	
	@Override
	public boolean equals (Object obj) {
		
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		final ObjStore other = (ObjStore)obj;
		// Two records are equal when their names have the same String hash code; no other field is
		// compared. A null name throws here.
		if (this.hashCode() != other.hashCode()) { return false; }
		return true;
	}
	
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
	@Override
	public String toString() {
		return toJsonObject().toString();
	}
	
	public JSONObject toJsonObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put( "id", objectId );
			jsonObj.put( "name", name );
			jsonObj.put( "description", description );
			// The trailing "|0" makes seven parts, which satisfies the more-than-six check in
			// fillFieldsFromJson. The app id is not written, so reading the JSON back takes the
			// current static _appID.
			jsonObj.put( "enabled",
					"" + text + "|" + navi + "|" + impr + "|" + clck + "|" +
							mdia + "|" + ecom + "|0" );
			jsonObj.put( "supported",
					"" + textSupport + "|" + naviSupport + "|" + imprSupport + "|" + clckSupport + "|" +
								mdiaSupport + "|" + ecomSupport + "|0" );
			jsonObj.put( "more_info", moreInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	@Override
	public int compare(ObjStore lhs, ObjStore rhs) {
		  // Orders by name hash code rather than alphabetically, and is consistent with equals.
		  return Integer.compare(lhs.name.hashCode(), rhs.name.hashCode());
	}
}

/*
 * Sends requests to a remote web service through Apache HttpClient and returns the responses as
 * strings or org.json values. A shared static server index picks one of two base URLs, and a
 * command code picks a script name; the request URL is the two joined together. The two
 * phpInteraction overloads POST a raw string or form pairs and return the raw body. The JSON
 * helpers build on them, URL-decoding and parsing the text and falling back to an empty array or
 * object. httpGetJsonArray(int) and both httpPostData overloads run their own requests, and every
 * request builds a fresh client with its own timeouts and shuts it down afterwards.
 */
package com.vellator.sdks.sets;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilComms {
  
    /**
     * Value that InputStream.read() returns when no bytes are left; the phpInteraction read loops
     * stop on it.
     */
    private static final int ENDOFSTREAM = -1;
    
    // Webservice constants
    static String TAG_COMMS = "EVENT_SEND";
    /**
     * Base URLs indexed by servidor. Each ends with a slash, so a script name from _command is
     * appended directly. Index 0 matches REM_PUB_13_PRODUCTION and index 1 matches
     * REM_PUB_13_TEST.
     */
    private static final String[] _hostId = { "https://www.api-primary.example/sets_1_3/",
                                              "https://www.api-secondary.example/sets_1_3/"};
    
    /**
     * Script names indexed by the command code constants below, so the order here must match them.
     * For example, SEND_EVENTS (2) selects "events.php". A new command needs an entry appended
     * here and a constant with the next index.
     */
    private static final String[] _command = { "track_user.php", // TRACK_USER
                                               "track_device.php", // TRACK_DEVICE
                                               "events.php", // SEND EVENTS
                                               "get_ages_info.php", // GET AGES
                                               "get_genders_info.php", // GET GENDERS
                                               "get_browsers_info.php",// GET BROWSERS
                                               "get_objects_info.php", // GET OBJECTS
                                               "get_systems_info.php", // GET SYSTEMS
                                               "set_ages_info.php", // SET AGES
                                               "set_genders_info.php", // SET GENDERS
                                               "set_browsers_info.php",// SET BROWSERS
                                               "set_objects_info.php", // SET OBJECTS
                                               "set_systems_info.php", // SET SYSTEMS
                                               "update_device.php", // UPDATE DEVICE
                                               "update_user.php", // UPDATE USER
                                               "events_node2.php" // SEND EVENTS 2
    };
    /**
     * Shared server selection, 0 by default. Every request method reads it when it builds its URI,
     * so a setServer call affects only requests built after it.
     */
    private static int servidor = 0;
    
    /**
     * Arguments for setServer(int); each value is an index into _hostId.
     */
    public static final int REM_PUB_13_PRODUCTION = 0; // PRODUCTION SERVER
    public static final int REM_PUB_13_TEST       = 1; // TEST SERVER
    
    // Command codes constants
    public static final int TRACK_USER       = 0;
    public static final int TRACK_DEVICE     = 1;
    public static final int SEND_EVENTS      = 2;
    public static final int GET_AGES         = 3;
    public static final int GET_GENDERS      = 4;
    public static final int GET_BROWSERS     = 5;
    public static final int GET_OBJECTS      = 6;
    public static final int GET_SYSTEMS      = 7;
    public static final int SET_AGES         = 8;
    public static final int SET_GENDERS      = 9;
    public static final int SET_BROWSERS     = 10;
    public static final int SET_OBJECTS      = 11;
    public static final int SET_SYSTEMS      = 12;
    public static final int UPD_DEVICE       = 13;
    public static final int UPD_USER         = 14;
    /**
     * Last valid code. _command has 16 entries, so codes 0 to 15 work, and any other code throws
     * ArrayIndexOutOfBoundsException as soon as a URI or log line indexes _command.
     */
    public static final int SEND_EVENTS_2    = 15;

    //Time out network setup
    private static final int timeoutConnection = 15000;
    /**
     * Both values are in milliseconds: 15 s to open the connection and 20 s of socket read
     * timeout, applied through HttpConnectionParams in every request method.
     */
    private static final int timeoutSocket = 20000;
    
    /**
     * Stores the index without checking it. Only 0 or 1 are valid indexes into _hostId; any other
     * value makes the next getServerName or request throw ArrayIndexOutOfBoundsException.
     */
    public static void setServer(int s){
        servidor = s;
    }
    
    /**
     * Resets the selection to index 0, the production entry.
     */
    public static void setServer(){
        servidor = REM_PUB_13_PRODUCTION;
    }
    
    /**
     * Returns only the base URL for the current selection, without any command script.
     */
    public static String getServerName(){
        
        return _hostId[servidor];
        
    }
    
    /**
     * POSTs _data as a raw string body and returns the reply as text. It returns "Network
     * unavailable" when Sets.isNetworkAvailable() is false, the body on status 200, and "NOK" on
     * any other status. It returns "" when execute or reading throws, because both catch blocks
     * leave resultado unchanged. The string overloads of httpGetJsonArray and httpGetJsonObj parse
     * this result.
     */
    public static String phpInteraction(int _command_code,String _data){
        String resultado = "";

    	// Is Network available      
        if (!Sets.isNetworkAvailable())
            return  ("Network unavailable"); 

        // Builds the parameters before the client so the timeouts apply to this client; each call
        // creates its own client and never reuses one.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        // For example, servidor 0 with TRACK_DEVICE (1) posts to the first base URL followed by
        // "track_device.php".
        HttpPost httppost  = new HttpPost( _hostId[servidor] + _command[_command_code]);
        
        try {
            // StringEntity sends _data unchanged, not form-encoded, encoded with the charset name
            // given here.
            httppost.setEntity(new StringEntity(_data,("UTF8")));
            
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();

            StatusLine statusLine = response.getStatusLine();
            // Only an exact 200 counts as success; any other status, including other 2xx codes,
            // yields "NOK".
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
               Utilities.outPrint("Status code OK");
                // receive input stream
                InputStream istream = responseEntity.getContent();
                int ch;
                // Collects the body one byte at a time until ENDOFSTREAM. The toString() call that
                // follows decodes the bytes with the platform default charset.
                ByteArrayOutputStream bstream = new ByteArrayOutputStream();
              // Read response until the end
                while ((ch = istream.read()) != ENDOFSTREAM) {
                        bstream.write(ch);
                }
              // Convert ByteArrayOutputStream to string
                resultado = bstream.toString();
                bstream.flush();
                bstream.close();
            }
            else
                resultado = "NOK";
        } catch (ClientProtocolException e) {
        	// Failure returns the empty result
        } catch (IOException e) { 
        	// Failure returns the empty result
        } finally {
            // Runs on every path, including the exception paths, so each call releases the
            // connections of the client it created.
            httpclient.getConnectionManager().shutdown();
        }
        return resultado;   
    }

    /**
     * Same result codes as the string overload, but sends the pairs as a UTF-8 form-encoded body
     * and logs the URI first. httpGetJsonObj(int, ArrayList) parses its result.
     */
    public static String phpInteraction(int _command_code,ArrayList<NameValuePair> data){
        String resultado = "";
         
        // Is Network available      
        if (!Sets.isNetworkAvailable())
            return  ("Network unavailable"); 

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        String uri = _hostId[servidor] + _command[_command_code];
        Log.v(TAG_COMMS, "Uri:" + uri);
        HttpPost httppost  = new HttpPost( uri);

        try {
        	// With null data the POST goes out with no body at all instead of failing.
        	if(data!= null)
        		httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            
            
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
    			Utilities.outPrint("Status code OK");
    			// receive input stream
                
    			InputStream istream = responseEntity.getContent();
    			int ch;
    			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
    			// Read response until the end
    			while ((ch = istream.read()) != ENDOFSTREAM) {
    				bstream.write(ch);
    			}
    			// Convert ByteArrayOutputStream to string
    			resultado = bstream.toString();
    			bstream.flush();
    			bstream.close();
            }
            else
                resultado = "NOK";
        } catch (ClientProtocolException e) {
        	// Failure returns the empty result
        } catch (IOException e) { 
        	// Failure returns the empty result
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return resultado;   
    }
   
    /**
     * GETs the command's URL with no parameters, URL-decodes the body and parses it as a JSON
     * array, without going through phpInteraction. It returns an empty array when offline, on a
     * non-200 status, on I/O failure or when the body is not a JSON array.
     */
    public static JSONArray httpGetJsonArray (int _command_code) {
    	JSONArray resultado1 = new JSONArray();
      
        if (!Sets.isNetworkAvailable()) {
          Utilities.outLog("SETS","Network not Available");
          return new JSONArray();
        }
     
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
               
        try {
            HttpGet request = new HttpGet( _hostId[servidor] + _command[_command_code]);
            HttpResponse response = httpclient.execute(request);
            // Logged after execute returns, so a request that throws leaves no URL line here.
            Utilities.outLog("SETS","HTTPGET: " + _hostId[servidor] + _command[_command_code]);
            StatusLine statusLine = response.getStatusLine();
            
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
            	Utilities.outLog("SETS","HTTPGET: SC_OK");
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              // writeTo copies the whole entity into memory before any decoding.
              response.getEntity().writeTo(out);
              // The whole body is URL-decoded before parsing. For example, "%5B%5D" becomes "[]",
              // and any '+' becomes a space.
              String resultado = URLDecoder.decode(out.toString(),"UTF-8") ;
              Utilities.outLog("SETS","HTTPGETresult: " + resultado);
              out.close();

	            //Set result
              try{
        			  // If parsing fails, resultado1 keeps the empty array created at the top.
        			  resultado1 = new JSONArray(resultado);
        		}catch (JSONException e){
        			e.printStackTrace();
        		}
	              
            } else {
              Utilities.outLog("SETS","HTTPGET: SC_NOK");
                try {
                   // Closes a non-200 response's content without reading it; an IOException from
                   // the close is only printed.
                   response.getEntity().getContent().close();
                } catch (IOException e) {
                     e.printStackTrace();
                     
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
           
        } catch (IOException e) {
                e.printStackTrace();
                                                    
        } finally {
            // Shuts down this call's client on every path, including after caught exceptions.
            httpclient.getConnectionManager().shutdown();
        }
                            
        //Return the result
        return resultado1;          
     }

    /**
     * Posts _data through phpInteraction(int, String), then URL-decodes and parses the reply as an
     * array. "NOK" skips parsing and returns the empty array. An empty reply from a failed request
     * makes JSONArray throw, which the catch also turns into an empty array.
     */
    public static JSONArray httpGetJsonArray (int _command_code,String _data){
        JSONArray resultado_array = new JSONArray();

        // Is Network available      
        if (!Sets.isNetworkAvailable()) 
            return new JSONArray();
        else {
            String resultado = phpInteraction(_command_code, _data);
            try{
                // Decoding runs before the "NOK" check; "NOK" has no escapes, so it comes through
                // unchanged.
                resultado = URLDecoder.decode(resultado,"UTF-8") ;
                Utilities.outPrint("httpGetJsonArray = " + resultado);

                if(!resultado.equals("NOK"))
                    resultado_array = new JSONArray (resultado);
            } catch (Exception e){
                e.printStackTrace();
                resultado_array = new JSONArray();
            }
        }      
        //Return array result
        return resultado_array;          
     }
    
    /**
     * Posts _data through phpInteraction(int, String) and parses the decoded reply as an object.
     * There is no "NOK" check, so "NOK" or "" fails to parse and becomes an empty object. Every
     * path sets resultado_json, so the initial null is never returned.
     */
    public static JSONObject httpGetJsonObj (int _command_code,String _data) {
        JSONObject resultado_json = null;
        // Is Network available      
        if (!Sets.isNetworkAvailable()) 
            return new JSONObject();
        else {
            Utilities.outPrint("httpSendJsonObj = " + _data);
            String resultado = phpInteraction(_command_code,_data);

            try{
                resultado = URLDecoder.decode(resultado,"UTF-8") ;
                Utilities.outPrint("httpGetJsonObj = " + resultado);
                resultado_json = new JSONObject (resultado);
            } catch (Exception e){
                e.printStackTrace();
                resultado_json = new JSONObject();
            }
        }

        //Return object result
        return resultado_json;          
     }
    
    /**
     * Form-pair version of the method above: posts through phpInteraction(int, ArrayList) and logs
     * the reply both before and after decoding. It returns an empty object when offline, when the
     * request fails or when the reply does not parse.
     */
    public static JSONObject httpGetJsonObj (int _command_code,ArrayList<NameValuePair> data) {
        JSONObject resultado_json;
        // Is Network available      
        if (!Sets.isNetworkAvailable()) { 
            Utilities.outLog(TAG_COMMS, "Network unavailable");
            resultado_json = new JSONObject();
        }
        else {
            Utilities.outLog(TAG_COMMS, "httpSendJsonObj = " +  data);
            String resultado = phpInteraction(_command_code,data);
            Log.v(TAG_COMMS, "response: " + resultado);

            try{
                resultado = URLDecoder.decode(resultado,"UTF-8") ;
                Log.v(TAG_COMMS, "response: " + resultado);
                resultado_json = new JSONObject(resultado);
            } catch (Exception e){
                e.printStackTrace();
                resultado_json = new JSONObject();
            }
        }
        //Return objet results
        return resultado_json;          
     }
      
    /**
     * Posts _data as a raw string body with its own client and returns the URL-decoded body on
     * 200. Unlike phpInteraction, it returns "NOK" only when offline; a non-200 status or a caught
     * exception leaves the result as "".
     */
    public static String httpPostData (int _command_code,String _data) {
                
        String resultado = "";
        Utilities.outLog(TAG_COMMS, "httpPostData init");
        // Indexes _command before the network check, so an invalid code throws here before any
        // request is built.
        Utilities.outLog(TAG_COMMS, " * Command: " + _command[_command_code]);
        Utilities.outLog(TAG_COMMS, " * data:    " + _data);
        
        // Is Network available
        if (!Sets.isNetworkAvailable()) {
            Utilities.outLog(TAG_COMMS , "httpPostData No NETWORK AVAILABLE");
            resultado = "NOK";
        } else {
        	String uri = _hostId[servidor] + _command[_command_code];
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            
            HttpPost request = new HttpPost(uri);
                   
            try {
            	// Uses the same raw string entity as phpInteraction(int, String), so the server
            	// receives _data unchanged.
            	request.setEntity(new StringEntity(_data,("UTF8")));
            	Utilities.outLog(TAG_COMMS, "Run httpclient " + uri);

                HttpResponse response = httpclient.execute(request);
                Utilities.outLog(TAG_COMMS, "End httpclient ");
                StatusLine statusLine = response.getStatusLine();
                
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                	Utilities.outLog(TAG_COMMS, "HttpStatus.SC_OK ");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Utilities.outLog(TAG_COMMS, "Run getEntity ");
                    response.getEntity().writeTo(out);
                    Utilities.outLog(TAG_COMMS, "End getEntity ");
                    // The body is decoded only after it has been fully buffered, and the decoded
                    // string is what the caller receives.
                    resultado = URLDecoder.decode(out.toString(),"UTF-8") ;
          
                    out.close();
                    Utilities.outLog(TAG_COMMS, "response: " + resultado);
                } else {
                	Utilities.outLog(TAG_COMMS, "HttpStatus.SC_NOK ");
                    try {
                        // A non-200 response's stream is closed unread, and resultado stays "".
                        response.getEntity().getContent().close();
                    } catch (IOException ignore) {
                        ignore.printStackTrace();
                        
                    }
                }
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                Utilities.outLog(TAG_COMMS, "ClientProtocolException: " + e1.getMessage());
            } catch (IOException e1) {
                e1.printStackTrace(); 
                Utilities.outLog(TAG_COMMS, "IOException: " + e1.getMessage());
            } finally {
                // Shuts down this call's client whether the request succeeded, failed or threw.
                httpclient.getConnectionManager().shutdown();
            }
        }

        //Return  rs
        return resultado;          
     }
    
    /**
     * Form-pair version of httpPostData with the same results: the decoded body on 200, "NOK" when
     * offline, and "" on a non-200 status or a caught exception.
     */
    public static String httpPostData (int _command_code,ArrayList<NameValuePair> data) {
        
        String resultado = "";
        Utilities.outLog(TAG_COMMS, "httpPostData init");
        Utilities.outLog(TAG_COMMS, " * Command: " + _command[_command_code]);
        Utilities.outLog(TAG_COMMS, " * data:    " + data);
        
        // Is Network available
        if (!Sets.isNetworkAvailable()) {
            Utilities.outLog(TAG_COMMS , "httpPostData No NETWORK AVAILABLE");
            resultado = "NOK";
        } else {
            String uri = _hostId[servidor] + _command[_command_code];
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            
            HttpPost request = new HttpPost(uri);
                   
            try {
                  // With null data the request is sent without a body.
                  if(data != null)
                      request.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                    
                    Utilities.outLog(TAG_COMMS, "Run httpclient " + uri);
                    HttpResponse response = httpclient.execute(request);
                    StatusLine statusLine = response.getStatusLine();
                    
                    if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                        Utilities.outLog(TAG_COMMS, "HttpStatus.SC_OK ");
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
    
                        response.getEntity().writeTo(out);
                        
                        // URL-decodes the buffered body with UTF-8; for example, "a%3Db" becomes
                        // "a=b".
                        resultado = URLDecoder.decode(out.toString(),"UTF-8") ;
              
                        out.close();
                        Utilities.outLog(TAG_COMMS, "response: " + resultado);
                    } else {
                        Utilities.outLog(TAG_COMMS, "HttpStatus.SC_NOK ");
                        try {
                            response.getEntity().getContent().close();
                        } catch (IOException ignore) {
                            ignore.printStackTrace();
                        }
                    }
               
            } catch (ClientProtocolException e1) {
                    e1.printStackTrace();
                    Utilities.outLog(TAG_COMMS, "ClientProtocolException: " + e1.getMessage());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Utilities.outLog(TAG_COMMS, "IOException: " + e1.getMessage());
                } finally {
                    // Runs on every path after the network check, releasing this call's
                    // connections.
                    httpclient.getConnectionManager().shutdown();
                }
        }

        //Return  rs
        return resultado;          
     }
                   
}

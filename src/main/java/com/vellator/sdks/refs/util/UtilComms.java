package com.vellator.sdks.refs.util;

import android.content.Context;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Communication utilities.
 */
public class UtilComms {

	public static final int REM_PUB_PRODUCTION = 0;
	public static final int REM_PUB_TEST = 1;

	static String TAG_COMMS = "REFS_COMMS";

	// Deployment machine definition
	private static final String[] _hostId = {
		"https://www.host-one.example/refs/",
		"https://www.host-two.example/refs/"
	};

	// Scripts
	private static final String[] _command = {
	    "get_elements.php",
		"notifications/set_client.php",
		"notifications/set_client_geo.php"
	};

	// Positions
	public static final int GET_ELEMENTS = 0;
	public static final int SET_CLIENT = 1;
	public static final int SET_CLIENT_GEO = 2;

	// Constant values
	private static final int timeoutConnection = 15000;
	private static final int timeoutSocket = 20000;
	private static final int ENDOFSTREAM = -1;

	// Local context
	private static Context ctx;

	// Server connection in production machine
	private static int servidor = 0;


	/**
	 * Setup method.
	 * @param baseContext	the android context about the application.
	 */
	public static void setup(Context baseContext){

		ctx = baseContext;
		servidor = REM_PUB_PRODUCTION;
	}

	/**
	 * Gets the current server name.
	 * @return	the server URL address as a string value.
	 */
	public static String getServerName(){

		return _hostId[servidor];
	}

	/**
	 * Performs the communication to php.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @return		the communication result.
	 */
	public static String phpInteraction(int cmd){

		Utilities.outLog( TAG_COMMS, " * Command: " + _command[cmd] );
		String resultado = "";

		if (UtilNetwork.isNetworkAvailable(ctx)) {

			// Set the Http Parameter object for setting up web client's connection and socket timeouts
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Creating a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String urlPHP = _hostId[servidor]+_command[cmd];
			HttpPost httppost = new HttpPost(urlPHP);

			try {

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();

				if(statusLine.getStatusCode() == HttpStatus.SC_OK){

					Utilities.outLog( TAG_COMMS, "HttpStatus.SC_OK" );
					InputStream fin = entity.getContent();

					// Read input stream and convert it to a string into a ByteArrayOutputStream
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int buff = fin.read();
					while (buff != ENDOFSTREAM) {

						bos.write(buff);
						buff = fin.read();
					}

					resultado = bos.toString();
					bos.flush();
					bos.close();
				} else {

					resultado = "NOK";
				}

            } catch (ClientProtocolException clientEx) {

                Utilities.outLog( TAG_COMMS, "ClientProtocolException: " + clientEx.getMessage() );

            } catch (IOException ioEx) {

				Utilities.outLog( TAG_COMMS, "IOException: " + ioEx.getMessage() );
            } finally {

                httpclient.getConnectionManager().shutdown();
            }

		} else {

			resultado = "Network unavailable";
		}

		return resultado;
	}

	/**
	 * Performs the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	the string with the data to send.
	 * @return		the communication result.
	 */
	public static String phpInteraction(int cmd, String data){

		Utilities.outLog( TAG_COMMS, " * Command: " + _command[cmd] );
		Utilities.outLog( TAG_COMMS, " * data:    " + data );
		String resultado = "";

		if (UtilNetwork.isNetworkAvailable(ctx)) {

			// Set the Http Parameter object for setting up web client's connection and socket timeouts
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Creating a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String urlPHP = _hostId[servidor]+_command[cmd];
			HttpPost httppost = new HttpPost(urlPHP);

			try {

				// Write UTF8 encoded post data to stream
				StringEntity se = new StringEntity(data, "UTF8");

				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();

				if(statusLine.getStatusCode() == HttpStatus.SC_OK){

					Utilities.outLog( TAG_COMMS, "HttpStatus.SC_OK" );

					InputStream fin = entity.getContent();

					// Read input stream and convert it to a string into a ByteArrayOutputStream
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int buff = fin.read();
					while (buff != ENDOFSTREAM) {

						bos.write(buff);
						buff = fin.read();
					}

					resultado = bos.toString();
					bos.flush();
					bos.close();

				} else {

					resultado = "NOK";
				}

            } catch (ClientProtocolException clientEx) {

                Utilities.outLog( TAG_COMMS, "ClientProtocolException: " + clientEx.getMessage() );

            } catch (IOException ioEx) {

                Utilities.outLog( TAG_COMMS, "IOException: " + ioEx.getMessage() );
            } finally {

                httpclient.getConnectionManager().shutdown();
            }

		} else {

			resultado = "Network unavailable";
		}

		return resultado;
	}

	/**
	 * Performs the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	an ArrayList of Name Value Pairs containing the data to send.
	 * @return		the communication result.
	 */
	public static String phpInteraction(int cmd, ArrayList<NameValuePair> data){


		String resultado = "";

		if (UtilNetwork.isNetworkAvailable(ctx)) {

			// Set the Http Parameter object for setting up web client's connection and socket timeouts
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Creating a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			String urlPHP = _hostId[servidor]+_command[cmd];
			HttpPost httppost = new HttpPost(urlPHP);

			try {
				if (data != null) {
					httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				}
				HttpResponse response = httpclient.execute(httppost);

				Log.d(TAG_COMMS, "Sended: " + urlPHP + "?"
						+ (httppost.getEntity() != null ? EntityUtils.toString(httppost.getEntity()) : ""));

				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();

				if(statusLine.getStatusCode() == HttpStatus.SC_OK){

					Utilities.outLog( TAG_COMMS, "HttpStatus.SC_OK" );

					InputStream fin = entity.getContent();

					// Read input stream and convert it to a string into a ByteArrayOutputStream
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int buff = fin.read();
					while (buff != ENDOFSTREAM) {

						bos.write(buff);
						buff = fin.read();
					}

					resultado = bos.toString();
					bos.flush();
					bos.close();

				} else {

					resultado = "NOK";
				}

            } catch (ClientProtocolException clientEx) {

                Utilities.outLog( TAG_COMMS, "ClientProtocolException: " + clientEx.getMessage() );

            } catch (IOException ioEx) {

                Utilities.outLog( TAG_COMMS, "IOException: " + ioEx.getMessage() );
            } finally {

                httpclient.getConnectionManager().shutdown();
            }

		} else {

			resultado = "Network unavailable";
		}

		return resultado;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @return		the communication result as a JsonArray
	 */
	public static JSONArray httpGetJsonArray(int cmd) {
		String resultado = "";
		JSONArray jRaiz = null;

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction( cmd );
			try {

				resultado = URLDecoder.decode( resultado, "UTF-8" );
				Utilities.outLog( TAG_COMMS, "Received: " + resultado );
				jRaiz = new JSONArray( resultado.equals("NOK") ? "[]" : resultado );

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONArray();
			}

		} else {

			Utilities.outLog("SETS", "Network not Available");
			jRaiz = new JSONArray();
		}

		return jRaiz;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	the string with the data to send.
	 * @return		the communication result as a JSonArray
	 */
	public static JSONArray httpGetJsonArray(int cmd, String data){
		String resultado = "";
		JSONArray jRaiz = new JSONArray();

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction( cmd, data );

			try {

				resultado = URLDecoder.decode( resultado, "UTF-8" );
				Utilities.outLog( TAG_COMMS, "Received: " + resultado );
				if ( !resultado.equals("NOK") ) {

					jRaiz = new JSONArray(resultado);
				}

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONArray();
			}

		} else {

			jRaiz = new JSONArray();
		}

		return jRaiz;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	an ArrayList of Name Value Pairs containing the data to send.
	 * @return		the communication result as a JSonArray
	 */
	public static JSONArray httpGetJsonArray(int cmd, ArrayList<NameValuePair> data){
		String resultado = "";
		JSONArray jRaiz = new JSONArray();

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction( cmd, data );
			Log.v("Ulits", "Resultado " + resultado);

			try {

				resultado = URLDecoder.decode( resultado, "UTF-8" );
				Utilities.outLog( TAG_COMMS, "Received: " + resultado );
				if ( !resultado.equals("NOK") ) {

					jRaiz = new JSONArray(resultado);
				}

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONArray();
			}

		} else {

			jRaiz = new JSONArray();
		}

		return jRaiz;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @return		the communication result as a JsonObject
	 */
	public static JSONObject httpGetJsonObj(int cmd) {
		String resultado = "";
		JSONObject jRaiz;

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction( cmd );
			Log.v("Ulits", "Resultado php: " + resultado);

			try {

				resultado = URLDecoder.decode( resultado, "UTF-8" );
				Utilities.outLog( TAG_COMMS, "Received: " + resultado );
				jRaiz = new JSONObject( resultado );

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONObject();
			}

		} else {

			jRaiz = new JSONObject();
		}

		return jRaiz;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	the string with the data to send.
	 * @return		the communication result as a JSonObject
	 */
	public static JSONObject httpGetJsonObj(int cmd, String data){
		String resultado = "";
		JSONObject jRaiz;

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction(cmd, data);

			try {

				resultado = resultado.replace("%", "%25");
				resultado = URLDecoder.decode(resultado, "UTF-8");
				jRaiz = new JSONObject(resultado);

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONObject();
			}

		} else {

			jRaiz = new JSONObject();
		}

		return jRaiz;
	}

	/**
	 * Makes the communication to php Script.
	 * @param cmd	the index of the command to run in the server's array of commands.
	 * @param data	an ArrayList of Name Value Pairs containing the data to send.
	 * @return		the communication result as a JSonObject
	 */
	public static JSONObject httpGetJsonObj(int cmd, ArrayList<NameValuePair> data){
		String resultado = "";
		JSONObject jRaiz;

		if (UtilNetwork.isNetworkAvailable(ctx)){

			resultado = phpInteraction(cmd, data);

			try {

				resultado = resultado.replace("%", "%25");
				resultado = URLDecoder.decode(resultado, "UTF-8");
				Utilities.outLog( TAG_COMMS, "Received: " + resultado );
				jRaiz = new JSONObject(resultado);

			} catch (Exception e) {

				e.printStackTrace();
				jRaiz = new JSONObject();
			}

		} else {

			Utilities.outLog( TAG_COMMS, "Network unavailable" );
			jRaiz = new JSONObject();
		}

		return jRaiz;
	}

}

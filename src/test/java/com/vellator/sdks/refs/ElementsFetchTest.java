/*
 * Drives the elements fetch against the test server through the launched app and checks what Refs
 * stores: the rows in its database, the elemsDate preference and the date parameter each
 * get_elements.php request carries. Each test starts the app, which performs the first fetch, then
 * calls fetchAgain to trigger Refs.refreshElements and wait for it to end. rows and elemsDate read
 * the stored state back for the comparisons.
 */
package com.vellator.sdks.refs;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.vellator.sdks.refs.util.UtilComms;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ElementsFetchTest extends AppTestBase {

	/**
	 * The elements the seed file serves on the first fetch, written as rows() prints them: id and
	 * name in row order.
	 */
	private static final String SEED_ROWS = "[101 Promo bienvenida, 102 Aviso tienda centro]";

	// The fetch upserts by element id (no duplicate), expired elements pruned, next request sends the server's date.
	@Test
	public void fetchUpsertsPrunesAndResumesFromServerDate() throws Exception {
		startApp();
		// The first request of a fresh install sends date 0, since no elemsDate is stored yet.
		assertEquals("0", server.received("get_elements.php").get(0).get("date"));
		assertEquals(SEED_ROWS, rows());
		long date = elemsDate();
		assertTrue(date > 0);

		// Element 101 comes back renamed, so its row must be replaced in place rather than added.
		// Element 103 has end 1600000001, and the test expects it pruned rather than stored.
		server.putElement("{\"id\":101,\"name\":\"Promo renovada\",\"type\":\"wndw\",\"status\":\"A\",\"start\":1700000000,"
				+ "\"end\":4102444800,\"params\":{\"wndw_nid\":7001}}");
		server.putElement("{\"id\":103,\"name\":\"Caducada\",\"type\":\"wndw\",\"status\":\"A\",\"start\":1600000000,"
				+ "\"end\":1600000001,\"params\":{\"wndw_nid\":7003}}");
		fetchAgain();

		List<java.util.Map<String, String>> requests = server.received("get_elements.php");
		// The later request must carry the date saved after the first fetch, not 0.
		assertEquals(String.valueOf(date), requests.get(requests.size() - 1).get("date"));
		assertEquals("[101 Promo renovada, 102 Aviso tienda centro]", rows());
	}

	// Rule: a failed reply (server down) keeps the stored elements and the old date; as a JSON array it is empty.
	@Test
	public void failedFetchKeepsElementsAndDate() throws Exception {
		startApp();
		long date = elemsDate();
		// With the server down, each request is counted by refusedCount instead of received.
		server.setDown(true);
		fetchAgain();

		assertTrue(server.refusedCount() > 0);
		assertEquals(date, elemsDate());
		assertEquals(SEED_ROWS, rows());
		// Both overloads of httpGetJsonArray return an empty array on a failed reply rather than
		// throwing. One takes a query string and the other a parameter list.
		assertEquals(0, UtilComms.httpGetJsonArray(UtilComms.GET_ELEMENTS, "").length());
		assertEquals(0, UtilComms.httpGetJsonArray(UtilComms.GET_ELEMENTS, new ArrayList<NameValuePair>()).length());
	}

	private void fetchAgain() throws Exception {
		// Counting received and refused requests together lets the wait see that the fetch was
		// attempted whether the server is up or not. The asyncInitialGet check then waits for its
		// results to be stored.
		final int before = server.received("get_elements.php").size() + server.refusedCount();
		Refs.refreshElements();
		assertTrue(waitFor(30, () -> server.received("get_elements.php").size() + server.refusedCount() > before
				&& Refs.asyncInitialGet.getStatus() == AsyncTask.Status.FINISHED));
	}

	private long elemsDate() {
		return app.getSharedPreferences("persistentDataRefs", Context.MODE_PRIVATE).getLong("elemsDate", 0);
	}

	/** The stored elements as "id name", in row order. */
	private static String rows() {
		List<String> rows = new ArrayList<String>();
		// Table 0 of Refs' database holds the elements.
		Cursor c = Refs.dbHandler.getCursor(0, null);
		while (c.moveToNext()) {
			rows.add(c.getLong(c.getColumnIndex("id")) + " " + c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return rows.toString();
	}
}

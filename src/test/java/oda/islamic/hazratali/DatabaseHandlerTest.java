/*
 * Runs the local store's save, fetch, search and count calls on items and categories built like
 * the service's JSON, where every field, numbers included, is a string. Each test builds its rows,
 * writes them, and checks what comes back as JSON trees, cursors or counts.
 */
package oda.islamic.hazratali;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store's public calls, as the app and its service's data use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private final DatabaseHandler store = new DatabaseHandler(RuntimeEnvironment.getApplication());

	/** An item as the service sends it: every field a string. */
	private static JSONObject item(int id, int category, int parent, String title, int order, JSONObject... childs)
			throws Exception {
		// "" + id turns each number into a string, as the service sends them.
		JSONObject item = new JSONObject().put("item_id", "" + id).put("application_id", "1")
				.put("category_id", "" + category).put("parent_id", "" + parent).put("title", title)
				.put("type", "image").put("src_type", "src").put("src", "http://127.0.0.1/" + id + ".png")
				.put("access_count", "0").put("download_count", "0").put("like_count", "0").put("file_size", "0")
				.put("count_child", "" + childs.length).put("order", "" + order);
		return item.put("childs", new JSONArray(java.util.Arrays.asList(childs)));
	}

	private static JSONObject cat(int id, int application, String name, int order) throws Exception {
		return new JSONObject().put("category_id", "" + id).put("application_id", "" + application)
				.put("parent_id", "0").put("name", name).put("type", "static").put("image", "")
				.put("count_child", "0").put("order", "" + order);
	}

	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void nestedItemsAreSavedAndFetchedBackAsATree() throws Exception {
		// ORDER names the column the fetch sorts on; by "order", Alpha (1) comes before Beta (2).
		store.ORDER = "order";
		store.saveItems(new JSONArray().put(item(1, 0, 0, "Alpha", 1, item(3, 0, 1, "Alpha child", 1)))
				.put(item(2, 0, 0, "Beta", 2)));
		// Text "", category 0 and parent 0 give the top-level items, each with its children nested
		// under "childs".
		JSONArray tree = store.fetchItems("", 0, 0);
		assertEquals(2, tree.length());
		assertEquals("Alpha child", tree.getJSONObject(0).getJSONArray("childs").getJSONObject(0).getString("title"));
		assertEquals(2, tree.getJSONObject(1).getInt("order"));
		// The count takes nested rows too: two top-level items and one child give 3.
		assertEquals(3, store.itemsCount(0));
	}

	@Test
	public void itemsAreSearchedByTextAndByCategoryWithParent() throws Exception {
		store.saveItems(new JSONArray().put(item(1, 0, 0, "Alpha", 1)).put(item(2, 5, 0, "Beta", 2))
				.put(item(3, 5, 2, "Alphabet", 3)));
		// "Alpha" matches both "Alpha" and "Alphabet", so text search is not exact match.
		assertEquals(2, count(store.searchItems("Alpha", -1, -1)));
		Cursor topOfCategory = store.searchItems("", 5, 0);
		// Read without moveToFirst, so the returned cursor already sits on its first row.
		assertEquals("Beta", topOfCategory.getString(topOfCategory.getColumnIndex("title")));
		assertEquals(1, count(topOfCategory));
		// Category 5 holds Beta and its child Alphabet, 2 rows; -1 counts all 3.
		assertEquals(2, store.itemsCount(5));
		assertEquals(3, store.itemsCount(-1));
	}

	@Test
	public void categoriesAreSavedFetchedCountedAndSearched() throws Exception {
		store.saveCats(new JSONArray().put(cat(1, 1, "Sayings", 2)).put(cat(2, 2, "Letters", 1)));
		JSONArray ofFirstApp = store.fetchCats("", 1);
		assertEquals(1, ofFirstApp.length());
		assertEquals(2, ofFirstApp.getJSONObject(0).getInt("order"));
		assertEquals(1, store.catsCount(1));
		// Application 0 counts categories of every application, here 2.
		assertEquals(2, store.catsCount(0));
		assertEquals(1, count(store.searchCats("Lett", 0)));
	}

	@Test
	public void clearDbAndUpgradeEmptyTheStore() throws Exception {
		store.saveItems(new JSONArray().put(item(1, 0, 0, "Alpha", 1)));
		store.saveCats(new JSONArray().put(cat(1, 1, "Sayings", 1)));
		store.clearDb();
		assertEquals(0, store.itemsCount(-1) + store.catsCount(0));
		store.saveItems(new JSONArray().put(item(1, 0, 0, "Alpha", 1)));
		// An upgrade from 1 to 2 leaves the items table empty.
		store.onUpgrade(store.getWritableDatabase(), 1, 2);
		assertEquals(0, store.itemsCount(-1));
	}
}

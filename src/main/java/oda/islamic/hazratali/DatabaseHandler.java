/*
 * Caches items and categories received as JSON in a local SQLite database, and reads them back as
 * cursors or as JSON. saveItems and saveCats flatten incoming JSONArrays into rows of the item and
 * category tables, and saveItems recurses into each item's childs array. searchItems and
 * searchCats build filtered, sorted queries. fetchItems and fetchCats walk those cursors into
 * JSONArrays, and fetchItems rebuilds the child tree by querying again with each parent's item_id.
 * The sort fields are read each time a query is built, so callers set them on the instance before
 * searching.
 */
package oda.islamic.hazratali;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Database Handler Class 
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	public static final String TABLE_ITEM = "item";
	public static final String TABLE_CAT = "category";
	
	// Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "db";
    
    // create table sql query
    public static final String CREATE_ITEM_FIELDS ="`id`\tINTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
    												+"`item_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`parent_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`application_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`title`\tTEXT NOT NULL DEFAULT '',"
    												+"`category_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`type`\tINTEGER NOT NULL DEFAULT 'image',"
    												+"`src_type`\tINTEGER NOT NULL DEFAULT 'src',"
    												+"`src`\tINTEGER NOT NULL DEFAULT '',"
    												+"`download_count`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`like_count`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`access_count`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`file_size`\tINTEGER NOT NULL DEFAULT 0,"
    												+"`count_child`\tINTEGER NOT NULL DEFAULT 0,"
    												+"'order'\tINTEGER NOT NULL DEFAULT 0";
    
 // create table sql query
    public static final String CREATE_CAT_FIELDS = "`id`\tINTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
    												+ "`category_id` INTEGER NOT NULL DEFAULT 0,"
    												+ "`application_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+ "`parent_id`\tINTEGER NOT NULL DEFAULT 0,"
    												+ "`type` TEXT NOT NULL DEFAULT 'static',"
    												+ "`name` TEXT NOT NULL DEFAULT '',"
    												+ "`image` TEXT NOT NULL DEFAULT '',"
    												+ "`count_child` INTEGER NOT NULL DEFAULT 0,"
    												+ "'order'\tINTEGER NOT NULL DEFAULT 0";
    //Order sort
    public String ORDER ="title";
    /**
     * The category sort column is wrapped in backticks in the ORDER BY of searchCats, so it must
     * name a real column of the category table.
     */
    public String CAT_ORDER ="name";
    /**
     * This direction follows the item sort column in searchItems; it has to be ASC or DESC for the
     * query to parse.
     */
    public String SORT = "ASC"; // ASC or DESC
    public String CAT_SORT = "ASC"; // ASC or DESC
	    
    /**
	 * Construct
	 */
	public DatabaseHandler(Context context) {
		 // SQLiteOpenHelper opens the file lazily: onCreate or onUpgrade runs on the first
		 // getReadableDatabase or getWritableDatabase call, not here.
		 super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * This runs only when the database file does not exist yet; IF NOT EXISTS keeps the statement
	 * harmless if a table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTable ="CREATE TABLE IF NOT EXISTS `" + TABLE_ITEM +"` ("+CREATE_ITEM_FIELDS+");";  
		db.execSQL(createTable);  
		createTable ="CREATE TABLE IF NOT EXISTS `" + TABLE_CAT +"` ("+CREATE_CAT_FIELDS+");";  
		db.execSQL(createTable);
	}
	/*
	 * Clear database, Create Tables
	 */
	public void clearDb(){
		// Drops and recreates both tables, so every cached row is gone but the schema is ready for
		// the next save.
		SQLiteDatabase db = getWritableDb(); 
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM );
		String createTable ="CREATE TABLE IF NOT EXISTS `" + TABLE_ITEM +"` ("+CREATE_ITEM_FIELDS+");";  
		db.execSQL(createTable);  
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT );
		createTable ="CREATE TABLE IF NOT EXISTS `" + TABLE_CAT +"` ("+CREATE_CAT_FIELDS+");";  
		db.execSQL(createTable);
	} 
	/**
	 * Any version change discards all stored rows: both tables are dropped and rebuilt through
	 * onCreate, and nothing is carried over.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT);
        onCreate(db);
	}
	/*
	 * Return ItemCount
	 */
	public int itemsCount(int catID){
		// Counts by selecting every matching row and reading the cursor size. A negative catID
		// skips the filter, so itemsCount(-1) counts all items, while itemsCount(0) counts only
		// those with category_id 0.
		String countQuery = "SELECT  * FROM " + TABLE_ITEM;
		if(catID >= 0){
			countQuery = countQuery + " WHERE "+ "category_id"+" = '"+catID+"'";
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/*
	 * Return CatCount
	 */
	public int catsCount(int appID){
		// Unlike itemsCount, zero rather than a negative value means no filter: catsCount(0)
		// counts every category, and catsCount(3) counts only those with application_id 3.
		String countQuery = "SELECT  * FROM " + TABLE_CAT;
		if(appID != 0){
			countQuery = countQuery + " WHERE "+ "application_id"+" = '"+appID+"'";
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/*
	 * For reading droid dataase
	 */
	public SQLiteDatabase getReadableDb(){
		return this.getReadableDatabase();
	}
	
	/*
	 * For Write access droid Database
	 */
	public SQLiteDatabase getWritableDb(){
		return this.getReadableDatabase();
	} 
	
	/**
	 * Store Items (and their children) to local db 
	 * @param items JSONArray of items
	 */
	public void saveItems(JSONArray items){
		// Each array element becomes one row, and children are stored in the same table, linked
		// only by the parent_id values they carry in the JSON.
		SQLiteDatabase db = this.getWritableDatabase(); 
		if(items.length() > 0){ 
			for(int i = 0; i < items.length(); i++){
				ContentValues values = new ContentValues();
				try {	
					JSONObject item = items.getJSONObject(i);  
					// Numbers arrive as JSON strings and are parsed with Integer.valueOf. Only
					// JSONException is caught below, so a non-numeric value throws
					// NumberFormatException out of this method.
					values.put("item_id", Integer.valueOf(item.getString("item_id")));
					values.put("application_id", Integer.valueOf(item.getString("application_id")));
					values.put("category_id", Integer.valueOf(item.getString("category_id")));
					values.put("parent_id", Integer.valueOf(item.getString("parent_id")));
					values.put("title", item.getString("title"));
					values.put("type", item.getString("type"));
					values.put("src_type", item.getString("src_type"));
					values.put("src", item.getString("src"));
					values.put("access_count", Integer.valueOf(item.getString("access_count")));
					values.put("download_count", Integer.valueOf(item.getString("download_count")));
					values.put("like_count", Integer.valueOf(item.getString("like_count")));
					values.put("file_size", Integer.valueOf(item.getString("file_size")));
					
					// count_child is optional for the insert; when it is absent, the column
					// default of 0 applies.
					if(item.has("count_child")){ 
						values.put("count_child", Integer.valueOf(item.getString("count_child")));
					}
					// order is an SQL keyword, so the key carries the same single quotes as the
					// column definition.
					values.put("'order'", Integer.valueOf(item.getString("order")));
					db.insert(TABLE_ITEM, null, values);
					values.clear();
					// This reads count_child again without the has() check. When the key is
					// missing, getString throws JSONException, which is caught below after the row
					// has already been inserted, so the item is kept without its children.
					if(Integer.valueOf(item.getString("count_child")) > 0){
						JSONArray childs  = item.getJSONArray("childs");
						// Recursion depth equals the nesting depth of childs in the JSON. The
						// recursive call closes the shared database, so it is opened again.
						saveItems(childs);
						db = this.getWritableDatabase();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		db.close();
	}
	/**
	 * Store Categories to local db 
	 * @param cats JSONArray of categories
	 */
	public void saveCats(JSONArray cats){
		// Categories are stored flat; any nested arrays inside a category object are not read.
		SQLiteDatabase db = this.getWritableDatabase(); 
		if(cats.length() > 0){ 
			for(int i = 0; i < cats.length(); i++){
				ContentValues values = new ContentValues();
				try {
					JSONObject cat = cats.getJSONObject(i);  
					// Here every field, count_child included, is required: a missing key throws
					// JSONException, which skips only that category and moves on to the next.
					values.put("category_id", Integer.valueOf(cat.getString("category_id")));
					values.put("application_id", Integer.valueOf(cat.getString("application_id")));
					values.put("parent_id", Integer.valueOf(cat.getString("parent_id")));
					values.put("name", cat.getString("name"));
					values.put("type", cat.getString("type"));
					values.put("image", cat.getString("image"));
					values.put("count_child", Integer.valueOf(cat.getString("count_child")));
					values.put("'order'", Integer.valueOf(cat.getString("order"))); 
					// Inserting Row 
					db.insert(TABLE_CAT, null, values);
					values.clear();	 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		db.close();
	}
	
	 /**
     * Return all items from db
     * @param inputText, cat_id, parent_id  
     * 
     * @return Cursor with all matched items  
     * @throws SQLException
     */
    public Cursor searchItems(String inputText, int catID, int parentID) throws SQLException 
    {
    	// A negative catID or parentID leaves that filter out. For example, searchItems(text, 4,
    	// -1) matches category 4 at every depth, while parentID 0 limits the match to rows with
    	// parent_id 0.
    	SQLiteDatabase db = this.getReadableDatabase();
    	String extra = "";
    	Cursor mCursor;
    	if(catID >= 0){
    		extra = " AND category_id = '"+catID+"' ";
    	}
    	if(parentID >= 0){
    		extra += " AND parent_id = '"+parentID+"' ";
    	}
    	String query;
    	String[] args = null;
         if (inputText == "") {
             // Aliasing id as _id gives the cursor the _id column that Android's CursorAdapter
             // requires. WHERE 1=1 lets the optional AND clauses be appended unchanged.
             query = "SELECT id as _id, * from item WHERE 1=1 "+extra+" ORDER BY `"+ORDER+"` "+SORT+";";
         }else
         {
        	 // search text is bound as an argument
        	 query = "SELECT id as _id, * from item WHERE title LIKE ? "+extra+" ORDER BY `"+ORDER+"` "+SORT+";";
        	 // The % wildcards on both sides make this a substring match, and SQLite's LIKE
        	 // ignores ASCII case, so the text ali matches the title Hazrat Ali.
        	 args = new String[]{"%"+inputText+"%"};
         }  
         mCursor = db.rawQuery(query, args);
         if (mCursor != null) {
             // The cursor is returned open and positioned on its first row; the caller must close
             // it, as fetchItems does. The database itself stays open.
             mCursor.moveToFirst();
         }
        return mCursor;
    }
    
    /**
     * Return all cats from db
     * @param inputText, app_id  
     * 
     * @return Cursor with all matched cats  
     * @throws SQLException
     */
    public Cursor searchCats(String inputText, int appID) throws SQLException 
    {
    	// Here only a positive appID filters: 0 or a negative value returns the categories of
    	// every application.
    	SQLiteDatabase db = this.getReadableDatabase();
    	String extra = "";
    	Cursor mCursor;
    	if(appID > 0){
    		extra = " AND application_id = '"+appID+"' ";
    	}
    	String query;
    	String[] args = null;
         if (inputText == "") {
             query = "SELECT id as _id, * from category WHERE 1=1 "+extra+" ORDER BY `"+CAT_ORDER+"` "+CAT_SORT+";";
         }else
         {
        	 // search text is bound as an argument
        	 query = "SELECT id as _id, * from category WHERE name LIKE ? "+extra+" ORDER BY `"+CAT_ORDER+"` "+CAT_SORT+";";
        	 args = new String[]{"%"+inputText+"%"};
         }   
         mCursor = db.rawQuery(query, args);
         if (mCursor != null) {
             mCursor.moveToFirst();
         }
        return mCursor;
    }
    /**
     * Return all items matched
     * @param inputText, cat_id, parent_id
     * 
     * @return JSONArray with all matched items 
     * 
     */
    public JSONArray fetchItems(String inputText, int catID, int parentID) {
 
    	// Rows come from searchItems with the same text and category, so children found by the
    	// recursive call below must also match inputText and catID.
    	Cursor cursor = searchItems(inputText, catID, parentID);
    	JSONArray items = new JSONArray();
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
            	JSONObject row = new JSONObject();
				try {
					// _id is the alias made by searchItems for the local row id, separate from the
					// server's item_id.
					row.put("_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
					
					row.put("item_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("item_id"))));
					
					row.put("application_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("application_id"))));
					
					row.put("category_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("category_id"))));
					
					row.put("parent_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("parent_id"))));
					
					row.put("title", cursor.getString(cursor.getColumnIndex("title")));
					
					row.put("type", cursor.getString(cursor.getColumnIndex("type")));

					row.put("src_type", cursor.getString(cursor.getColumnIndex("src_type")));
					
					row.put("src", cursor.getString(cursor.getColumnIndex("src")));
					
					row.put("access_count", Integer.valueOf(cursor.getString(cursor.getColumnIndex("access_count"))));
					
					row.put("download_count", Integer.valueOf(cursor.getString(cursor.getColumnIndex("download_count"))));
					
					row.put("like_count", Integer.valueOf(cursor.getString(cursor.getColumnIndex("like_count"))));
					 
					row.put("count_child", Integer.valueOf(cursor.getString(cursor.getColumnIndex("count_child"))));
					
					row.put("file_size", Integer.valueOf(cursor.getString(cursor.getColumnIndex("file_size"))));
					
					row.put("order", Integer.valueOf(cursor.getString(cursor.getColumnIndex("order")))); 
					JSONArray childs = new JSONArray();
					// The child tree is rebuilt by querying again with this row's item_id as the
					// parent filter. For example, an item with item_id 7 and count_child 2
					// triggers fetchItems(inputText, catID, 7), whose rows land in childs.
					// Recursion goes as deep as the stored parent chain.
					if(row.getInt("count_child") > 0){
						int pID = Integer.valueOf(cursor.getString(cursor.getColumnIndex("item_id")));
						childs = fetchItems(inputText, catID, pID);
					} 
					// Rows without children still get an empty childs array, so every row has the
					// key.
					row.put("childs", childs);
					items.put(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
                cursor.moveToNext();
            }
        }
        // Only the cursor is closed; the helper's database stays open for later queries.
        cursor.close();
        return items;
    }
    
    
    
    /**
     * Return all Cats matched
     * @param inputText, app_id
     * 
     * @return JSONArray with all matched cats 
     * 
     */
    public JSONArray fetchCats(String inputText, int appID) {
 
    	// This is a flat conversion with no recursion, and count_child is not copied into the JSON
    	// rows even though saveCats stores it.
    	Cursor cursor = searchCats(inputText, appID);
    	JSONArray items = new JSONArray();
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
            	JSONObject row = new JSONObject();
				try {
					row.put("_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
					
					row.put("application_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("application_id"))));
					
					row.put("category_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("category_id"))));
					
					row.put("parent_id", Integer.valueOf(cursor.getString(cursor.getColumnIndex("parent_id"))));
					
					row.put("name", cursor.getString(cursor.getColumnIndex("name")));
					
					row.put("type", cursor.getString(cursor.getColumnIndex("type")));

					row.put("image", cursor.getString(cursor.getColumnIndex("image")));
					
					row.put("order", Integer.valueOf(cursor.getString(cursor.getColumnIndex("order"))));  
					items.put(row);
				} catch (JSONException e) {
					e.printStackTrace();
				}
                cursor.moveToNext();
            }
        }
        cursor.close();
        return items;
    }

}

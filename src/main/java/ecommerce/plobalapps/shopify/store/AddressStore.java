package ecommerce.plobalapps.shopify.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

import plobalapps.android.baselib.model.AddressModel;

/**
 * The device's own store: guest addresses, each kept as JSON under the user id it belongs to,
 * and a cache of JSON bodies by id (a product's JSON, or the response saved for a home layout).
 */
public class AddressStore extends SQLiteOpenHelper {

    private Gson gson = new Gson();

    public AddressStore(Context context) {
        super(context, "shopify_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE address (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, model TEXT)");
        db.execSQL("CREATE TABLE cache (id TEXT PRIMARY KEY, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String addAddress(AddressModel address) {
        ContentValues values = new ContentValues();
        values.put("user_id", address.getUser_id());
        values.put("model", gson.toJson(address));
        return String.valueOf(getWritableDatabase().insert("address", null, values));
    }

    public boolean updateAddress(AddressModel address) {
        ContentValues values = new ContentValues();
        values.put("model", gson.toJson(address));
        return getWritableDatabase().update("address", values, "id = ? AND user_id = ?",
                new String[]{address.getId(), address.getUser_id()}) > 0;
    }

    public boolean deleteAddress(String id, String userId) {
        return getWritableDatabase().delete("address", "id = ? AND user_id = ?", new String[]{id, userId}) > 0;
    }

    /**
     * The user's addresses in the order they were added, or only the one with the given id;
     * -1 asks for all.
     */
    public ArrayList<AddressModel> getAddresses(long id, String userId) {
        ArrayList<AddressModel> addresses = new ArrayList<>();
        Cursor cursor = id == -1L
                ? getReadableDatabase().rawQuery("SELECT id, model FROM address WHERE user_id = ? ORDER BY id", new String[]{userId})
                : getReadableDatabase().rawQuery("SELECT id, model FROM address WHERE user_id = ? AND id = ?", new String[]{userId, String.valueOf(id)});
        while (cursor.moveToNext()) {
            AddressModel address = gson.fromJson(cursor.getString(1), AddressModel.class);
            address.setId(cursor.getString(0));
            addresses.add(address);
        }
        cursor.close();
        return addresses;
    }

    public void save(String id, String body) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("body", body);
        getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The body saved under this id, or null.
     */
    public String getSaved(String id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM cache WHERE id = ?", new String[]{id});
        String body = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return body;
    }
}

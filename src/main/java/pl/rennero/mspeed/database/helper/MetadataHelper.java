/*
 * Reads the names of the app's database tables by running a query taken from string resources and
 * collecting each row's "name" column into a cached list. The constructor creates the database
 * file's parent directory and then loads the list. table() reloads only when the list is empty. A
 * failure is stored as text in mLastError instead of being thrown.
 */
package pl.rennero.mspeed.database.helper;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pl.rennero.mspeed.R;

public class MetadataHelper {
	public String mLastError = "";

	private final ArrayList<String> mTable = new ArrayList<>();

	private final Context mContext;
	private final String mDatabase;
	private final int mVersion;

	public MetadataHelper(Context context, String database, int version) {
		mContext = context;
		mDatabase = database;
		mVersion = version;

		mContext.getDatabasePath(mDatabase).getParentFile().mkdirs();

		getTable();
	}

	private void getTable(){
		// Clearing first lets a reload replace the list rather than append duplicate names.
		mTable.clear();

		String query = mContext.getResources().getString(R.string.TABLE_NAME_QUERY);
		try (Cursor cursor = DatabaseHelper.self(mContext).getWritableDatabase().rawQuery(query, null)) {
			if (cursor.moveToFirst()) {
				int columnNameIndex = cursor.getColumnIndex("name");
				while (!cursor.isAfterLast()) {
					mTable.add(cursor.getString(columnNameIndex));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			mLastError = e.toString();
			e.printStackTrace();
		}
	}

	public ArrayList<String> table (){
		// An empty result, whether from no rows or an earlier failure, runs the query again on
		// every call.
		if (mTable.isEmpty()){
			getTable();
		}

		// Returns the same list instance that getTable clears and refills, so callers see later
		// reloads.
		return mTable;
	}
}

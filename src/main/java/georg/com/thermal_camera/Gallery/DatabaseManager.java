package georg.com.thermal_camera.Gallery;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Simple entry and table structure
 * <p/>
 * Database has the following form in the table "images"
 * | _id | type | date | path |
 */
public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * Raising this runs onUpgrade, which drops and recreates the images table, so every stored
	 * entry is lost.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "ImageCache.db";

	public DatabaseManager(Context context){
		// A null factory selects the default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ImageDatabaseStructure.SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(ImageDatabaseStructure.SQL_DELETE_ENTRIES);
		onCreate(db);
	}
}

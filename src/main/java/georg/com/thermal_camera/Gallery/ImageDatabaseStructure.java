/*
 * Builds the SQL for the images table from the column names in ImageFeed: one statement creates
 * the table with an id key, a type, a date and a path, and the other drops it. DatabaseManager
 * runs these statements on create and on upgrade. Gallery queries and prunes the table through the
 * same constants.
 */
package georg.com.thermal_camera.Gallery;

import android.provider.BaseColumns;

/**
 * Static database structure class
 */
@SuppressWarnings("unused")
public final class ImageDatabaseStructure {

	private static final String TEXT_TYPE = " TEXT";
	private static final String COMMA_SEP = ",";
	private static final String SHORT_TYPE = " SHORT";
	private static final String DATE_TYPE = " BIGINT";
	/**
	 * INTEGER PRIMARY KEY makes _ID an alias of the SQLite rowid, so a row inserted without an id
	 * is given one automatically.
	 */
	static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + ImageFeed.TABLE_NAME + "( " +
					ImageFeed._ID + " INTEGER PRIMARY KEY" +
					COMMA_SEP + ImageFeed.COLUMN_TYPE + SHORT_TYPE +
					COMMA_SEP + ImageFeed.COLUMN_DATE + DATE_TYPE +
					COMMA_SEP + ImageFeed.COLUMN_PATH + TEXT_TYPE +
					" )";
	static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + ImageFeed.TABLE_NAME;

	/**
	 * Structure of the DB used to save the entries
	 */
	public static abstract class ImageFeed implements BaseColumns {
		public static final String TABLE_NAME = "images";
		public static final String COLUMN_PATH = "path";
		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_TYPE = "type";
	}

}

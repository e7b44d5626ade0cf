/*
 * Defines the table name, column names and the CREATE and DROP statements for the local Addresses
 * table. Each column name is wrapped in double quotes so SQLite reads it as an identifier exactly
 * as written.
 */
package kz.tormebex.models;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns brings in _ID, which holds "_id"; it serves as the table's primary key.
 */
public class AddressesSQL implements BaseColumns {
    public static final String TABLE_ADDRESSES = "Addresses";
    public static final String COLUMN_ORIGINAL_ID = "Id";
    public static final String COLUMN_NAME_KZ = "NameKz";
    public static final String COLUMN_NAME_RU = "NameRu";
    public static final String COLUMN_NAME_EN = "NameEn";
    public static final String COLUMN_CITY_ID = "CityId";
    public static final String COLUMN_CITY_SECTION_ID = "CitySectionId";
    public static final String COLUMN_USER_ID = "UserId";
    public static final String COLUMN_LAT = "Lat";
    public static final String COLUMN_LNG = "Lng";
    public static final String COLUMN_VERSION = "Version";
    public static final String COLUMN_TAGS = "Tags";
    public static final String COLUMN_IS_HINT = "isHint";
    public static final String COLUMN_RADIUS = "Radius";
    public static final String COLUMN_EXIT_1 = "Exit1";
    public static final String COLUMN_EXIT_2 = "Exit2";
    public static final String COLUMN_EXIT_3 = "Exit3";
    public static final String COLUMN_EXIT_4 = "Exit4";
    public static final String COLUMN_LAST_CHANGE = "LastChange";
    public static final String COLUMN_RATING = "Rating";
    public static final String COLUMN_IS_DELETE = "isDelete";
    public static final String COLUMN_MODERATED = "Moderated";
    /**
     * The primary key is _ID and is TEXT, not an integer rowid alias, so ids must be supplied on
     * insert. Names, Lat, Lng and LastChange are NOT NULL, so inserts without them fail.
     * Boolean-style fields such as isHint, isDelete and Moderated are INTEGER columns.
     */
    public static final String SQL_CREATE_ADDRESSES_TABLE =
            "CREATE TABLE " +"\""+ TABLE_ADDRESSES +"\""+ " ("+
                    "\""+_ID+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_NAME_KZ+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_NAME_RU+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_NAME_EN+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_CITY_ID+ "\" INTEGER, "+
                    "\""+COLUMN_CITY_SECTION_ID+ "\" INTEGER, "+
                    "\""+COLUMN_USER_ID+ "\" TEXT, "+
                    "\""+COLUMN_LAT+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_LNG+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_VERSION+ "\" INTEGER, "+
                    "\""+COLUMN_TAGS+ "\" TEXT, "+
                    "\""+COLUMN_IS_HINT+ "\" INTEGER, "+
                    "\""+COLUMN_RADIUS+ "\" INTEGER, "+
                    "\""+COLUMN_EXIT_1+ "\" TEXT, "+
                    "\""+COLUMN_EXIT_2+ "\" TEXT, "+
                    "\""+COLUMN_EXIT_3+ "\" TEXT, "+
                    "\""+COLUMN_EXIT_4+ "\" TEXT, "+
                    "\""+COLUMN_LAST_CHANGE+ "\" TIMESTAMP NOT NULL, "+
                    "\""+COLUMN_RATING+ "\" INTEGER, "+
                    "\""+COLUMN_IS_DELETE+ "\" INTEGER, "+
                    "\""+COLUMN_MODERATED+ "\" INTEGER, "+
                    "PRIMARY KEY(\""+_ID+"\")"+
                    ")";
    /**
     * IF EXISTS makes the drop succeed even when the table was never created.
     */
    public static final String SQL_DROP_ADDRESSES_TABLE = "DROP TABLE IF EXISTS "+TABLE_ADDRESSES;

}

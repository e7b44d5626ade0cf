package kz.tormebex.models;

import android.provider.BaseColumns;

/**
 * Defines the table name, column names and the CREATE and DROP statements for the local Cities
 * table, quoting each name for SQLite.
 */
public class CitiesSQL implements BaseColumns{
    public static final String TABLE_CITIES = "Cities";
    public static final String COLUMN_ORIGINAL_ID = "Id";
    public static final String COLUMN_NAME_KZ = "NameKz";
    public static final String COLUMN_NAME_RU = "NameRu";
    public static final String COLUMN_NAME_EN = "NameEn";
    public static final String COLUMN_REGION_KZ = "RegionKz";
    public static final String COLUMN_REGION_RU = "RegionRu";
    public static final String COLUMN_REGION_EN = "RegionEn";
    public static final String COLUMN_DEFAULT_VALUE = "DefaultValue";
    public static final String COLUMN_MIN_VALUE = "MinValue";
    public static final String COLUMN_LAT = "Lat";
    public static final String COLUMN_LNG = "Lng";
    public static final String COLUMN_VERSION = "Version";
    public static final String COLUMN_VIEWBOX = "Viewbox";
    public static final String COLUMN_LINEUP = "Lineup";
    /**
     * The _ID key is INTEGER here, unlike the TEXT key of the Addresses table. Names in three
     * languages plus Lat and Lng are required; region, price values, version, viewbox and lineup
     * may be null.
     */
    public static final String SQL_CREATE_CITIES_TABLE =
            "CREATE TABLE " +"\""+ TABLE_CITIES +"\""+ " ("+
                    "\""+_ID+ "\" INTEGER NOT NULL, "+
                    "\""+COLUMN_NAME_KZ+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_NAME_RU+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_NAME_EN+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_REGION_KZ+ "\"TEXT, "+
                    "\""+COLUMN_REGION_RU+ "\" TEXT, "+
                    "\""+COLUMN_REGION_EN+ "\" TEXT, "+
                    "\""+COLUMN_DEFAULT_VALUE+ "\" INTEGER, "+
                    "\""+COLUMN_MIN_VALUE+ "\" INTEGER, "+
                    "\""+COLUMN_LAT+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_LNG+ "\" TEXT NOT NULL, "+
                    "\""+COLUMN_VERSION+ "\" INTEGER, "+
                    "\""+COLUMN_VIEWBOX+ "\" TEXT, "+
                    "\""+COLUMN_LINEUP+ "\" INTEGER, "+
                            "PRIMARY KEY(\""+_ID+"\")"+
                    ")";
    /**
     * IF EXISTS lets the drop run safely whether or not the table exists yet.
     */
    public static final String SQL_DROP_CITIES_TABLE = "DROP TABLE IF EXISTS "+TABLE_CITIES;

}

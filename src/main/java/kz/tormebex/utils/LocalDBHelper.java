/*
 * Keeps a local SQLite copy of cities and addresses, with a Version per row, so sync code can test
 * whether a row exists or is stale, delete rows, and count or date-stamp the stored data. Static
 * helpers work on a database handle the caller passes in. Instance methods open one through
 * getWritableDatabase and keep it, with their cursor, in shared fields. Lookups parse each row's
 * text Lat and Lng, measure the distance to a given point with Location.distanceBetween, and keep
 * the closest match. The city lookups also save the chosen city's id and viewbox through
 * StringSaver.
 */
package kz.tormebex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kz.tormebex.models.AddrData;
import kz.tormebex.models.City;
import kz.tormebex.models.CityModel;
import kz.tormebex.models.PriceValue;

public class LocalDBHelper extends SQLiteOpenHelper {

    private static final String TAG = LocalDBHelper.class.getCanonicalName();
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade, which drops both tables and rebuilds
     * them empty, so all cached rows are lost.
     */
    private static final int VERSION = 1;
    private static String DB_NAME = "derekqor.db";


    /**
     * Kept so the city lookups can write through StringSaver; getInstance passes the application
     * context here.
     */
    private Context mContext;
    private static LocalDBHelper mInstance = null;

    public LocalDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.mContext = context;
    }

    public synchronized static LocalDBHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new LocalDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * SELECT EXISTS always yields exactly one row holding 0 or 1, so moveToFirst always lands on a
     * row, and the cursor is closed on both return paths.
     */
    public static boolean checkCityExist(int id, SQLiteDatabase db)
    {
        Cursor cur = db.rawQuery("SELECT EXISTS (SELECT * FROM Cities"
                + " WHERE _id = ?"
                +" LIMIT 1)", new String[]{id+""});
        cur.moveToFirst();
        if (cur.getInt(0) == 1) {
            cur.close();
            return true;
        }
        cur.close();
        return false;
    }

    /**
     * True only when a row with this _id exists and its stored Version is lower than version:
     * stored 3 with version 5 gives true, stored 5 gives false. A missing row also gives false, so
     * existence has to be checked separately.
     */
    public static boolean checkCityVersion(int id, int version, SQLiteDatabase db)
    {
        Cursor cur = db.rawQuery("SELECT EXISTS (SELECT * FROM Cities"
                + " WHERE _id = ? and "
                + "Version < ?"
                +" LIMIT 1)", new String[]{id+"", version+""});
        cur.moveToFirst();
        if (cur.getInt(0) == 1) {
            cur.close();
            return true;
        }
        cur.close();
        return false;
    }

    /**
     * Same staleness test as checkCityVersion, but for Addresses, whose _id is text.
     */
    public static boolean checkAddressVersion(String id, int version, SQLiteDatabase db)
    {
        Cursor cur = db.rawQuery("SELECT EXISTS (SELECT * FROM Addresses"
                + " WHERE _id = ? and "
                + "Version < ?"
                +" LIMIT 1)", new String[]{id, version+""});
        cur.moveToFirst();
        if (cur.getInt(0) == 1) {
            cur.close();
            return true;
        }
        cur.close();
        return false;
    }

    /**
     * If no row has this _id, the statement still runs and simply deletes nothing.
     */
    public static void deleteCity(int id, SQLiteDatabase db) {

        db.execSQL("DELETE FROM Cities" +
                " WHERE _id = " + id);
    }

    public static void deleteAddress(String id, SQLiteDatabase db) {

        db.execSQL("DELETE FROM Addresses" +
                " WHERE _id = ?", new Object[]{id});
    }

    /**
     * Address counterpart of checkCityExist, keyed by the text _id.
     */
    public static boolean checkAddressExist(String id, SQLiteDatabase db)
    {
        Cursor cur = db.rawQuery("SELECT EXISTS (SELECT * FROM Addresses"
                + " WHERE _id = ?"
                +" LIMIT 1)", new String[]{id+""});
        cur.moveToFirst();
        if (cur.getInt(0) == 1) {
            cur.close();
            return true;
        }
        cur.close();
        return false;
    }

    /**
     * COUNT(*) returns one row even for an empty table, so this gives 0 there rather than failing.
     */
    public static int getAddressCount(SQLiteDatabase db) {
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM Addresses", null);
        cur.moveToFirst();
        return cur.getInt(0);
    }

    public static int getCitiesCount(SQLiteDatabase db) {
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM Cities", null);
        cur.moveToFirst();
        return cur.getInt(0);
    }

    /**
     * Picks the greatest LastChange by SQLite's ordering of the stored values. On an empty table
     * the cursor has no row, so getString throws CursorIndexOutOfBoundsException and the empty
     * string is returned instead.
     */
    public static String getLastAddressDate(SQLiteDatabase db) {
        String lastAddressData;
        Cursor cur = db.rawQuery("SELECT LastChange"
                + " FROM Addresses"
                + " ORDER BY LastChange"
                + " DESC LIMIT 1;", null);
        cur.moveToFirst();
        try {
            lastAddressData = cur.getString(0);
        } catch (CursorIndexOutOfBoundsException e) {
            lastAddressData = "";
        }
        return lastAddressData;
    }

    /**
     * Gives the highest Version across all addresses, or 0 if the read throws. MAX is an
     * aggregate, so the query returns one row even when the table is empty.
     */
    public int getMaxVersion(SQLiteDatabase db) {
        int lastVersion = 0;
        Cursor cur = db.rawQuery("SELECT MAX(Version"
                + ") FROM Addresses"
                + " LIMIT 1;", null);
        cur.moveToFirst();
        try {
            if (cur != null && !cur.isClosed()) {
                lastVersion = cur.getInt(0);
                cur.close();
            }
        }catch (CursorIndexOutOfBoundsException | IllegalStateException ignored) {}

        return lastVersion;
    }


    /**
     * Shared by the instance methods below; each call reassigns both, so a cursor from one call is
     * replaced by the next call.
     */
    Cursor cursor;
    SQLiteDatabase db;
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e(TAG, "onCreate starting");
        db.execSQL("CREATE TABLE \"Cities" +
                "\" (\"_id"
                + "\" INTEGER NOT NULL, \"NameKz"
                + "\" TEXT NOT NULL, \"NameRu"
                + "\" TEXT NOT NULL, \"NameEn"
                + "\" TEXT NOT NULL, \"RegionKz"
                + "\"TEXT, \"RegionRu"
                + "\" TEXT, \"RegionEn"
                + "\" TEXT, \"DefaultValue"
                + "\" INTEGER, \"MinValue"
                + "\" INTEGER, \"Lat"
                + "\" TEXT NOT NULL, \"Lng"
                + "\" TEXT NOT NULL, \"Version"
                + "\" INTEGER, \"Viewbox"
                + "\" TEXT, \"Lineup"
                + "\" INTEGER, PRIMARY KEY(\"_id\"))");

        db.execSQL("CREATE TABLE \"Addresses" +
                "\" (\"_id"
                + "\" TEXT NOT NULL, \"NameKz"
                + "\" TEXT NOT NULL, \"NameRu"
                + "\" TEXT NOT NULL, \"NameEn"
                + "\" TEXT NOT NULL, \"CityId"
                + "\" INTEGER, \"CitySectionId"
                + "\" INTEGER, \"UserId"
                + "\" TEXT, \"Lat"
                + "\" TEXT NOT NULL, \"Lng"
                + "\" TEXT NOT NULL, \"Version"
                + "\" INTEGER, \"Tags"
                + "\" TEXT, \"isHint"
                + "\" INTEGER, \"Radius"
                + "\" INTEGER, \"Exit1"
                + "\" TEXT, \"Exit2"
                + "\" TEXT, \"Exit3"
                + "\" TEXT, \"Exit4"
                + "\" TEXT, \"LastChange"
                + "\" TIMESTAMP NOT NULL, \"Rating"
                + "\" INTEGER, \"isDelete"
                + "\" INTEGER, \"Moderated"
                + "\" INTEGER, PRIMARY KEY(\"_id\"))");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "Updating table from " + oldVersion + " to " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS Cities");
        db.execSQL("DROP TABLE IF EXISTS Addresses");
        onCreate(db);
    }

    /**
     * Unlike getLastAddressDate, this compares LastChange values as parsed dates in yyyy-MM-dd
     * HH:mm:ss form rather than by SQL ordering.
     */
    public String getLastDate(){
        db=getWritableDatabase();
        cursor=db.rawQuery("select * from Addresses",null);
        String lastData="";
        while (cursor.moveToNext()){
            String date=cursor.getString(cursor.getColumnIndexOrThrow("LastChange"));
            // The first row seeds lastData without parsing, and later rows replace it only when
            // strictly later: 10:00 followed by 09:00 keeps 10:00. A row that fails to parse is
            // skipped; if the seed itself fails to parse, every later row is skipped.
            if (!lastData.equals("")) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date d1 = format.parse(date);
                    Date d2 = format.parse(lastData);

                    if (d2.before(d1))
                        lastData = date;
                } catch (ParseException e) {
                    continue;
                }
            }else {
                lastData=date;
            }
        }

        return lastData;
    }


    public void showAddressById(String id){
        db=getWritableDatabase();
        cursor=db.rawQuery("select * from Addresses WHERE "
                + "_id = ?",new String[]{id+""});
        while (cursor.moveToNext()){
            String aid=cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String nameKz=cursor.getString(cursor.getColumnIndexOrThrow("NameKz"));
            String vers=cursor.getString(cursor.getColumnIndexOrThrow("Version"));
            String lastDate=cursor.getString(cursor.getColumnIndexOrThrow("LastChange"));
            int isDelete=cursor.getInt(cursor.getColumnIndexOrThrow("isDelete"));

        }
    }

    /**
     * Logs the id, Kazakh name, version and LastChange of every stored address at error level
     * under the LocalSQL tag.
     */
    public void showAllAddresses(){
        db=getWritableDatabase();
        cursor=db.rawQuery("select * from Addresses",null);
        while (cursor.moveToNext()){
            String id=cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String nameKz=cursor.getString(cursor.getColumnIndexOrThrow("NameKz"));
            String vers=cursor.getString(cursor.getColumnIndexOrThrow("Version"));
            String lastDate=cursor.getString(cursor.getColumnIndexOrThrow("LastChange"));
            Log.e("LocalSQL", "Addr Id: "+id+" name: "+nameKz+" vers: "+vers+" lastDate: "+lastDate);
        }
    }

    /**
     * Gives the same count as getCitiesCount, but through this helper's own database.
     */
    public int LoadedCitiesCount(){
        db = getWritableDatabase();
        int loadedCities = 0;
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM Cities",null);
        cur.moveToFirst();
        loadedCities = cur.getInt(0);
        return loadedCities;
    }

    /**
     * Only rows with isHint=0 are considered, and only those within 80 km of the given point can
     * be chosen.
     */
    public AddrData getNearestAddress(String lat, String lng, String lang){
        String nearestAddress="";
        int nearestVersion=999;
        // Starts at 100,000,000 m, far above the 80 km cap, so when no address lies within 80 km
        // the result keeps an empty name and this distance.
        float maxDistance=100*1000*1000;
        db=getWritableDatabase();
        cursor=db.rawQuery("select * from Addresses where isHint=0",null);
        while (cursor.moveToNext()){
            String nameKz=cursor.getString(cursor.getColumnIndexOrThrow("NameKz"));
            String nameRu=cursor.getString(cursor.getColumnIndexOrThrow("NameRu"));
            String nameEn=cursor.getString(cursor.getColumnIndexOrThrow("NameEn"));
            String LocalLat=cursor.getString(cursor.getColumnIndexOrThrow("Lat"));
            String LocalLng=cursor.getString(cursor.getColumnIndexOrThrow("Lng"));
            nearestVersion=cursor.getInt(cursor.getColumnIndexOrThrow("Version"));
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0]; a Lat or Lng that is
            // not a number makes Double.parseDouble throw NumberFormatException out of this
            // method.
            Location.distanceBetween(Double.parseDouble(LocalLat), Double.parseDouble(LocalLng), Double.parseDouble(lat), Double.parseDouble(lng), results);
            if (results[0]>80*1000) {
                // addresses farther than 80 km are skipped
                continue;
            }
            // A strictly smaller distance wins, so on a tie the earlier row is kept. With rows at
            // 5,000 m and then 3,000 m, the second row is the result at 3,000.
            if (maxDistance>results[0]){
                // default sits before case kk and falls into it, so any language other than ru or
                // en, such as de, gets the Kazakh name.
                switch (lang){
                    default:
                    case "kk":
                        nearestAddress=nameKz;
                        break;
                    case "ru":
                        nearestAddress=nameRu;
                        break;
                    case "en":
                        nearestAddress=nameEn;
                        break;
                }
                maxDistance=results[0];
            }

        }
        cursor.close();
        Log.e("LocalSQL", "Nearest ADDRESS: "+nearestAddress+" max distance: "+maxDistance+" vers: "+nearestVersion);
        // The distance is rounded to whole metres; the remaining AddrData fields are null.
        return new AddrData(nearestAddress,Math.round(maxDistance),null,null,null,null);
    }

    /**
     * Searches every city with no distance cap and returns its id together with the name for lang.
     * The saved cityFromId and viewbox describe the last city chosen.
     */
    public CityModel getNearestCity(String lat, String lng, String lang){
        db = getWritableDatabase();
        cursor=db.rawQuery("select * from Cities",null);
        CityModel nearestCity = new CityModel(0, "","");

        float maxDistance=100*1000*1000;
        String viewbox = "";
        while (cursor.moveToNext()){
            int cityId=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String KzNameCity=cursor.getString(cursor.getColumnIndexOrThrow("NameKz"));
            String RuNameCity=cursor.getString(cursor.getColumnIndexOrThrow("NameRu"));
            String EnNameCity=cursor.getString(cursor.getColumnIndexOrThrow("NameEn"));
            String LocalLat=cursor.getString(cursor.getColumnIndexOrThrow("Lat"));
            String LocalLng=cursor.getString(cursor.getColumnIndexOrThrow("Lng"));

            float[] results = new float[1];
            Location.distanceBetween(Double.parseDouble(LocalLat), Double.parseDouble(LocalLng), Double.parseDouble(lat), Double.parseDouble(lng), results);
            if (maxDistance>results[0]){
                viewbox = cursor.getString(cursor.getColumnIndexOrThrow("Viewbox"));
                // The Kazakh name is set first, so a language other than kk, ru or en still gets a
                // name; the switch only overrides it.
                nearestCity =  new CityModel(cityId, KzNameCity,"");
                switch (lang){
                    case "kk":
                            nearestCity =  new CityModel(cityId, KzNameCity,"");
                            break;
                    case "ru":
                            nearestCity =  new CityModel(cityId, RuNameCity,"");
                            break;
                    case "en":
                            nearestCity =  new CityModel(cityId, EnNameCity,"");

                }
                maxDistance=results[0];
            }
        }
        Log.e("LocalSQL", "Nearest CITY: "+nearestCity.getId()+" max distance: "+maxDistance+" name: "+nearestCity.getName());

        // With no stored cities, this saves id 0 and an empty viewbox.
        StringSaver.setVal(mContext, StaticValues.cityFromId,""+nearestCity.getId());
        StringSaver.setVal(mContext, StaticValues.viewbox,viewbox);
        return nearestCity;
    }

    /**
     * _id is the primary key, so at most one row matches; if none matches, both prices stay 0.
     */
    public PriceValue getCityPrice(String id){
        db = getWritableDatabase();
        cursor=db.rawQuery("select * from Cities WHERE _id = ?",new String[]{id+""});
        Log.e("LocalSQL getCityPrice", "Start city id: "+id+" cursor: "+cursor.getColumnCount());
        String nameRu = "";
        String region = "";
        int defaultValue = 0;
        int minVal = 0;
        while (cursor.moveToNext()){
            nameRu = cursor.getString(cursor.getColumnIndexOrThrow("NameRu"));
            region=cursor.getString(cursor.getColumnIndexOrThrow("RegionRu"));
            defaultValue = cursor.getInt(cursor.getColumnIndexOrThrow("DefaultValue"));
            minVal = cursor.getInt(cursor.getColumnIndexOrThrow("MinValue"));
            Log.e("LocalSQL getCityPrice", "Name: "+nameRu+" Price: "+defaultValue+" Min: "+minVal);
        }

        return new PriceValue(defaultValue, minVal);
    }

    /**
     * Works like getNearestCity but returns a City holding all three names plus the nearest row's
     * coordinates and viewbox. The other City fields are left empty, 0 or false.
     */
    public City getCurrentCityFromLocalData(String lat, String lng){
        db = getWritableDatabase();
        cursor=db.rawQuery("select * from Cities",null);
        float maxDistance=100*1000*1000;
        City ct = new City(0,"","","","","","","","",0,"",0,false);

        while (cursor.moveToNext()){
            int cityId              = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String KzNameCity       = cursor.getString(cursor.getColumnIndexOrThrow("NameKz"));
            String RuNameCity       = cursor.getString(cursor.getColumnIndexOrThrow("NameRu"));
            String EnNameCity       = cursor.getString(cursor.getColumnIndexOrThrow("NameEn"));
            String LocalLat         = cursor.getString(cursor.getColumnIndexOrThrow("Lat"));
            String LocalLng         = cursor.getString(cursor.getColumnIndexOrThrow("Lng"));
            String viewbox          = cursor.getString(cursor.getColumnIndexOrThrow("Viewbox"));

            float[] results = new float[1];
            Location.distanceBetween(Double.parseDouble(LocalLat), Double.parseDouble(LocalLng), Double.parseDouble(lat), Double.parseDouble(lng), results);
            if (maxDistance>results[0]){
                ct = new City(cityId, KzNameCity, RuNameCity, EnNameCity, "", "", "", LocalLat, LocalLng, 0, viewbox, 0, false);
                maxDistance=results[0];
            }
        }
        Log.e("LocalSQL", "GetCurrentCity Nearest CITY: "+ct.getId()+" "+ct.getNameKz()+" max distance: "+maxDistance);
        // Like getNearestCity, this overwrites the saved city id and viewbox, even when no city
        // was found.
        StringSaver.setVal(mContext, StaticValues.cityFromId,""+ct.getId());
        StringSaver.setVal(mContext, StaticValues.viewbox,ct.getViewbox());
        return ct;

    }


}

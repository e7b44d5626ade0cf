/*
 * Looks up an image's file path through the content resolver, reading the MediaStore DATA column
 * of the first row a query returns, or null when the query finds nothing.
 */
package kz.tormebex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picked image's content Uri, or null where the provider names none.
 */
public class RealPathUtil {

    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // Document Uris carry an id such as "image:42"; the part after the colon, "42", is
            // looked up as an _ID in external images. An id without a colon gives indexOf -1, so
            // substring(0) looks up the whole id.
            return dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[]{id.substring(id.indexOf(':') + 1)});
        }
        return dataColumn(context, uri, null, null);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        return dataColumn(context, uri, null, null);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return dataColumn(context, uri, null, null);
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        String[] column = {MediaStore.Images.Media.DATA};
        // try-with-resources accepts a null cursor, so a provider that returns none falls through
        // to null; a cursor without the DATA column makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        try (Cursor cursor = context.getContentResolver().query(uri, column, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(column[0]));
        }
        return null;
    }
}

/*
 * Turns an image content Uri into a file path read from the MediaStore DATA column. The
 * three-argument form handles document Uris: it persists the Uri grant, takes the image id from
 * the last path segment and looks it up by _id in the external or internal images table. The
 * two-argument form queries the given Uri itself. Both return null when no row comes back.
 */
package jp.norlelin.helper;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

public class ImageHelper {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getMediaPath(Context context, Uri data, int flags) {
		ContentResolver cr = context.getContentResolver();
		String mediaUrl = null;
		// Only the read and write bits are passed on, as these are the only ones
		// takePersistableUriPermission accepts.
		int lowFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		cr.takePersistableUriPermission(data, lowFlags);

		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String state = Environment.getExternalStorageState();
		// Without mounted external storage, the lookup uses the internal images table.
		if (! state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			baseUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}

		// The id follows the colon: a segment image:42 yields 42, and a segment with no colon
		// throws.
		String imgId = data.getLastPathSegment().split(":")[1];
		String[] columns = {MediaStore.Images.ImageColumns.DATA};

		// Returns null when the provider gives no cursor or no rows, like the overload below.
		Cursor cursor = cr.query(baseUri, columns, "_id=?", new String[] {imgId}, null);
		if (cursor == null) {
			return mediaUrl;
		}

		if (cursor.moveToFirst()) {
			mediaUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			cursor.close();
		}
		else {
			cursor.close();
		}

		return mediaUrl;
	}

	public static String getMediaPath(Context context, Uri data) {
		ContentResolver cr = context.getContentResolver();
		String mediaUrl = null;
		String[] columns = {MediaStore.Images.ImageColumns.DATA};

		Cursor cursor = cr.query(data, columns, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				mediaUrl = cursor.getString(index);
				cursor.close();
			}
			else {
				cursor.close();
			}
		}

		return mediaUrl;
	}
}

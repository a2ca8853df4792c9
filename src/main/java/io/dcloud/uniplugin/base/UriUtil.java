package io.dcloud.uniplugin.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file path of a picked Uri: a file Uri gives its path; a content Uri is copied into the
 * app's storage under its display name.
 */
public class UriUtil {
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !UtilTools.isEmpty(c.getString(0))) {
                name = c.getString(0);
            }
        } catch (Exception ignored) {
        }
        File target = new File(FileUtils.getStorageDirectory(context), name);
        // read whole before writing: the picked file may be the target itself
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] data = StreamTool.read(in);
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}

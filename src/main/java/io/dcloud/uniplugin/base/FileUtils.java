package io.dcloud.uniplugin.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import io.dcloud.uniplugin.CallManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static String getStorageDirectory(Context context) {
        return CallManagerModule.getStorageDirectory(context);
    }

    public static String getDownfileDir(Context context) {
        return getStorageDirectory(context) + File.separator + "Download";
    }

    public static String getFileName(String path) {
        if (UtilTools.isEmpty(path)) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static long getFileLength(String path) {
        return UtilTools.isEmpty(path) ? 0 : new File(path).length();
    }

    /**
     * A size in bytes as text, for example 1536 gives "1.50KB".
     */
    public static String getDataSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024f / 1024f / 1024f);
    }

    /**
     * The length of an audio or video file in whole seconds, 0 when it cannot be read.
     */
    public static int getLocalMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return (int) (UtilTools.parseLong(duration) / 1000);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Where the first frame of a video is kept: beside the other media, named after the video.
     */
    public static String getSnapshotPath(String videoPath, Context context) {
        File dir = new File(getStorageDirectory(context), "Snapshot");
        dir.mkdirs();
        return new File(dir, getFileName(videoPath) + ".png").getAbsolutePath();
    }

    public static File createMediaFile(Context context, String suffix) throws IOException {
        File dir = new File(getStorageDirectory(context), "Media");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("MEDIA_" + stamp + "_", suffix, dir);
    }

    /**
     * Copies a file into the given folder under its own name.
     */
    public static boolean copyFile(File source, String targetDir) {
        File dir = new File(targetDir);
        dir.mkdirs();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(dir, source.getName()))) {
            StreamToStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zips every file under srcDir into zipDir/zipName; false when srcDir is missing or the zip
     * can't be written.
     */
    public static boolean ZipFolder(String srcDir, String zipDir, String zipName) {
        File src = new File(srcDir);
        if (!src.exists()) {
            return false;
        }
        new File(zipDir).mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zipDir, zipName)))) {
            zipFile(src, src.getName(), zip);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void zipFile(File file, String name, ZipOutputStream zip) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(child, name + "/" + child.getName(), zip);
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            StreamToStream(in, zip);
        }
        zip.closeEntry();
    }

    private static void StreamToStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Opens a file in another app through the FileProvider, by its MIME type.
     */
    public static void openFile(File file, Activity activity) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}

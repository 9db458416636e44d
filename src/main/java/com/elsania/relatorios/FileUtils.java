/*
 * Copies data between files and content URIs, checks file access, and builds or locates storage
 * targets on Android. Each copy method first runs checkReadable or checkWritable, which show a
 * Toast and return false on a problem. It then opens streams, hands them to copyStream or
 * copyChannel, reports any exception through AppUtils.showException, and closes everything with
 * closeQuietly. getFileFromUri falls back to createTempCopy, which reuses copyUriToFile. The
 * remaining helpers build MediaStore values, content URIs and download paths, and compare the SDK
 * level.
 */
package com.elsania.relatorios;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * Checks existence before readability so the message says which of the two failed. Returns a
     * boxed Boolean, and FALSE only after showing a long Toast with the message and the absolute
     * path.
     */
    public static Boolean checkReadable(File file, Context context) {
        String error = null;
        if (!file.exists()) {
            error = context.getString(R.string.com_FileNotFound_2);
        } else if (!file.canRead()) {
            error = context.getString(R.string.com_CantRead_2);
        }
        if (error != null) {
            Toast.makeText(context, AppUtils.joinWithNewline(error, file.getAbsolutePath()),
                Toast.LENGTH_LONG).show();
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    public static Boolean checkWritable(File file, Context context) {
        String error = null;
        // A missing or writable file is judged by its parent directory, because creating or
        // replacing it needs write access there; an existing read-only file fails at once.
        // Example: an existing writable /x/a.txt inside a read-only /x still gives FALSE.
        if (!file.exists() || file.canWrite()) {
            // From here on, file refers to the parent, so the Toast below shows the directory
            // path, not the file path.
            file = file.getParentFile();
            if (!file.canWrite()) {
                error = context.getString(R.string.com_CantWrite_2);
            }
        } else {
            error = context.getString(R.string.com_CantWrite_2);
        }
        if (error != null) {
            Toast.makeText(context, AppUtils.joinWithNewline(error, file.getAbsolutePath()),
                Toast.LENGTH_LONG).show();
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Returns true only when the copy completes. A failed write check gives false silently apart
     * from its Toast, and any exception gives false after AppUtils.showException.
     */
    public static boolean copyUriToFile(Uri uri, File file, Context context) {
        boolean copied = false;
        if (checkWritable(file, context)) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                // FileOutputStream truncates an existing target before writing, so a failed copy
                // can leave it shorter than before.
                os = new FileOutputStream(file);
                copied = copyStream(is, os);
            } catch (Exception e) {
                AppUtils.showException(e, context);
            } finally {
                // Each close runs in finally and is quiet, so a failure while closing the input
                // does not skip closing the output.
                closeQuietly(is);
                closeQuietly(os);
            }
        }
        return copied;
    }

    public static boolean copyFileToUri(File file, Uri uri, Context context) {
        boolean copied = false;
        // Checks only the source file; problems on the URI side surface as exceptions from the
        // content resolver.
        if (checkReadable(file, context)) {
            FileInputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(file);
                os = context.getContentResolver().openOutputStream(uri);
                copied = copyStream(is, os);
            } catch (Exception e) {
                AppUtils.showException(e, context);
            } finally {
                closeQuietly(is);
                closeQuietly(os);
            }
        }
        return copied;
    }

    /**
     * Copies from source to target file.
     *
     * @param source  a file to copy from
     * @param target  a file to copy to
     */
    public static boolean copyFile(File source, File target, Context context) {
        boolean copied = false;
        if (checkReadable(source, context) && checkWritable(target, context)) {
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new FileInputStream(source);
                outStream = new FileOutputStream(target);
                // Exceptions during the transfer are shown inside copyChannel and turned into
                // false, so this catch mainly sees failures to open the streams.
                copied = copyChannel(inStream, outStream, context);
            } catch (Exception e) {
                AppUtils.showException(e, context);
            } finally {
                closeQuietly(inStream);
                closeQuietly(outStream);
            }
        }
        return copied;
    }

    /**
     * Copies from in stream to out stream using {@link FileChannel}.
     */
    public static boolean copyChannel(FileInputStream is, FileOutputStream os, Context context)
            throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // Create channel on the source
            inChannel = is.getChannel();
            // Create channel on the destination
            outChannel = os.getChannel();
            // Copy file contents from source to destination
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (Exception e) {
            AppUtils.showException(e, context);
        } finally {
            // Close the channels
            if (inChannel != null) {
                // Both closes sit in finally so the channels are released even when the transfer
                // throws; an IOException from close propagates to the caller.
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
        return false;
    }

    /**
     * Copies from one stream to another using a byte buffer.
     */
    public static boolean copyStream(InputStream is, OutputStream os)
            throws IOException {
        // Reads at most 1024 bytes per pass and writes only the count actually read, so the last
        // short chunk is not padded. Neither stream is flushed or closed here; callers own them.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
        return true;
    }

    /**
     * Creates the directory if it does not exist.
     *
     * @param file directory to check for creation
     */
    public static void ensureDirectory(File file) {
        if (!file.exists()) {
            // mkdir creates only the last path element, so a missing parent leaves the directory
            // uncreated.
            file.mkdir();
        }
    }

    /**
     * Gets a file object from the uri. If it is a file uri it converts
     * it to a file and if it is another schema it creates a temp copy.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        File file;
        String scheme = uri.getScheme();
        // Only the file scheme maps straight to a path. A content URI or any other scheme goes
        // through a temporary copy, which is null if the copy failed.
        if ("file".equals(scheme)) {
            file = new File(uri.getPath());
        } else {
            file = createTempCopy(context, uri);
        }
        return file;
    }

    /**
     * Gets the system download directory.
     */
    public static File getDownloadDirectory() {
        File downloadDir;
        if (AppUtils.isModernSdk()) {
            downloadDir = getPublicDownloadDirectory();
        } else {
            downloadDir = getLegacyDownloadDirectory();
        }
        // The directory is created here when absent, before it is returned.
        ensureDirectory(downloadDir);
        return downloadDir;
    }

    private static File getLegacyDownloadDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "/Download");
    }

    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    private static File getPublicDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns a content URI for the file from the app's file provider.
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus ".provider", and it must match the FileProvider
        // authority declared for this package.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Catches any Throwable, errors included, so cleanup in finally blocks never replaces the
     * outcome of the copy; a null argument is skipped.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {}
    }

    public static ContentValues buildContentValues(Context context, String fileName, String mime) {
        return buildMediaValues(context, fileName, fileName, mime);
    }

    public static ContentValues buildMediaValues(Context context, String name, String title, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        if (!AppUtils.isEmptyString(mime)) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            // The mime argument is looked up as a file extension, such as "pdf". An extension the
            // map does not know stores a null MIME type.
            String mimeType = map.getMimeTypeFromExtension(mime);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.MediaColumns.TITLE, title);
        // MediaStore dates are in seconds, hence the division: 5,250 ms becomes 5. The two calls
        // read the clock separately and can differ by one second.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
        return values;
    }

    @TargetApi(android.os.Build.VERSION_CODES.Q)
    public static Uri getFilesContentUri() {
        // "external_primary" names the primary external storage volume.
        return MediaStore.Files.getContentUri("external_primary");
    }

    private static File createTempCopy(Context context, Uri uri) {
        File file = null;
        try {
            // A null directory puts the file in the default temporary directory.
            file = File.createTempFile("temp", ".bk", null);
            file.deleteOnExit();
            // A failed copy drops the reference, so callers get null rather than an empty or
            // partial file.
            if (!copyUriToFile(uri, file, context)) {
                file = null;
            }
        } catch (Exception e) {
            file = null;
            AppUtils.showException(e, context);
        }
        return file;
    }

    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isROrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    public static String getFileName(Uri uri) {
        // Gives null when the URI has no path segments.
        return uri.getLastPathSegment();
    }

}

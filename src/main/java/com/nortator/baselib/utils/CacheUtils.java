/*
 * Static helpers that build file paths under a folder on external storage, save bitmaps as PNG
 * files and delete files recursively. getRootDir creates and caches that folder on first use.
 * Every path builder puts it in front of its result, so saveBitmapToCache writes into that folder.
 */
package com.nortator.baselib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheUtils {
    private static final String ROOT_DIR_NAME = "/课题日历/";
    /**
     * Cached only once the directory exists or has been created; while it stays null, each
     * getRootDir call tries again.
     */
    private static String rootDir;

    public static final String DOWNLOAD_DIR = "下载的文件/";
    public static final String SHARE_IMAGE_DIR = "分享的图片/";

    /**
     * The root already ends with a slash. Name "a" with ext "png" gives root + "a.png", and with
     * ext null it gives root + "a".
     */
    public static String buildPath(String name, String ext) {
        if (ext == null) {
            return getRootDir() + name;
        }
        return getRootDir() + name + "." +ext;
    }

    public static String buildPath(String name) {
        return buildPath(name, null);
    }

    public static String buildTimestampPath(String ext) {
        // Math.random() * 10000, truncated, gives 0 to 9999. It is appended after the millisecond
        // clock, so two calls within the same millisecond most likely still differ.
        int extra = (int) (Math.random() * 10000);
        return buildPath(System.currentTimeMillis() + "-" + extra, ext);
    }

    public static String buildRandomPath() {
        return buildTimestampPath(null);
    }

    public static String getRootDir() {
        if (rootDir == null) {
            String sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dir = sdcardDir + ROOT_DIR_NAME;
            File file = new File(dir);
            if (file.exists() || file.mkdirs()) {
                rootDir = dir;
            }
        }
        return rootDir;
    }

    public static String saveBitmapToCache(Bitmap bitmap) {
        final String filePath = buildTimestampPath("png");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);
            // PNG is lossless, so the quality argument 100 has no effect. The stream is closed in
            // finally whether or not writing succeeded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return filePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        // Reached only after a FileNotFoundException.
        return null;
    }

    public static String saveBitmap(String dir, String fileName, Bitmap bitmap) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // dir is joined directly, so it must end with a separator: "/x/" with "b.png" gives
        // "/x/b.png".
        String filePath = dir + fileName;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return filePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        return null;
    }

    /**
     * 递归删除目录或文件
     *
     * @param fileOrDirectory 要删除的目录或文件；若参数为 null，则删除缓存目录下的缓存文件
     */
    public static void deleteRecursive(final Context context, File fileOrDirectory) {
        // A null argument targets the "procalendar" folder inside the app's cache directory.
        if (fileOrDirectory == null) {
            fileOrDirectory = new File(context.getCacheDir().getAbsolutePath(), "procalendar");
        }
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error. In that case, or for an empty directory, the
            // directory is deleted at once.
            if (files == null || files.length == 0) {
                fileOrDirectory.delete();
                return;
            }
            for (File file : files) {
                deleteRecursive(context, file);
            }
            // Children are deleted first because File.delete removes a directory only when it is
            // empty.
            fileOrDirectory.delete();
        }
    }
}

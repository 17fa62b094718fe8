/*
 * Starts other apps on the game's behalf: a view intent for a URL, and a send intent carrying text
 * and, if possible, an image. The image file is copied into an images folder in the app cache with
 * the tag added to its name. The copy is then shared through a FileProvider URI that grants read
 * access to the receiver. init must supply the activity first: openURL does nothing without one,
 * and postSNS uses it without a check.
 */
package com.jalvonia.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SNSUtil {

    private static Activity myActivity;

    static public void init(Activity activity) {
        myActivity = activity;
    }

    /*------------------------------------------------------
        指定されたURLブラウザ呼び出し
    ------------------------------------------------------*/
    static public void openURL(final String strURL) {
        // Posted to the UI thread so callers on any thread can use it; with no activity set the
        // request is dropped.
        if(myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    myActivity.startActivity(intent);
                }
            });
        }
    }

    /*------------------------------------------------------
        SNSへポスト
    ------------------------------------------------------*/
    static public void postSNS(final String message, final String imagePath, final int tag) {
        // The text is always sent. An image is attached only for a non-empty path whose copy
        // succeeds, and any exception while preparing it still leaves a text-only share. imagePath
        // must be non-null; an empty string means no image.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");

        if(!imagePath.equals("")) {
            try {
                //ファイルからUri生成
                Uri uri = Uri.parse(imagePath);
                getExtension(uri);

                //キャッシュ内のimagesフォルダに保存
                Uri newUri = saveImageToInternalDirectory(uri, tag);

                // A null URI means the folder or the copy failed, so the share goes out with text
                // only.
                if (newUri != null) {

                    //MimeType取得
                    String mimeType = myActivity.getContentResolver().getType(newUri);
                    //MimeType設定
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // setDataAndType replaces the text/plain type set above with the type resolved
                    // for the copy.
                    intent.setDataAndType(newUri, mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, newUri);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        myActivity.startActivity(intent);
    }

    /*---------------------------------
		拡張子を取得
	---------------------------------*/
    private static String getExtension(Uri uri) {
        String path = uri.getPath();
        int lastDotIndex = path.lastIndexOf(".");
        return path.substring(lastDotIndex + 1);
    }

    /**
     * Example: a path of /sdcard/shot.png with tag 3 becomes images/shot3.png in the cache folder,
     * so two shares with the same name and tag overwrite each other. The authority must match a
     * FileProvider declared in the manifest whose paths cover this folder; otherwise getUriForFile
     * throws, and postSNS catches that.
     */
    private static Uri saveImageToInternalDirectory(Uri uri, int tag) {

        File targetFile = null;

        String path = myActivity.getCacheDir() + "/images";
        File destination = new File(path);

        try {
            // Only SecurityException is caught here. If mkdirs fails quietly, opening the
            // destination in copyFile throws, and the copy's catch returns null.
            if (!destination.exists()){
                destination.mkdirs();
            }
        } catch (SecurityException e){
            e.printStackTrace();
            return null;
        }

        // uri.getPath() is used as a plain file path. A file name without a dot makes lastIndexOf
        // return -1, so getFileTitle throws; the exception reaches postSNS's catch.
        String filename = getFilename(uri);
        String title = getFileTitle(filename);
        String ext = getFileExt(filename);
        String copyFilePath = title + tag + "." + ext;
        targetFile = new File(path, copyFilePath);

        File src = new File(uri.getPath());

        try {
            copyFile(src, targetFile);
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }

        String strAuthority = myActivity.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(myActivity, strAuthority, targetFile);
    }

    /**
     * Copies 1 KB at a time; try-with-resources closes both streams even when a read or write
     * throws. An existing destination file is overwritten.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        }
    }

    private static String getFilename( Uri uri ){
        return uri.getLastPathSegment();
    }

    /**
     * The name is split at the last dot, so "a.b.png" gives the title "a.b" and the extension
     * "png".
     */
    private static String getFileTitle( String fileName ){
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    private static String getFileExt( String fileName ) {
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }
}

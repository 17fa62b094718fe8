/*
 * Shares text and images to Twitter and LINE through intents, and opens URLs, using the activity
 * stored by init, which must be called first. Image posts go through saveImageToExternalDirectory:
 * it copies the source file into a public pictures folder under a serial-numbered name. The intent
 * is then pointed at that copy. Failures are mostly swallowed, except a missing LINE app, which
 * shows a dialog on the UI thread.
 */
package com.jalvonia.figureskatinganimals2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SNSUtil {

    /**
     * Set only by init; every method but openURL uses it without a null check.
     */
    private static AppActivity myActivity = null;
    private static String STR_LINE_NOT_INSTALLED = null;
    private static String STR_CLOSE = null;

    /**
     * Reads the two dialog strings now, so the error dialog later needs no resource lookup.
     */
    public static void init(AppActivity activity) {
        SNSUtil.myActivity = activity;
        SNSUtil.STR_LINE_NOT_INSTALLED = myActivity.getString(R.string.line_not_installed);
        SNSUtil.STR_CLOSE = myActivity.getString(R.string.close);
    }

    private static String getFilename(Uri imagePath) {
        return imagePath.getLastPathSegment();
    }

    /**
     * A name without a dot gives lastIndexOf -1, and substring(0, -1) throws; callers absorb that
     * in their catch-all blocks.
     */
    private static String getFileTitle(String filename) {
        return filename.substring(0, filename.lastIndexOf("."));    // ファイル名から拡張子を除いたタイトル部分を取得する
    }

    /**
     * With no dot this returns the whole name, since -1 + 1 is 0.
     */
    private static String getFileExt(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1);    // ファイル名から拡張子部分を取得する
    }

    private static Uri saveImageToExternalDirectory(Uri imageUri, int serialNumber) {    // 外部ストレージにファイル保存

        // Only this last folder is created by the mkdir below, not missing parents.
        String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/fsa2";
        File dir = new File(imagePath);
        if (!dir.exists()) {                           // directoryがなければ作成
            dir.mkdir();
        }

        // インテント先が読み込めるような外部ストレージにコピーしたファイル名を作成する
        String strTempFileName = getFilename(imageUri); // 例: tempfile3.png
        // ストレージ上の同一ファイル名と衝突しないように連番を入れる。
        String strDstFilename = getFileTitle(strTempFileName)
                + serialNumber + "." + getFileExt(strTempFileName); // 例: tempfile31.png


        // For example, shot.jpg with serial 12 becomes shot12.jpg: title shot, then 12, then the
        // extension jpg.
        File dst = new File(imagePath, strDstFilename);                // 出力先

        // The parsed URI's path is used as a plain file path, so only file-style URIs point at a
        // real source.
        File src = new File(imageUri.getPath());                // input元
        try {
            copyFile(src, dst);           // input先のファイルを出力先にコピー
        } catch (Exception e) { return null;             // コピー失敗
        }
        // Returns null on any copy error, so callers must check before attaching the file.
        return Uri.fromFile(dst);                                       // コピーに成功したので、コピーしたファイルのUriを返す
    }

    private static void copyFile(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; try-with-resources closes
            // both streams even if a write fails.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Takes the extension from the full path rather than the last segment, so a dot in a folder
     * name can be picked up when the file name has none.
     */
    private static String getExtension(Uri imagePath) {    // 画像ファイルの拡張子を返す
        String pathString = imagePath.getPath();
        return pathString.substring(pathString.lastIndexOf(".") + 1);
    }

    public static void postTwitter(String message, String imagePath, int serialNumber) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Stays text/plain unless the copy succeeds, when it is replaced by image/ plus the
        // extension.
        intent.setType("text/plain");

        // Twitterアプリの指定
        intent.setPackage("com.twitter.android");

        // 画像手動設定
        if(!imagePath.equals("")) {

            try {
                Uri originalImageUri = Uri.parse(imagePath); // 元ファイルのURI

                // 画像ファイルの拡張子取得
                String ext = getExtension(originalImageUri);

                // 外部ストレージにコピーして判断
                Uri readableFileUri = saveImageToExternalDirectory(originalImageUri, serialNumber);

                // A failed copy still posts the text alone, without EXTRA_STREAM.
                if (null != readableFileUri) {
                    // 外部ストレージにコピーが成功した場合だけ
                    // 画像の拡張子のタイプとEXTRA_STREAMを設定する。
                    intent.setType("image/" + ext);
                    // File か ファイルの URI をセット
                    intent.putExtra(Intent.EXTRA_STREAM, readableFileUri); // uri を intent にセット
                }

            } catch (Exception e) {  }
        }

        // When no activity handles the intent, the web share page gets the URL-encoded message
        // only; the image is dropped. A failure to start the browser is not caught here.
        try {
            myActivity.startActivity(intent);  // intentを使って起動
        } catch (ActivityNotFoundException ane) {
            // twitterアプリが見つからなかったらブラウザを起動
            String twitterUrl = String.format("http://twitter.com/share?text=%s", Uri.encode(message));
            Intent intentForBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
            myActivity.startActivity(intentForBrowser);
        }
    }

    /**
     * An empty path does nothing; any exception inside, including a failed copy, is swallowed
     * silently.
     */
    public static void postLINEImage(String imagePath, int serialNumber) {
        if(!imagePath.equals("")) {

            try {
                Uri originalImageUri = Uri.parse(imagePath); // 元ファイルのURI

                // 外部ストレージにコピーして判断
                Uri readableFileUri = saveImageToExternalDirectory(originalImageUri, serialNumber);

                // LINEにファイル送信
                String appId = "jp.naver.line.android";
                try {
                    PackageManager pm = myActivity.getPackageManager();
                    // LINEがインストールされていなければNameNotFoundExceptionになる
                    pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The file URI of the copy is appended as-is, not URL-encoded.
                    Uri uri = Uri.parse("line://msg/image/"  + readableFileUri.toString());
                    intent.setData(uri);
                    myActivity.startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    onErrorLINEAppNotInstalled(myActivity);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Unlike the image path, an empty body is still sent.
     */
    public static void postLINEText(String body) {

        // LINEにテキスト送信
        String appId = "jp.naver.line.android";
        try {
            PackageManager pm = myActivity.getPackageManager();
            // LINEがインストールされていなければNameNotFoundExceptionになる
            pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Encodes the body as UTF-8 for the query-like URI. For example, a space becomes +.
            String strText = URLEncoder.encode(body, "UTF-8");
            Uri uri = Uri.parse("line://msg/text/"  + strText);
            intent.setData(uri);
            myActivity.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            onErrorLINEAppNotInstalled(myActivity);
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from any thread; the close button has
     * no listener and just dismisses.
     */
    private static void onErrorLINEAppNotInstalled(final AppActivity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(STR_LINE_NOT_INSTALLED);
                builder.setPositiveButton(STR_CLOSE, null);

                builder.create().show();
            }
        });
    }

    /**
     * Silently ignored before init; the intent is started on the UI thread.
     */
    public static void openURL(final String strURL) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                    myActivity.startActivity(intent);
                }
            });
        }
    }
}

/*
 * Static wrapper that native code can call for sharing, opening URLs, checking free storage and
 * showing alerts; the work is handed to SNSUtil and AlertDialogUtil. init must run first, because
 * it gives both helpers the activity and creates the Handler that AlertDialogUtil later posts
 * dialogs through. Alert results go back to native code through callbackShowAlert.
 */
package com.jalvonia.util;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

public class ALibJni {

    static private Activity myActivity;

    /*------------------------------------------------------
        Activity初期化
    ------------------------------------------------------*/
    static public void init(Activity activity){
        // new Handler() binds to the looper of the calling thread, so init must run on a thread
        // that has one; alert dialogs are later shown on that thread.
        ALibJni.myActivity = activity;
        SNSUtil.init(activity);
        AlertDialogUtil.init(activity, new Handler());
    }

    /*------------------------------------------------------
        SNSへポスト
    ------------------------------------------------------*/
    static public void postSNS(final String message, final String imagePath, final int tag) {
        SNSUtil.postSNS(message, imagePath, tag);
    }

    /*------------------------------------------------------
        指定されたURLブラウザ呼び出し
    ------------------------------------------------------*/
    static public void openURL(final String strURL) {
        SNSUtil.openURL(strURL);
    }

    //------------------------------------------------------
    //利用可能なストレージ領域を返す(byte)
    //------------------------------------------------------
    static public long getStorageFreeSpace() {
        // Returns 0 unless external storage is mounted, read-only included; otherwise it returns
        // the free bytes on the external storage root.
        String storageState = Environment.getExternalStorageState();
        long size = 0;
        if(Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState) ){
            size = Environment.getExternalStorageDirectory().getFreeSpace();
        }
        return size;
    }

    //------------------------------------------------------
    //アラートを表示する
    //------------------------------------------------------
    static public void showAlert(final String strTitle, final String strDescription, final String strNegative, final String strPositive, final String strNeutral) {
        AlertDialogUtil.ShowAlert(strTitle, strDescription, strNegative, strPositive, strNeutral);
    }
    //-----------------------------
    //ネイティブ側の関数
    //-----------------------------
    public static native void callbackShowAlert(int code);
}

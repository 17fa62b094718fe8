/*
 * Builds an alert with up to three buttons and reports which one was pressed through
 * ALibJni.callbackShowAlert. The builder is filled on the calling thread, while creating and
 * showing the dialog are posted to the Handler passed to init. init must therefore run before any
 * ShowAlert, or the post has no Handler to go to.
 */
package com.jalvonia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

public class AlertDialogUtil {
    private static Activity m_Activity = null;
    /**
     * Null until init; ShowAlert called earlier throws a NullPointerException when it reaches
     * m_Handler.post.
     */
    private static Handler m_Handler = null;

    /**
     * Codes sent to callbackShowAlert: negative sends 0, positive 1 and neutral 2. This class
     * never sends E_RESULT_ALERT_NONE.
     */
    static final int E_RESULT_ALERT_NONE = -1;    //未選択状態
    static final int E_RESULT_ALERT_CANCEL = 0;    //ユーザにより終了させられた時
    static final int E_RESULT_ALERT_OK = 1;        //Positiveボタンの場合
    static final int E_RESULT_ALERT_NEUTRAL = 2;    //Neutralボタンの場合

    /*------------------------------------------------------
        ダイアログ表示
    ------------------------------------------------------*/
    static public void ShowAlert(final String strTitle, final String strDescription, final String strNegative, final String strPositive, final String strNeutral) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_Activity);
        alertDialogBuilder.setTitle(strTitle);
        alertDialogBuilder.setMessage(strDescription);

        //YES Button YES
        if (strPositive != null) {
            // Positive and neutral buttons are added only when their labels are non-null, but the
            // negative button is always added with whatever label arrives.
            alertDialogBuilder.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ALibJni.callbackShowAlert(E_RESULT_ALERT_OK);
                }
            });
        }
        //NEUTOML Button
        if (strNeutral != null) {
            alertDialogBuilder.setNeutralButton(strNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ALibJni.callbackShowAlert(E_RESULT_ALERT_NEUTRAL);
                }
            });
        }

        //NO Button cancel
        alertDialogBuilder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ALibJni.callbackShowAlert(E_RESULT_ALERT_CANCEL);
            }
        });

        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog alertDialog = alertDialogBuilder.create();
                // Besides Back, this also blocks closing by touching outside, so the dialog only
                // closes through a button and native code always receives 0, 1 or 2.
                alertDialog.setCancelable(false);// 戻るボタンで閉じないようにする
                alertDialog.show();
            }
        });

    }

    static public void init(Activity activity, Handler handler) {
        m_Activity = activity;
        m_Handler = handler;
    }

}

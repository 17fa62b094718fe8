/*
 * Hosts the Cocos2d-x game activity and connects it to in-app purchases and four Adfurikun ad
 * bridges. The static setupInAppPurchase builds one billing client, connects it and queries four
 * fixed product IDs, passing each product returned to native AddProductInfo. The static
 * requestPurchase then looks the product up in that cached list and launches a purchase flow.
 * Results arrive in the listener built in onCreate, which hands single-product purchases to
 * handlePurchase for consuming and sends every outcome to native DoPurchaseCallback on the GL
 * thread. Both static entry points go through myActivity, which only a task-root instance sets,
 * and do nothing while it is null.
 */
package com.jalvonia.figureskatinganimals2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.jalvonia.util.ALibJni;

import h1.b_2;
import h1.c_2;
import h1.d_2;
import h1.i_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.tjkapp.adfurikun.banner.cocos2dx.AdfurikunBannerActivityBridge;
import jp.tjkapp.adfurikun.interstitial.cocos2dx.AdfurikunInterstitialActivityBridge;
import jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge;
import jp.tjkapp.adfurikun.rectangle.cocos2dx.AdfurikunRectangleActivityBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity  {
    /**
     * Every Java call reaches this through InternalDoPurchaseCallback, so it runs on the GL thread
     * and not on whichever thread delivered the billing result.
     */
    private static native void DoPurchaseCallback(int nResult, String strProductId);
    /**
     * Called once per product after each successful product query; the arguments fill productId,
     * priceText, titleText and descText in that order.
     */
    private static  native void AddProductInfo(String productId, String priceText, String titleText, String descText);

    /**
     * Built in onCreate and passed to the billing client builder in onSetupInAppPurchase. A
     * non-task-root instance returns before building it.
     */
    private i_2 purchasesUpdatedListener;

    /**
     * Result codes passed to DoPurchaseCallback; the native side reads these same numbers.
     */
    final static int S_PRODUCT_PURCHASED = 0;
    final static int S_PRODUCT_ERROR = 1;
    /**
     * Only the listener's b() == 1 branch reports this code.
     */
    final static int E_PRODUCT_RUNNING = 2;

    /**
     * Set only by a task-root instance in onCreate; requestPurchase and setupInAppPurchase are
     * dropped while it is null.
     */
    private static AppActivity myActivity;

    /**
     * Created lazily by onSetupInAppPurchase and set back to null on disconnect, so the next setup
     * call builds and connects a new client.
     */
    private BillingClient m_BillingClient;
    /**
     * Null until a query succeeds, cleared at the start of every query response and on disconnect;
     * a purchase requested while it is null fails with S_PRODUCT_ERROR.
     */
    private List<ProductDetails> m_ProductDetailsList;

    /**
     * ID of the most recently launched flow. The listener reports errors and cancels under this ID
     * because those branches read no ID from a purchase.
     */
    private String m_CurrentProductID;

    /**
     * All four are built together in onCreate, so the lifecycle methods test only the reward
     * bridge for null and then use the other three.
     */
    AdfurikunRewardActivityBridge mAdfurikunRewardBridge;
    AdfurikunInterstitialActivityBridge mAdfurikunInterstitialBridge;
    AdfurikunBannerActivityBridge mAdfurikunBannerActivityBridge;
    AdfurikunRectangleActivityBridge mAdfurikunRectangleActivityBridge;

    @SuppressLint("Unused")
    @Keep
    public static void requestPurchase(final String productID)
    {
        if(myActivity != null)
            myActivity.onRequestPurchase(productID);
    }

    @SuppressLint("Unused")
    @Keep
    public static void setupInAppPurchase()
    {
        if(myActivity != null)
            myActivity.onSetupInAppPurchase();
    }

    /**
     * The lambda captures both values, so the callback gets the ID as it was at this call even if
     * m_CurrentProductID changes before the GL thread runs it.
     */
    private void InternalDoPurchaseCallback(final int nResult, final String strProductID) {
        this.runOnGLThread(()-> AppActivity.DoPurchaseCallback(nResult, strProductID));
    }

    /**
     * Each Back key-down opens a quit confirmation. The event is still passed to the superclass,
     * so its own handling runs as well.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if (event.getAction()==KeyEvent.ACTION_DOWN) {//ボタン押下
            if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {//戻るボタン
                //終了
                new AlertDialog.Builder(this)
                        .setTitle(R.string.finish_dialog_title)
                        .setMessage(R.string.finish_dialog_msg)
                        .setPositiveButton(R.string.finish_dialog_button_yes, new DialogInterface.OnClickListener() {
                            // ボタンをクリックしたときの動作
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Killing this process after finish ends the app entirely instead
                                // of leaving the process running after the activity closes.
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .setNegativeButton(R.string.finish_dialog_button_no, null)
                        .show();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false);

        super.onCreate(savedInstanceState);

        // For a non-root launch the base setup still runs, but no static registration, ads or
        // billing listener are set up; onPause, onResume and onDestroy then find the reward bridge
        // null and skip all four bridges.
        if (!isTaskRoot()) {
            return;
        }
        myActivity = this;

        // Cutout mode exists only from API 28; short-edges mode lets the game draw into a display
        // cutout on the screen's short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The hardware volume keys then change music volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ALibJni.init(this);
        SNSUtil.init(this);

        mAdfurikunRewardBridge = new AdfurikunRewardActivityBridge(this);

        mAdfurikunInterstitialBridge = new AdfurikunInterstitialActivityBridge(this);

        mAdfurikunBannerActivityBridge = new AdfurikunBannerActivityBridge(this);

        mAdfurikunRectangleActivityBridge = new AdfurikunRectangleActivityBridge(this);

        // Case b() == 0 with a list: each purchase naming exactly one product goes to
        // handlePurchase, any other count reports S_PRODUCT_ERROR. Case b() == 1 reports
        // E_PRODUCT_RUNNING. Every other value, and b() == 0 with a null list, reports
        // S_PRODUCT_ERROR for m_CurrentProductID.
        purchasesUpdatedListener = (billingResult, purchases) -> {
            if(billingResult.b() == 0 && purchases != null) {
                for(Purchase purchase : purchases) {
                    if(1 == purchase.b().size()) {
                        handlePurchase(purchase);
                    } else
                        InternalDoPurchaseCallback(S_PRODUCT_ERROR, m_CurrentProductID);
                }
            } else if(billingResult.b() == 1) {
                //「購入をキャンセル」した場合
                InternalDoPurchaseCallback(E_PRODUCT_RUNNING, m_CurrentProductID);
            } else {
                //それ以外のエラーでも購入失敗
                InternalDoPurchaseCallback(S_PRODUCT_ERROR, m_CurrentProductID);
            }
        };
    }

    /**
     * The bridges are released before super.onDestroy, in the reverse order of onResume, which
     * resumes them after super.onResume.
     */
    @Override
    protected void onDestroy() {
        if (mAdfurikunRewardBridge != null) {
            mAdfurikunRewardBridge.onDestroy();
            mAdfurikunInterstitialBridge.destroy();
            mAdfurikunBannerActivityBridge.destroyAll();
            mAdfurikunRectangleActivityBridge.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdfurikunRewardBridge != null) {
            mAdfurikunRewardBridge.onPause();
            mAdfurikunInterstitialBridge.pause();
            mAdfurikunBannerActivityBridge.pause();
            mAdfurikunRectangleActivityBridge.onPause();
        }
        super.onPause();
    }

    /**
     * Fails at once with S_PRODUCT_ERROR when the ID is not in the cached list, for example before
     * the first query has answered or after a disconnect cleared the list. Otherwise it builds
     * flow parameters holding just that product, records the ID for the listener and launches the
     * flow. The result comes later through purchasesUpdatedListener.
     */
    public void onRequestPurchase(final String strProductID) {
        ProductDetails productDetails = getDetailByProductId(strProductID);
        if(productDetails == null) {
            InternalDoPurchaseCallback(S_PRODUCT_ERROR, strProductID);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.a()
                                .b(productDetails)
                                .a()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.a()
                .b(productDetailsParamsList)
                .a();

        // Save current procduct id
        m_CurrentProductID = strProductID;
        // Launch the billing flow
        m_BillingClient.b(this, billingFlowParams);

    }

    /**
     * Linear search comparing each entry's d() with the ID; returns null if the list is unset or
     * nothing matches.
     */
    private ProductDetails getDetailByProductId(final String productId) {
        if(m_ProductDetailsList != null) {
            for(ProductDetails details : m_ProductDetailsList) {
                if(details.d().equals(productId))
                    return details;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdfurikunRewardBridge != null) {
            mAdfurikunRewardBridge.onResume();
            mAdfurikunInterstitialBridge.resume();
            mAdfurikunBannerActivityBridge.resume();
            mAdfurikunRectangleActivityBridge.onResume();
        }


    }

    /**
     * The first call builds the client with the purchase listener and starts connecting; products
     * are queried only when setup reports b() == 0. Later calls while a client exists skip to a
     * new query, which sends every product to AddProductInfo again.
     */
    public void onSetupInAppPurchase() {
        if (m_BillingClient == null) {
            m_BillingClient = BillingClient.c(this)
                    .c(purchasesUpdatedListener)
                    .b()
                    .a();

            m_BillingClient.e(new b_2() {
                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the client and the product cache makes the next
                    // onSetupInAppPurchase connect again and query again; purchases requested
                    // before that fail at the lookup.
                    m_BillingClient = null;
                    m_ProductDetailsList = null;
                    Log.d("purchase", "disconnected");
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                    Log.d("purchase", "onBillingSetupFinished: " + billingResult.b());
                    if (billingResult.b() == 0) {
                        // The BillingClient is ready; query the product details.
                        requestProductInfo();
                    }
                }
            });
        } else {
            requestProductInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }
    /**
     * Queries all four IDs as type "inapp" in a single request. The answer arrives asynchronously
     * in the lambda below.
     */
    public void requestProductInfo() {
        String productIds[] = {"com.jalvonia.fsa2_01", "com.jalvonia.fsa2_02", "com.jalvonia.fsa2_03", "com.jalvonia.fsa2_04"};

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.a()
                            .b(id)
                            .c("inapp")
                            .a());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a()
                        .b(productList)
                        .a();

        // Called with a response code and a list of ProductDetails once the query has completed.
        m_BillingClient.d(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.d("purchase", "onProductDetailsResponae: " + billingResult.b());
                    // Cleared first so a failed query leaves no stale list for
                    // getDetailByProductId.
                    m_ProductDetailsList = null;
                    if (billingResult.b() == 0) {
                        m_ProductDetailsList = productDetailsList;
                        for (ProductDetails details : productDetailsList) {
                            AddProductInfo(details.d(),
                                    details.c().a(),
                                    details.b(),
                                    details.a());
                        }
                    }
                }
        );
    }

    /**
     * Uses the purchase's only product ID, then sends a consume request built from the purchase's
     * c() value. The asynchronous result reports S_PRODUCT_PURCHASED for b() == 0 and
     * S_PRODUCT_ERROR otherwise, both under this purchase's own ID and not m_CurrentProductID.
     */
    private void handlePurchase(Purchase purchase) {
        if(1 != purchase.b().size()) {
            InternalDoPurchaseCallback(S_PRODUCT_ERROR, m_CurrentProductID);
            return;
        }

        // Captured by the listener below so its result names this purchase even if a later flow
        // has changed m_CurrentProductID.
        final String productId = purchase.b().get(0);

        c_2 consumeParams =
                c_2.b()
                        .b(purchase.c())
                        .a();

        d_2 listener = (billingResult, purchaseToken)-> {
            if (billingResult.b() == 0) {
                // Handle the success of the consume operation.
                InternalDoPurchaseCallback(S_PRODUCT_PURCHASED, productId);
            } else
                InternalDoPurchaseCallback(S_PRODUCT_ERROR, productId);
        };

        m_BillingClient.a(consumeParams, listener);
    }

}

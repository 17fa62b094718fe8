/*
 * Connects a native caller to the Adfurikun rectangle ad SDK on Android. It keeps one
 * AdfurikunRectangle per app ID in a static map and places every ad view inside one shared
 * FrameLayout laid over the Activity's content. Static entry points post their work to the UI
 * thread of the Activity given to the constructor, so the constructor must run first or the work
 * is silently dropped. The usual order is initializeWithAppID, then load; the load listener adds
 * the view and calls the native onRectangleLoadFinish; then showAd reveals the layout and plays.
 * The setFrame variants size and move that layout in pixels. The instance lifecycle methods
 * forward resume and pause to every rectangle, and onDestroy removes them all but keeps the last
 * init arguments so the next bridge can rebuild.
 */
package jp.tjkapp.adfurikun.rectangle.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangle;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

public class AdfurikunRectangleActivityBridge {

    public enum HorizontalGravity {
        LEFT,
        CENTER,
        RIGHT,
    }

    public enum VerticalGravity {
        TOP,
        CENTER,
        BOTTOM,
    }

    private final static String PLATFORM_TYPE = "cocos";
    private final static String VERSION_NAME = "3.9.0";
    /**
     * Every UI-thread task is posted through this Activity; it is null until the first constructor
     * call, and the next constructor replaces it.
     */
    private static Activity mActivity = null;
    /**
     * A ConcurrentHashMap, so a null app ID makes containsKey, get, put and remove throw
     * NullPointerException.
     */
    private static Map<String, AdfurikunRectangle> mRectangleMap = new ConcurrentHashMap<>();
    /**
     * mAppId and the fields below hold the last init call's arguments, which the constructor
     * replays after onDestroy.
     */
    private static String mAppId = null;
    private static int mPointX, mPointY, mWidth, mHeight;
    /**
     * Starts at 0, which matches no LIFECYCLE constant, so init neither resumes nor pauses a
     * rectangle before the first onResume or onPause.
     */
    private static int mActivityLifecycleState;
    private static int LIFECYCLE_RESUME = 1;
    private static int LIFECYCLE_PAUSE = 2;
    private static int LIFECYCLE_DESTROY = 3;
    /**
     * One container shared by all app IDs: its visibility and margins apply to every ad view
     * inside it.
     */
    public static FrameLayout mFrameLayout = null;

    /**
     * Runs init on the UI thread; if no bridge has been constructed yet, the call does nothing.
     */
    public static void initializeWithAppID(final String appId, final int pointX, final int pointY, final int width, final int height) {
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                init(appId, pointX, pointY, width, height);
            }
        });
    }

    /**
     * Uses a zero origin and passes width and height of 0 to the AdfurikunRectangle constructor.
     */
    public static void initializeWithAppID(final String appId) {
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                init(appId, 0, 0, 0, 0);
            }
        });
    }

    /**
     * Must run on the UI thread because it creates and re-parents views; a second call with the
     * same app ID replaces the earlier rectangle.
     */
    private static void init(String appId, int pointX, int pointY, int width, int height) {
        AdfurikunSdk.setPlatformInfo(PLATFORM_TYPE, VERSION_NAME);

        // 同じAppIDのAdfurikunRectangleが作成済みなら破棄してから作り直す
        if (mRectangleMap.containsKey(appId)) {
            AdfurikunRectangle rectangle = mRectangleMap.get(appId);
            if (rectangle != null) {
                rectangle.remove();
                mRectangleMap.remove(appId);
            }
        }

        // Width and height go to the rectangle as its ad size, while pointX and pointY become
        // margins of the shared container below.
        AdfurikunRectangle rectangle = new AdfurikunRectangle(mActivity, appId, width, height);
        rectangle.setAdfurikunRectangleLoadListener(new AdfurikunRectangleLoadDelegate());
        rectangle.setAdfurikunRectangleVideoListener(new AdfurikunRectangleVideoDelegate());
        mRectangleMap.put(appId, rectangle);

        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(mActivity);
        }

        //親Activityから既存のviewを取り除いて、別の要素にaddしなおす。
        View view = rectangle.getRectangleView();
        if (view != null) {
            ViewGroup vg = (ViewGroup)view.getParent();
            if (vg != null) { vg.removeView(view); }
        }
        // WRAP_CONTENT lets the container take the size of its ad views; its position comes only
        // from the margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = pointX;
        lp.topMargin = pointY;

        // A View that already has a parent cannot be added again, so the container is detached
        // before addContentView re-attaches it to the current Activity.
        ViewGroup vg = (ViewGroup) mFrameLayout.getParent();
        if (vg != null) {
            vg.removeView(mFrameLayout);
        }
        mActivity.addContentView(mFrameLayout, lp);
        // The container stays hidden until showAd, even when an earlier rectangle was visible in
        // it.
        setFrameLayoutVisible(false);

        // ライフサイクルを考慮したコード
        if (mActivityLifecycleState == LIFECYCLE_RESUME) {
            rectangle.resume();
        }

        if (mActivityLifecycleState == LIFECYCLE_PAUSE) {
            rectangle.pause();
        }

        mAppId = appId;
        mPointX = pointX;
        mPointY = pointY;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns quietly before the first init and after onDestroy, when there is no container.
     */
    private static void setFrameLayoutVisible(boolean visible) {
        if (mFrameLayout == null) {
            return;
        }

        if (visible){
            mFrameLayout.setVisibility(View.VISIBLE);
            // 一番前に持ってくる
            mFrameLayout.bringToFront();
        } else {
            mFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The lookup runs on the calling thread; an unknown app ID does nothing and fires no callback.
     * Results arrive through AdfurikunRectangleLoadDelegate.
     */
    public static void load(final String appId){
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    rectangle.load();
                }
            });
        }
    }

    /**
     * Because visibility belongs to the shared container, showing one app ID also reveals any
     * other ad view inside it.
     */
    public static void showAd(final String appId){
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    setFrameLayoutVisible(true);
                    rectangle.play();
                }
            });
        }
    }

    private static AdfurikunRectangle getAdfurikunRectangle(String appId) {
        if (mRectangleMap.containsKey(appId)) {
            return mRectangleMap.get(appId);
        }
        return null;
    }

    /**
     * The Activity is stored before initializeWithAppID runs, because that call posts through
     * mActivity. After onDestroy the map is empty, so this rebuilds the last rectangle at its
     * saved position and size.
     */
    public AdfurikunRectangleActivityBridge(Activity activity) {
        mActivity = activity;
        if(mActivityLifecycleState == LIFECYCLE_DESTROY && mAppId != null){
            initializeWithAppID(mAppId, mPointX, mPointY, mWidth, mHeight);
        }
    }

    /**
     * Detaches and releases the ad view but keeps the rectangle registered, so a later load can
     * attach a fresh view.
     */
    public static void disableAd(final String appId) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle == null) return;
        if (rectangle.getRectangleView() == null) return;
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mFrameLayout == null) return;
                //Viewを剥がして、もう一回真っ新の状態にしたい
                View view = rectangle.getRectangleView();
                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }
                rectangle.releaseRectangleView();
                setFrameLayoutVisible(false);
            }
        });
    }

    /**
     * disableAd only posts its view work, so rectangle.remove() and the map removal here run
     * before that work; AdfurikunSdk.removeAppId is called even for an unregistered ID.
     */
    public static void removeAd(final String appId) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            disableAd(appId);
            rectangle.remove();
            mRectangleMap.remove(appId);
        }
        AdfurikunSdk.removeAppId(appId);
    }

    /**
     * Coordinates and size are in pixels, with the origin at the top-left of the Activity window.
     */
    public static void setFrame(final String appId, final int pointX, final int pointY, final int width, final int height){
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    setFrame(rectangle, pointX, pointY, width, height);
                }
            });
        }
    }

    /**
     * Scales a frame from the caller's display space to the decor view's pixels, flipping Y from a
     * bottom-up axis. Example: display 960x640, point (480,320), size 300x250 and decor 1920x1080
     * give width 600, height 421, x 960, and y (640-320)/640*1080 = 540.
     */
    public static void setConvertFrame(
            final String appId,
            final float displaySizeW, final float displaySizeH,
            final float pointX, final float pointY, final float width, final float height) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // Y軸を反転した座標
                    float flippedPointY = displaySizeH - pointY;
                    Point size = getViewSize(mActivity);
                    float widthScale = width / displaySizeW;
                    float heightScale = height / displaySizeH;
                    int _width = (int)(size.x * widthScale);
                    int _height = (int)(size.y * heightScale);
                    int _pointX = (int)(size.x * (pointX / displaySizeW));
                    int _pointY = (int)(size.y * (flippedPointY / displaySizeH));
                    setFrame(rectangle, _pointX, _pointY, _width, _height);
                }
            });
        }
    }

    /**
     * The gravity ints are compared with enum ordinals: 1 is CENTER, 2 is RIGHT or BOTTOM, and any
     * other value falls back to 0 (LEFT or TOP). Example: decor 1080x1920 and scaled size 600x500
     * give x 240 for CENTER or 480 for RIGHT, and y 1420 for BOTTOM.
     */
    public static void setFrameGravity(
            final String appId,
            final float displaySizeW, final float displaySizeH,
            final float width, final float height,
            final int horizontalGravity, final int verticalGravity) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    Point size = getViewSize(mActivity);
                    float widthScale = width / displaySizeW;
                    float heightScale = height / displaySizeH;
                    int _width = (int)(size.x * widthScale);
                    int _height = (int)(size.y * heightScale);

                    int _pointX = 0;
                    if (horizontalGravity == HorizontalGravity.CENTER.ordinal()) {
                        _pointX = (int) (size.x * 0.5 - _width * 0.5);
                    } else if (horizontalGravity == HorizontalGravity.RIGHT.ordinal()) {
                        _pointX = size.x - _width;
                    }

                    int _pointY = 0;
                    if (verticalGravity == VerticalGravity.CENTER.ordinal()) {
                        _pointY = (int) (size.y * 0.5 - _height * 0.5);
                    } else if (verticalGravity == VerticalGravity.BOTTOM.ordinal()) {
                        _pointY = size.y - _height;
                    }

                    setFrame(rectangle, _pointX, _pointY, _width, _height);
                }
            });
        }
    }

    /**
     * The width is always the full decor width at x 0; only the height is scaled and placed by
     * vertical gravity, e.g. height 100 of 640 on a 1920-pixel-tall decor gives 300, and BOTTOM
     * gives y 1620.
     */
    public static void setFitWidthFrame(
            final String appId,
            final float displaySizeH,
            final float height, final int verticalGravity) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null){
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    Point size = getViewSize(mActivity);
                    float heightScale = height / displaySizeH;
                    int _width = size.x;
                    int _height = (int)(size.y * heightScale);

                    int _pointX = 0;
                    int _pointY = 0;
                    if (verticalGravity == VerticalGravity.CENTER.ordinal()) {
                        _pointY = (int) (size.y * 0.5 - _height * 0.5);
                    } else if (verticalGravity == VerticalGravity.BOTTOM.ordinal()) {
                        _pointY = size.y - _height;
                    }

                    setFrame(rectangle, _pointX, _pointY, _width, _height);
                }
            });
        }
    }

    /**
     * All app IDs share one frame layout, so the margins move the shared container, not the single
     * ad view. The ad view becomes a child of mFrameLayout when its load finishes or here, and only
     * while it has no parent. A view detached by init or disableAd is re-added on the next load
     * finish or setFrame.
     */
    private static void setFrame(AdfurikunRectangle rectangle, int pointX, int pointY, int width, int height) {
        if (mFrameLayout == null) {
            return;
        }
        // The size change is applied to the ad before the view is attached and the container is
        // moved.
        rectangle.changeAdSize(width, height);
        addRectangleView(rectangle);
        // px単位で指定、座標は左上が起点
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
        lp.leftMargin = pointX;
        lp.topMargin = pointY;
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        mFrameLayout.setLayoutParams(lp);
    }

    /**
     * Adds the ad view to mFrameLayout while the view has no parent.
     */
    private static void addRectangleView(AdfurikunRectangle rectangle) {
        View view = rectangle.getRectangleView();
        if (view != null && view.getParent() == null) {
            mFrameLayout.addView(view);
        }
    }

    /**
     * The decor view reports 0x0 before its first layout, and every scaled frame then becomes 0 as
     * well.
     */
    private static Point getViewSize(Activity activity) {
        Point size = new Point(0, 0);
        View view = activity.getWindow().getDecorView();
        size.set(view.getWidth(), view.getHeight());
        return size;
    }

    /**
     * The state is set before the early return so that later init calls still see RESUME when the
     * map is empty.
     */
    public void onResume() {
        mActivityLifecycleState = LIFECYCLE_RESUME;
        if (mRectangleMap.isEmpty()) return;
        for (AdfurikunRectangle rectangle : mRectangleMap.values()) {
            if (rectangle != null) {
                rectangle.resume();
            }
        }
    }

    /**
     * The state is recorded even when there are no rectangles, so init can pause rectangles
     * created while the Activity is paused.
     */
    public void onPause() {
        if (!mRectangleMap.isEmpty()) {
            for (AdfurikunRectangle rectangle : mRectangleMap.values()) {
                if (rectangle != null) {
                    rectangle.pause();
                }
            }
        }
        mActivityLifecycleState = LIFECYCLE_PAUSE;
    }

    /**
     * removeAd also detaches each view and calls AdfurikunSdk.removeAppId, and the clear call
     * drops any entries left after that loop.
     */
    public void onDestroy() {
        if (!mRectangleMap.isEmpty()) {
            // removeAdがマップを変更するため、キーのコピーを走査する
            Set<String> keySet = new HashSet<>(mRectangleMap.keySet());
            for (String key : keySet) {
                AdfurikunRectangleActivityBridge.removeAd(key);
            }
            mRectangleMap.clear();
        }
        // 次のActivityでは新しいFrameLayoutを作る
        mFrameLayout = null;

        // Setting DESTROY is what makes the next constructor replay the saved init arguments.
        mActivityLifecycleState = LIFECYCLE_DESTROY;
    }


    /**
     * With a null Activity the runnable is dropped rather than run on the current thread.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Load results are forwarded to the native side keyed by app ID.
     */
    private static class AdfurikunRectangleLoadDelegate implements AdfurikunRectangleLoadListener {
        @Override
        public void onRectangleLoadFinish(AdfurikunRectangleAdInfo rectangleAdInfo, String appId) {
            // Report an error when the rectangle is no longer registered.
            AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
            // A finish for an app ID no longer in the map is reported to the native side as a load
            // error of type OTHER_ERROR.
            if (rectangle != null) {
                // 読み込んだViewをFrameLayoutにaddする
                addRectangleView(rectangle);
                AdfurikunRectangleActivityBridge.onRectangleLoadFinish(appId);
            } else {
                AdfurikunRectangleActivityBridge.onRectangleLoadError(appId, AdfurikunMovieError.MovieErrorType.OTHER_ERROR.ordinal());
            }
        }

        @Override
        public void onRectangleLoadError(AdfurikunMovieError error, String appId) {
            // Error types cross to native code as enum ordinals, so the native side depends on the
            // SDK's enum order.
            AdfurikunRectangleActivityBridge.onRectangleLoadError(appId, error.getErrorType().ordinal());
        }
    }

    /**
     * Each video event is passed to the matching native method unchanged, except errors, which
     * become ordinals.
     */
    private static class AdfurikunRectangleVideoDelegate implements AdfurikunRectangleVideoListener {
        @Override
        public void onRectangleViewPlayStart(String appId) {
            onRectanglePlayStart(appId);
        }

        @Override
        public void onRectangleViewPlayFinish(String appId, boolean isFinish) {
            onRectanglePlayFinish(appId, isFinish);
        }

        @Override
        public void onRectangleViewPlayFail(String appId, AdfurikunMovieError error) {
            onRectanglePlayFail(appId, error.getErrorType().ordinal());
        }

        @Override
        public void onRectangleViewClicked(String appId) {
            onRectangleClicked(appId);
        }
    }

    /**
     * These are native methods whose bodies come from a loaded native library through JNI; they
     * are called from the SDK listener callbacks above.
     */
    public static native void onRectangleLoadFinish(String appId);
    public static native void onRectangleLoadError(String appId, int errorType);
    public static native void onRectanglePlayStart(String appId);
    public static native void onRectanglePlayFinish(String appId, boolean isFinish);
    public static native void onRectanglePlayFail(String appId, int errorType);
    public static native void onRectangleClicked(String appId);
}

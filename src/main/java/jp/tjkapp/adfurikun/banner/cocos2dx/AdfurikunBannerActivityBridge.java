/*
 * Bridges Adfurikun banner ads to a Cocos2d-x native layer, keeping one banner per appID in a
 * static map and relaying load and playback events to native methods, with errors sent as enum
 * ordinals. loadBanner posts createBanner to the current Activity's UI thread; each banner view
 * goes into one shared FrameLayout that stays invisible until the load listener attaches the view
 * and shows it. pause, resume and destroyAll record a lifecycle state in static fields that later
 * banners follow, and after destroyAll a new bridge instance recreates the last banner from its
 * saved appID and geometry.
 */
package jp.tjkapp.adfurikun.banner.cocos2dx;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

/**
 * Cocos2d-x 전용 Adfurikun 배너 광고 Activity Bridge.
 *
 * <p>appID 별 배너를 관리하고, 배너 이벤트를 네이티브 측에 전달.</p>
 */
public class AdfurikunBannerActivityBridge
{
    /**
     * Keyed by appID; ConcurrentHashMap rejects null keys, so a null appID fails on lookup.
     */
    private static Map<String, AdfurikunBanner> banners = new ConcurrentHashMap<>();
    /**
     * Set by each constructor call and used for every UI-thread hop and new view; while it is
     * null, loadBanner and hideBanner do nothing.
     */
    private static Activity activity = null;
    /**
     * Starts at 0, which matches none of the three states, so a banner created before the first
     * pause or resume is neither paused nor resumed at creation.
     */
    private static int state;
    private static int statePaused = 2;

    // 배너 생성 시 Activity 에 추가되는 컨테이너
    public static FrameLayout bannerContainer = null;
    /**
     * Arguments of the most recent createBanner, kept after destroyAll so the next constructor can
     * replay them; only one banner is remembered.
     */
    private static String pendingAppId = null;
    private static int pendingHeight;
    private static int pendingLeftMargin;
    private static int pendingTopMargin;
    private static int pendingWidth;
    private static int stateDestroyed = 3;

    private static int stateResumed = 1;

    public AdfurikunBannerActivityBridge(Activity nativeActivity) {
        activity = nativeActivity;

        // 파기 후 새 Activity 로 생성되면 마지막 배너를 다시 로드
        if (state == stateDestroyed && pendingAppId != null) {
            // Goes through loadBanner, so the rebuild runs on the new Activity's UI thread; a
            // first construction, with state still 0, never triggers it.
            loadBanner(pendingAppId,
                    pendingLeftMargin,
                    pendingTopMargin,
                    pendingWidth,
                    pendingHeight);
        }
    }

    /**
     * One instance per banner, made in createBanner; the callbacks look the banner up again by
     * appID rather than holding it.
     */
    private static class BannerLoadListener
            implements AdfurikunBannerLoadListener {

        @Override
        public void onBannerLoadError(AdfurikunMovieError error,
                                      String appID) {
            // Native code receives the MovieErrorType ordinal, so reordering that enum changes the
            // codes it sees.
            AdfurikunBannerActivityBridge
                    .onBannerLoadError(
                            appID,
                            error.getErrorType().ordinal());
        }

        @Override
        public void onBannerLoadFinish(
                AdfurikunBannerAdInfo adInfo,
                String appID) {
            AdfurikunBanner banner =
                    AdfurikunBannerActivityBridge
                            .findBanner(appID);

            // A finish arriving after disableBanner removed the appID finds no banner and is
            // reported to native code as OTHER_ERROR.
            if (banner != null) {
                // 로드된 배너 뷰를 컨테이너에 붙이고 컨테이너를 표시
                View view = banner.getBannerView();
                // The parent check avoids adding a view that already has a parent, which addView
                // would reject with an exception.
                if (null != view && null == view.getParent())
                    bannerContainer.addView(view);
                setContainerVisible(true);
                AdfurikunBannerActivityBridge
                        .onBannerLoadFinish(appID);
            } else
                AdfurikunBannerActivityBridge
                        .onBannerLoadError(
                                appID,
                                AdfurikunMovieError.MovieErrorType
                                        .OTHER_ERROR.ordinal());
        }
    }

    /**
     * 배너를 숨기고 제거한 뒤 appID 를 SDK 에서 해제.
     *
     * @param appID 배너 AppId
     */
    public static void disableBanner(String appID) {
        AdfurikunBanner banner = findBanner(appID);

        if (banner != null) {
            hideBanner(appID);
            banner.remove();
            banners.remove(appID);
        }

        // Runs even when no banner is registered, so an unknown appID still reaches removeAppId.
        AdfurikunSdk.removeAppId(appID);
    }

    public static native void onBannerClicked(String appID);

    public static native void onBannerLoadError(String appID,
                                                int error);

    public static native void onBannerLoadFinish(String appID);

    public static native void onBannerPlayFail(String appID,
                                               int error);

    public static native void onBannerPlayFinish(String appID,
                                                 boolean isCompleteRead);

    public static native void onBannerPlayStart(String appID);

    /**
     * 배너 뷰를 부모에서 분리하고 해제한 뒤 컨테이너를 숨김.
     */
    public static void hideBanner(String appID) {
        final AdfurikunBanner banner = findBanner(appID);

        // Returns before posting when there is nothing to detach; otherwise detaching, releasing
        // and hiding all happen later on the UI thread.
        if (banner == null || banner.getBannerView() == null)
            return;

        runOnActivity(activity, new Runnable() {

            @Override
            public void run() {
                // Checked inside the runnable because destroyAll may clear the container between
                // posting and running.
                if (AdfurikunBannerActivityBridge.bannerContainer != null) {
                    View view = banner.getBannerView();

                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (null != parent)
                        parent.removeView(view);

                    banner.releaseBannerView();
                    // Hides the shared container, so hiding one appID also hides any other banner
                    // views inside it.
                    AdfurikunBannerActivityBridge.setContainerVisible(false);
                }
            }
        });
    }

    private static AdfurikunBanner findBanner(String appID) {
        return (banners.containsKey(appID))
                ? banners.get(appID)
                : null;
    }

    /**
     * Creates and attaches views, so it needs the UI thread; loadBanner is the path that posts it
     * there.
     */
    private static void createBanner(String appID,
                                     int leftMargin,
                                     int topMargin,
                                     int width,
                                     int height) {
        AdfurikunSdk.setPlatformInfo("cocos", "1.2.0");

        // 같은 appID 의 기존 배너가 있으면 제거.
        if (banners.containsKey(appID)) {
            AdfurikunBanner previous = banners.get(appID);
            if (previous != null) {
                previous.remove();
                banners.remove(appID);
            }
        }

        // Width and height size the banner itself, while the margins below position the whole
        // container.
        AdfurikunBanner banner =
                new AdfurikunBanner(activity,
                        appID,
                        width,
                        height);

        banner.setAdfurikunBannerLoadListener(
                new BannerLoadListener());

        banner.setAdfurikunBannerVideoListener(
                new BannerVideoListener());

        banners.put(appID, banner);

        // One container is shared by all banners. It is created on first use after start or
        // destroyAll, with the Activity current then.
        if (bannerContainer == null)
            bannerContainer =
                    new FrameLayout(activity);

        // 배너 뷰가 이미 부모에 붙어 있으면 분리.

        View view = banner.getBannerView();
        if (null != view) {
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if (null != viewParent)
                viewParent.removeView(view);
        }

        // The margins apply to the container within the Activity content, so with several banners
        // the last call's margins place all of them.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        params.leftMargin = leftMargin;
        params.topMargin = topMargin;

        // 컨테이너가 이미 부모에 붙어 있으면 분리 후 다시 부착
        ViewGroup containerParent = (ViewGroup) bannerContainer.getParent();
        if (null != containerParent)
            containerParent.removeView(bannerContainer);

        // Re-adding after the removal above keeps the container attached exactly once, at the
        // latest Activity and position.
        activity.addContentView(
                bannerContainer,
                params);

        // 배너가 로드될 때까지 컨테이너는 숨긴 상태로 둔다.
        setContainerVisible(false);

        // Brings the new banner in line with the last lifecycle call; in state 0 or after
        // destroyAll neither branch runs.
        if (state == stateResumed)
            banner.resume();

        if (state == statePaused)
            banner.pause();

        pendingAppId = appID;
        pendingLeftMargin = leftMargin;
        pendingTopMargin = topMargin;
        pendingWidth = width;
        pendingHeight = height;
    }

    public void destroyAll() {
        if (!banners.isEmpty()) {
            // disableBanner 가 맵에서 항목을 제거하므로 키 복사본을 순회
            for (Iterator<String> entries =
                         new ArrayList<>(banners.keySet()).iterator();
                 entries.hasNext(); ) {
                disableBanner(entries.next());
            }

            // Clears anything left over; disableBanner has already removed each key it found.
            banners.clear();
        }

        // 다음 Activity 는 새 컨테이너를 만든다
        bannerContainer = null;

        // pendingAppId is left set, which is what lets the next constructor rebuild the banner.
        state = stateDestroyed;
    }

    public static void loadBanner(final String appID,
                                  final int leftMargin,
                                  final int topMargin,
                                  final int width,
                                  final int height) {
        runOnActivity(activity, new Runnable() {

            @Override
            public void run() {
                AdfurikunBannerActivityBridge
                        .createBanner(
                                appID,
                                leftMargin,
                                topMargin,
                                width,
                                height);
            }
        });
    }

    /**
     * An instance method, yet it pauses every banner in the static map and records the state for
     * banners created afterwards.
     */
    public void pause() {
        for (AdfurikunBanner banner : banners.values())
            banner.pause();
        state = statePaused;
    }

    /**
     * Activity 가 있으면 UI 스레드에서 실행.
     */
    private static void runOnActivity(Activity target,
                                      Runnable runnable) {
        // runOnUiThread runs the task at once when called on the UI thread and queues it
        // otherwise; with no Activity the task is dropped.
        if (target != null)
            target.runOnUiThread(runnable);
    }

    public void resume() {
        for (AdfurikunBanner banner : banners.values())
            banner.resume();
        state = stateResumed;
    }

    /**
     * 컨테이너 가시성 설정; 표시할 때는 맨 앞으로 가져옴.
     */
    private static void setContainerVisible(boolean visible) {
        // Does nothing before the first banner creates a container or after destroyAll clears it.
        if (bannerContainer == null)
            return;

        if (visible) {
            bannerContainer.setVisibility(View.VISIBLE);
            bannerContainer.bringToFront();
        } else {
            // INVISIBLE keeps the container's layout space, unlike GONE.
            bannerContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards each playback event to its native counterpart as is, except that errors become
     * MovieErrorType ordinals.
     */
    private static class BannerVideoListener
            implements AdfurikunBannerVideoListener {

        @Override
        public void onBannerViewClicked(String appID) {
            AdfurikunBannerActivityBridge
                    .onBannerClicked(appID);
        }

        @Override
        public void onBannerViewPlayFail(String appID,
                                         AdfurikunMovieError error) {
            AdfurikunBannerActivityBridge
                    .onBannerPlayFail(
                            appID,
                            error.getErrorType().ordinal());
        }

        @Override
        public void onBannerViewPlayFinish(String appID,
                                           boolean isCompleteRead) {
            AdfurikunBannerActivityBridge
                    .onBannerPlayFinish(
                            appID,
                            isCompleteRead);
        }

        @Override
        public void onBannerViewPlayStart(String appID) {
            AdfurikunBannerActivityBridge
                    .onBannerPlayStart(appID);
        }
    }
}

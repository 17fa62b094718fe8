/*
 * Abstract FrameLayout base for ad views. It hosts a full-size ViewContainer, computes a
 * viewability ratio and relays window attach and detach to the owning AdController. The static
 * create method picks the image or movie subclass from the session's creative type. stateLock
 * guards the active flag and the weak overlay list read in getViewability. On attach, with the
 * lifecycle active and the controller not released, playback starts, a session start event is
 * posted once and a timeout deadline is set. Detach pushes that deadline out to Long.MAX_VALUE,
 * and onMeasure copies each new measured size onto the container's children.
 */
package ads.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.five_corp.ad.internal.system.FiveLifecycleObserverManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ads.core.AttachState;
import ads.error.AdException;
import ads.event.EventDispatcher;
import ads.event.SessionEventTask;
import ads.session.AdSession;
import ads.util.ReferenceTracker;
import ads.view.ViewContainer;
import ads.view.ViewabilityUtil;

/** 広告ビューの基底クラス */
public abstract class BaseAdView extends FrameLayout implements AttachState.Listener {

    static {
        String unused = BaseAdView.class.toString();
    }

    // 状態変化時の排他制御用ロック
    public final Object stateLock = new Object();
    /**
     * Holds the creative views; onMeasure resizes its children and replaces its childLayoutParams.
     */
    public final ViewContainer container;
    public final Context context;
    public final AdSession session;
    public final FiveLifecycleObserverManager lifecycleManager;
    public final AttachState attachState;
    public final AdLifecycle lifecycle;
    public final Handler handler;
    /**
     * Weak references whose live targets are passed to computeVisibleRatio; cleared entries are
     * pruned on each getViewability call.
     */
    public final ReferenceTracker visibilityRefs;
    /**
     * Guarded by stateLock; when false, getViewability returns 0 without checking the screen.
     */
    public boolean active = true;
    public final WindowFocusListener focusListener;
    /**
     * The last MeasureSpecs seen by onMeasure start at 0, so child params are rebuilt only when
     * either spec changes.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    public BaseAdView(Context context, AdSession session,
            FiveLifecycleObserverManager lifecycleManager, AdController controller) {
        super(context);
        this.context = context;
        this.session = session;
        this.lifecycle = controller;
        // Bound to the main looper, so work posted here runs on the UI thread whichever thread
        // built the view.
        this.handler = new Handler(Looper.getMainLooper());
        this.visibilityRefs = new ReferenceTracker();
        this.attachState = new AttachState(this);
        this.lifecycleManager = lifecycleManager;
        // The attach state is registered with the lifecycle manager here; removeAttachObserver
        // later drops it again.
        this.lifecycleManager.h(this.attachState);
        // 縦横ともにサイズ 0 で子コンポーネントを生成
        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(0, 0);

        // Children start at 0×0 and get real sizes in onMeasure.
        this.container = new ViewContainer(context, childParams);

        // コンテナは親いっぱいに配置する
        this.addView(
                this.container,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // この後 onMeasure が呼ばれて子のサイズが置き換わる
        this.focusListener = new WindowFocusListener(this);
    }

    // 適切な AdView のサブクラスを作って返す
    public static BaseAdView create(
            Context context,
            AdConfig2 config,
            AdSession session,
            AdController controller)
            throws AdException {
        // IMAGE builds an AdImageView with the config's image loader and MOVIE an AdMoviePlayer;
        // any other type throws RuntimeException naming the type's label.
        final CreativeType creativeType = session.creative.type;
        switch (creativeType) {
            case IMAGE:
                return new AdImageView(context, session, config.imageLoader, controller);
            case MOVIE:
                return new AdMoviePlayer(context, config, session, controller);
            default:
                throw new RuntimeException("Unknown CreativeType: " + creativeType.label);
        }
    }

    /**
     * Returns 0 when the view is inactive or not viewable. Otherwise it returns the container's
     * visible ratio under the session's condition, given the live overlays, raised to 1.0 when
     * within the margin.
     */
    public final double getViewability() {
        HashSet friendlyOverlays;
        // Pruning and copying happen under stateLock, but the screen checks below run outside it
        // on the copied set.
        synchronized (stateLock) {
            // このビューが非 active になったら viewability は必ず 0
            if (!active) {
                return 0.0;
            }
            // 回収済みの参照を取り除きつつ、生きている参照先を集める
            ReferenceTracker refs = this.visibilityRefs;
            friendlyOverlays = new HashSet<>();
            ArrayList alive = new ArrayList<>();
            Iterator iterator = refs.references.iterator();
            while (iterator.hasNext()) {
                Reference reference = (WeakReference) iterator.next();
                Object referent = reference.get();
                if (referent != null) {
                    alive.add(reference);
                    friendlyOverlays.add(referent);
                }
            }
            // The list is replaced rather than edited in place, leaving only references whose
            // targets are still alive.
            refs.references = alive;
        }
        if (!ViewabilityUtil.isViewable(context, this)) {
            return 0.0;
        }
        double v = ViewabilityUtil.computeVisibleRatio(
                container, session.viewability.condition, friendlyOverlays);

        // Example: with a margin of 0.05, a measured ratio of 0.96 gives 1.01 and is reported as
        // 1.0, while 0.94 is returned unchanged.
        if (session.settings.viewabilityMargin + v >= 1.0) {
            // マージン込みで 1.0 以上なら 1.0 とみなす
            v = 1.0;
        }
        return v;
    }

    public abstract void setPaused(boolean pause);

    public abstract int getPositionMs();

    /**
     * 表示状態を更新し、その後 resume() を呼ぶ。
     *
     * @param active 新しい表示状態 (true = 表示中)
     */
    public void setActive(boolean active) {
        synchronized (stateLock) {
            this.active = active;
        }
        // resume is called outside the lock whichever value was set.
        resume();
    }

    public abstract int getDurationMs();

    public abstract boolean isLoaded();

    public abstract boolean isPlaying();

    public abstract boolean isCompleted();

    /** 広告の再生をスタートする */
    public abstract void startPlayback();

    /** このインスタンスの AttachState をライフサイクル監視の対象から外す。 */
    public void removeAttachObserver() {
        FiveLifecycleObserverManager manager = this.lifecycleManager;
        AttachState state = this.attachState;
        // The list is rebuilt without this view's attachState and without any cleared references.
        ReferenceTracker observers = manager.a;
        ArrayList remaining = new ArrayList<>();
        Iterator iterator = observers.references.iterator();
        while (iterator.hasNext()) {
            Reference reference = (WeakReference) iterator.next();
            Object observer = reference.get();
            if (observer != null && observer != state) {
                remaining.add(reference);
            }
        }
        observers.references = remaining;
    }

    /** 広告の再生を停止する */
    public abstract void stop();

    /** 広告の再生・表示を再開する。 */
    public abstract void resume();

    /** インスタンスの利用を終了する。 */
    public abstract void release();

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on every attach and removed on every detach, keeping the two in
        // step.
        getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        AttachState state = this.attachState;
        // Only an attach after a detach, or the first one, does anything here; a repeat call while
        // already attached changes nothing more.
        if (!state.attached) {
            state.attached = true;
            // ライフサイクルが有効なときだけ、アタッチを再生制御に伝える
            if (state.lifecycleActive) {
                AdController controller =
                        (AdController) ((BaseAdView) state.listener).lifecycle;
                if (!controller.released) {
                    BaseAdView adView = controller.adView;
                    if (adView != null) {
                        adView.startPlayback();
                    }
                    AdSession session = (AdSession) controller.sessionRef.get();
                    // startEventPosted makes the start event a single post per controller; if the
                    // weak session reference is cleared, nothing is posted and the flag stays
                    // false, so a later attach can retry.
                    if (!controller.startEventPosted && session != null) {
                        EventDispatcher dispatcher = controller.eventDispatcher;
                        dispatcher.handler.post(new SessionEventTask(dispatcher, session));
                        controller.startEventPosted = true;
                    }
                    // The deadline is uptime plus timeoutMillis: uptime 10,000 ms and a 5,000 ms
                    // timeout give timeoutAt 15,000. A null timeoutMillis leaves timeoutAt
                    // untouched.
                    if (controller.timeoutMillis != null) {
                        long uptimeMillis = SystemClock.uptimeMillis();
                        controller.timeoutAt = controller.timeoutMillis + uptimeMillis;
                    }
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        AttachState state = this.attachState;
        boolean wasAttached = state.attached;
        // notify is captured before attached is cleared; the deadline is pushed out only when the
        // view was attached and the lifecycle was active.
        boolean notify = wasAttached && state.lifecycleActive;
        if (wasAttached) {
            state.attached = false;
            if (notify) {
                // デタッチ中は期限切れにならないようにする
                ((AdController) ((BaseAdView) state.listener).lifecycle).timeoutAt =
                        Long.MAX_VALUE;
            }
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        try {
            if (lastWidthSpec != widthSpec || lastHeightSpec != heightSpec) {
                lastWidthSpec = widthSpec;
                lastHeightSpec = heightSpec;
                final int width = MeasureSpec.getSize(widthSpec);
                final int height = MeasureSpec.getSize(heightSpec);
                // 子ビューのサイズを計測されたサイズに揃える
                final ViewContainer c = this.container;
                // The same params instance is stored on the container and set on each current
                // child.
                final FrameLayout.LayoutParams lp =
                        c.childLayoutParams = new FrameLayout.LayoutParams(width, height);
                for (int i = 0; i < c.getChildCount(); i++) {
                    c.getChildAt(i).setLayoutParams(lp);
                }
            }
        } catch (Throwable t) {
            // Failures while resizing are logged and swallowed so that super.onMeasure still runs;
            // without it no measured dimension would be set and the framework would throw.
            ErrorLogger.logError(t);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}

/*
 * Drives one ad slot through a load, show and close cycle, keeping its AdState under stateLock.
 * requestAd moves NOT_LOADED to LOADING and then either shows a cached ad or starts a background
 * load; onAdLoaded moves LOADING to LOADED and builds and attaches the ad view; close moves LOADED
 * or ERROR to CLOSED; handleError and handleLoadError move any other state to ERROR once. The
 * loaded AdSession sits in an AtomicReference that each user action reads before it builds an
 * AdEvent, queues it and fires the matching beacon URLs. Visibility lives in a
 * VisibilityStateHolder whose state is replaced under its lock and then pushed to its listeners,
 * this controller among them. Results reach the host through tasks posted to the dispatcher's
 * handler, and view teardown after an error is posted to the main thread.
 */
package ads.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

import ads.bridge.BridgeManager;
import ads.bridge.InvokeHelper;
import ads.bridge.MethodBridge;
import ads.catalog.SlotLoader;
import ads.core.AdCallback;
import ads.core.AdCandidate;
import ads.core.AdCatalog;
import ads.core.AdDispatcher;
import ads.core.AdError2;
import ads.core.AdErrorCode;
import ads.core.AdPolicy;
import ads.core.AdRecord;
import ads.core.AdServices;
import ads.core.ClickTask;
import ads.core.CloseTask;
import ads.core.ErrorHolder;
import ads.core.ErrorTask;
import ads.core.LoadAdTask;
import ads.core.LoadErrorTask;
import ads.core.LoadedTask;
import ads.core.ReplayTask;
import ads.data.AdData;
import ads.data.AdTarget;
import ads.data.AdType;
import ads.device.DeviceInfo;
import ads.errors.AdCreationException;
import ads.events.EventTrigger;
import ads.events.EventType;
import ads.events.TrackingRule;
import ads.media.AdSlotConfig;
import ads.media.MediaConfig;
import ads.poll.ContainerListener;
import ads.poll.PollScheduler;
import ads.poll.PollTask;
import ads.request.AdPicker;
import ads.request.AdRequester;
import ads.request.LoadCallback;
import ads.request.ShowCachedAdTask;
import ads.resolution.Resolution;
import ads.result.InvokeResult;
import ads.session.AdPipeline;
import ads.session.AdSession;
import ads.session.AdSlot;
import ads.session.CachedAd;
import ads.session.SessionKey;
import ads.session.SessionResult;
import ads.stats.AdStatsTracker;
import ads.tasks.ErrorEventTask;
import ads.tasks.FireBeaconTask;
import ads.tasks.SendEventTask;
import ads.tasks.TaskQueue;
import ads.template.AdSize;
import ads.tracking.AdEvent;
import ads.tracking.AdMeta;
import ads.tracking.ErrorEvent;
import ads.tracking.EventListener;
import ads.tracking.ViewabilityItem;
import ads.tracking.ViewabilityTracker;
import ads.view.ViewUtils;
import ads.visibility.VisibilityListener;
import ads.visibility.VisibilityState;
import ads.visibility.VisibilityStateHolder;

/**
 * One object serves as the visibility listener, the poll scheduler's container listener, the
 * viewability tracker's listener and the bridge's callback, so every callback below works on the
 * same state, session and view.
 */
public final class AdController implements AdLifecycle, ContainerListener, EventListener, AdEventSink, VisibilityListener, AdCallback {
   public final Context context;
   public final AdConfig2 config;
   public final AdContainer container;
   public final AdDispatcher dispatcher;
   public final AdStatsTracker stats;
   public final AdSlot slot;
   public final Handler mainHandler;
   public final VisibilityStateHolder visibilityState;
   /**
    * The ad view created in onAdLoaded; it is null before a load and after destroyView, so each
    * reader copies it to a local and checks for null before use.
    */
   public AdBridge bridge = null;
   public AdHolderPool holderPool;
   public boolean active = false;
   public Long startTime = null;
   /**
    * onPause reports a pause timeout only once uptime exceeds this value; while it stays at
    * Long.MAX_VALUE that branch cannot fire, and onResume puts it back there.
    */
   public long nextCheckTime = Long.MAX_VALUE;
   /**
    * Set only in onAdLoaded; readers take it without stateLock, and buildEvent expects it to be
    * non-null.
    */
   public final AtomicReference currentSession = new AtomicReference();
   /**
    * Guards only the state field; every state transition is a read and compare-and-set done inside
    * one block on this lock, so two racing calls cannot both leave the same state.
    */
   public final Object stateLock = new Object();
   /**
    * Set by onResume; onPause uses it to choose between resuming the view and checking for the
    * pause timeout.
    */
   public boolean resumed = false;
   /**
    * For each non-repeatable EventType, holds the beacon URLs already queued, so fireEventBeacons
    * sends each of them once for the controller's lifetime.
    */
   public final EnumMap sentBeaconUrls = new EnumMap(EventType.class);
   public boolean initialized = false;
   /**
    * Created in onAdLoaded; updateProgress dereferences it directly, so progress must only be
    * reported after a successful load.
    */
   public ViewabilityTracker viewabilityTracker = null;
   /**
    * The highest progress seen so far, carried in every event built by buildEvent; it only grows.
    */
   public double maxProgress = 0.0;
   public AdState state = AdState.NOT_LOADED;
   /**
    * When it is non-null, events report display mode 2 instead of 1, and error teardown dismisses
    * it and clears it.
    */
   public ActivityBinding activityBinding;

   /**
    * Runs each time the holder's state is replaced. It forwards the visible flag to the view's
    * setPaused and then reports a visibility level of 1.0 or 0.0 to the session's media-events
    * handle through InvokeHelper. A failed invoke is passed to the error reporter and is not
    * thrown.
    */
   @Override
   public final void onVisibilityChanged(VisibilityState visibility) {
      boolean visible = visibility.isVisible();
      AdBridge bridge = this.bridge;
      if (bridge != null) {
         bridge.setPaused(visible);
      }

      AdSession session = (AdSession)this.currentSession.get();
      if (session != null) {
         MethodBridge methodBridge = session.methodBridge;
         if (methodBridge != null) {
            float level;
            if (visible) {
               level = 1.0F;
            } else {
               level = 0.0F;
            }

            Object mediaEvents = methodBridge.mediaEventsHandle;
            if (mediaEvents != null) {
               InvokeResult result = InvokeHelper.invoke(InvokeHelper.visibilityChange, Void.TYPE, mediaEvents, new Object[]{level});
               if (!result.ok) {
                  ErrorReporting.report(methodBridge.errorReporter, result.error);
               }
            }
         }
      }
   }

   /**
    * After onResume has run, this resumes the view, refreshes the activity binding and swaps the
    * ad view in whichever of its two layouts exist; before that, it only checks whether uptime has
    * passed nextCheckTime and, if so, reports a pause-timeout error at position 0.
    */
   @Override
   public final void onPause() {
      if (this.resumed) {
         AdBridge bridge = this.bridge;
         if (bridge != null) {
            bridge.resume();
         }

         ActivityBinding binding = this.activityBinding;
         if (binding != null) {
            binding.refresh();
            // The binding is read again after refresh, and the layouts are taken from that second
            // read.
            ActivityBinding current = this.activityBinding;
            AdLayout primary = current.primaryLayout;
            if (primary != null) {
               primary.swapAdView();
            }

            AdLayout secondary = current.secondaryLayout;
            if (secondary != null) {
               secondary.swapAdView();
            }
         }
      } else if (SystemClock.uptimeMillis() > this.nextCheckTime) {
         this.handleError(new AdError2(AdErrorCode.THROWABLE_PAUSE_ERROR_TIMEOUT), 0);
      }

   }

   /**
    * The handler is bound to the main looper, so runnables posted from any thread, such as error
    * teardown, run on the UI thread.
    */
   public AdController(Context context, AdConfig2 config, AdSlot slot, AdContainer container, AdDispatcher dispatcher) {
      this.activityBinding = null;
      this.context = context;
      this.config = config;
      this.container = container;
      this.dispatcher = dispatcher;
      this.stats = config.stats;
      this.slot = slot;
      this.mainHandler = new Handler(Looper.getMainLooper());
      // The holder starts from the config's initial state, and the controller registers itself so
      // its own visibility updates reach onVisibilityChanged.
      VisibilityStateHolder holder = new VisibilityStateHolder(config.initialVisibilityState());
      this.visibilityState = holder;
      holder.addListener(this);
   }

   /**
    * Builds the event payload from the current session, so callers must first check that
    * currentSession is set. Callers here pass type 3 for click, 5 for channel, 6 for loaded, 7 for
    * close, 10 for replay, 16 for opening a URL and 17 for resume. The position is in milliseconds
    * from the view, or 0.
    */
   public final AdEvent buildEvent(int type, long position) {
      byte mode;
      if (this.activityBinding != null) {
         mode = 2;
      } else {
         mode = 1;
      }

      AdSession session = (AdSession)this.currentSession.get();
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState visibility;
      // Visibility is read under the holder's lock and the session start under the session's
      // monitor, so each value is a consistent snapshot even while other threads replace them.
      synchronized(holder.lock) {
         visibility = holder.state;
      }

      double progress = this.maxProgress;
      AdData adData = session.adData;
      AdSlot adSlot = session.slot;
      AdMeta meta = session.meta;
      boolean prefetched = session.prefetched;
      long sessionStart;
      synchronized(session) {
         sessionStart = session.startTime;
      }

      return new AdEvent(adData, adSlot, type, mode, visibility, meta, prefetched, position, sessionStart, progress);
   }

   /**
    * Reports a channel choice at the view's current position, or at 0 without a view; for example,
    * channel 2 is sent as the parameter ch="2" on a type-5 event.
    */
   public final void reportChannelEvent(int channel) {
      AdBridge bridge = this.bridge;
      int position;
      if (bridge != null) {
         position = bridge.getPositionMs();
      } else {
         position = 0;
      }

      // With no loaded session this moves the controller to ERROR instead of sending anything.
      if (this.currentSession.get() == null) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), position);
      } else {
         HashMap params = new HashMap();
         params.put("ch", "" + channel);
         AdEvent event = this.buildEvent(5, position);
         event.params = params;
         this.sendEvent(event);
      }

   }

   /**
    * Restarts playback without changing AdState; with notify set it first sends a type-10 event
    * and the REWIND beacons, then stops the view and lets the dispatcher's ReplayTask carry out
    * the replay on its handler.
    */
   public final void replay(int position, boolean notify) {
      if (this.currentSession.get() == null) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), position);
      } else {
         if (notify) {
            this.sendEvent(this.buildEvent(10, position));
            this.fireEventBeacons(EventType.REWIND);
         }

         AdBridge bridge = this.bridge;
         if (bridge != null) {
            bridge.stop();
         }

         AdDispatcher dispatcher = this.dispatcher;
         dispatcher.handler.post(new ReplayTask(dispatcher));
      }
   }

   /**
    * Feeds each unfired type-2 viewability rule. A rule counts as reached when progress is above 0
    * for a threshold of 0 or less, and otherwise when progress reaches the threshold capped at
    * 0.99, so a threshold of 1.0 counts at 0.99. Time adds up only between consecutive reached
    * calls.
    */
   public final void updateProgress(long timestamp, double progress) {
      // Recorded before the rules are checked, so a lower progress value never lowers the maximum
      // sent in later events.
      this.maxProgress = Math.max(this.maxProgress, progress);

      for(ViewabilityItem item : (ArrayList<ViewabilityItem>)this.viewabilityTracker.items) {
         if (!item.fired) {
            TrackingRule rule = item.rule;
            if (rule.type == 2) {
               double threshold = rule.threshold;
               boolean reached;
               if (threshold <= 0.0) {
                  if (progress > 0.0) {
                     reached = true;
                  } else {
                     reached = false;
                  }
               } else if (progress >= Math.min(threshold, 0.99)) {
                  reached = true;
               } else {
                  reached = false;
               }

               // The first reached call only starts tracking and adds no time. For example, with
               // minDuration 2000, calls at t=1000, 2500 and 3200 give accumulated times of 0,
               // 1500 and 2200, so the rule fires on the third call and is never checked again.
               if (reached) {
                  if (item.tracking) {
                     item.accumulatedTime += timestamp - item.lastTimestamp;
                  } else {
                     item.tracking = true;
                  }

                  long accumulated = item.accumulatedTime;
                  TrackingRule currentRule = item.rule;
                  if (accumulated >= currentRule.minDuration) {
                     item.fired = true;
                     item.listener.onRuleReached(accumulated, currentRule);
                  }
               } else if (item.tracking) {
                  if (item.rule.resetMode == 2) {
                     item.accumulatedTime = 0L;
                  }

                  item.tracking = false;
               }

               // Updated on every call for each unfired type-2 item, so the next reached call
               // counts time only from this timestamp.
               item.lastTimestamp = timestamp;
            }
         }
      }

   }

   /**
    * Accepts a session only in LOADING and moves to LOADED before any view work, so a second or
    * late load result is reported as an error naming the state it found.
    */
   public final void onAdLoaded(AdSession session) {
      AdState previous;
      AdState loading;
      synchronized(this.stateLock) {
         previous = this.state;
         loading = AdState.LOADING;
         if (previous == loading) {
            this.state = AdState.LOADED;
         }
      }

      if (previous != loading) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_IN_WRONG_STATE, "CurrentState: " + previous.name()), 0);
         return;
      }

      this.currentSession.set(session);
      this.startTime = session.adData.duration;
      createView: {
         AdBridge created;
         try {
            // A view creation failure is reported through handleLoadError; the state is LOADED by
            // then, and that call moves it to ERROR.
            created = AdBridge.create(this.context, this.config, session, this);
         } catch (AdCreationException e) {
            this.handleLoadError(new AdError2(e.code));
            return;
         }

         this.viewabilityTracker = new ViewabilityTracker(session.adData, this.config.timeSource, this);
         VisibilityStateHolder holder = this.visibilityState;
         AdSlotConfig slotConfig = session.slotConfig;
         VisibilityState updated;
         ArrayList listeners;
         // Only the slot mode is replaced from the session's slot config. Listeners, this
         // controller among them, are called after the lock is released, while this.bridge still
         // holds the previous value.
         synchronized(holder.lock) {
            VisibilityState current = holder.state;
            int slotMode = slotConfig.slotMode;
            updated = holder.state = new VisibilityState(current.viewMode, current.systemMode, slotMode, current.displayMode);
            listeners = holder.listeners.snapshot();
         }

         for(VisibilityListener listener : (ArrayList<VisibilityListener>)listeners) {
            listener.onVisibilityChanged(updated);
         }

         this.bridge = created;
         this.holderPool = new AdHolderPool(created);
         // Brings the new view in line with the current visibility, since the update pushed above
         // ran before the view was assigned.
         created.setPaused(this.isVisible());
         attach: {
            // Without a container the view is not attached, but the session is still registered
            // and started and the loaded event is still sent.
            if (this.container != null) {
               Resolution resolution = AdData.findResolution(session.adData, session.slot.id);
               // A missing template reports an error and skips attaching the view, the session
               // registration and start, and the loaded event below.
               if (resolution == null || resolution.size == null) {
                  this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_TEMPLATE_NOT_FOUND), 0);
                  return;
               }

               // The container is wired to the new view, session and controller, and touches reach
               // ClickCallback through AdTouchHandler, which is how taps end up in performClick.
               ClickCallback clickCallback = new ClickCallback(this);
               AdContainer container = this.container;
               AdBridge bridge = this.bridge;
               container.session = bridge;
               container.adSession = session;
               container.controller = this;
               container.touchListener = null;
               container.setClickable(true);
               AdTouchHandler touchHandler = new AdTouchHandler(container, clickCallback);
               container.setOnTouchListener(new AdTouchListener(container, touchHandler, container.touchListener));
               container.setBackgroundColor(Color.TRANSPARENT);
               AdContainer templateContainer = this.container;
               AdSize size = resolution.size;
               templateContainer.template = size;
               // Views cached for an earlier template are removed from their parents and dropped
               // before the new template's view is attached.
               for(Map.Entry entry : (Set<Map.Entry>)templateContainer.viewCache.entrySet()) {
                  ViewUtils.removeFromParent((View)entry.getValue());
               }

               templateContainer.viewCache.clear();
               AdHolderPool pool = this.holderPool;
               AdContainer target = this.container;
               // The pool moves the view only when its container differs from the target, so
               // repeated loads into the same container do not detach and add the same view again;
               // placements are laid out at the view's current position.
               synchronized(pool.lock) {
                  if (pool.container != target) {
                     pool.container = target;
                     ViewUtils.removeFromParent(pool.view);
                     AdBridge view = pool.view;
                     target.addView(view);
                     if (target.template != null) {
                        target.layoutPlacements(view.getPositionMs(), target.getWidth(), target.getHeight());
                     }
                  }
               }
            }

            MethodBridge methodBridge = session.methodBridge;
            if (methodBridge != null) {
               Object[] args = new Object[]{this.bridge};
               // The view is registered with the session handle before start is invoked, and each
               // failure is reported with code 3 without stopping the load.
               InvokeResult registered = InvokeHelper.invoke(InvokeHelper.registerView, Void.TYPE, methodBridge.adSessionHandle, args);
               if (!registered.ok) {
                  ((BridgeManager)methodBridge.errorCallback).reportError(3, methodBridge.sessionInfo, registered.error);
               }

               MethodBridge startBridge = session.methodBridge;
               InvokeResult started = InvokeHelper.invoke(InvokeHelper.start, Void.TYPE, startBridge.adSessionHandle);
               if (!started.ok) {
                  ((BridgeManager)startBridge.errorCallback).reportError(3, startBridge.sessionInfo, started.error);
               }
            }
         }
      }

      // After the loaded event and beacons, the controller joins the poll scheduler once; the
      // scheduler's timer is created with its first listener and runs with the same period as its
      // initial delay and its interval.
      this.sendEvent(this.buildEvent(6, 0L));
      this.fireEventBeacons(EventType.LOADED);
      PollScheduler scheduler = this.config.pollScheduler;
      synchronized(scheduler.lock) {
         if (!scheduler.listeners.snapshot().contains(this)) {
            scheduler.listeners.add(this);
            if (scheduler.timer == null) {
               Timer timer = scheduler.timer = new Timer();
               PollTask task = new PollTask(scheduler);
               long period = scheduler.period;
               timer.schedule(task, period, period);
            }
         }
      }

      AdDispatcher dispatcher = this.dispatcher;
      // The host hears of the load last, after the view, the session registration and polling are
      // in place.
      dispatcher.handler.post(new LoadedTask(dispatcher));
   }

   /**
    * Does nothing without a view; otherwise it sends a type-16 event with the target in the to
    * parameter and opens the URL with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is set because the
    * context may not be an Activity.
    */
   public final void openUrl(String url) {
      AdBridge bridge = this.bridge;
      if (bridge != null) {
         int position = bridge.getPositionMs();
         HashMap params = new HashMap();
         params.put("to", url);
         AdEvent event = this.buildEvent(16, position);
         event.params = params;
         this.sendEvent(event);
         Uri uri = Uri.parse(url);
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         this.context.startActivity(intent);
      }

   }

   /**
    * Load-path counterpart of handleError: the same once-only move to ERROR and the same reporting
    * and teardown, but the position is always 0 and the host receives a LoadErrorTask.
    */
   public final void handleLoadError(AdError2 error) {
      synchronized(this.stateLock) {
         AdState current = this.state;
         AdState failed = AdState.ERROR;
         // A second error while already in ERROR returns here, so reports, beacons and host
         // callbacks happen once per controller.
         if (current == failed) {
            return;
         }

         this.state = failed;
      }

      AdSession session = (AdSession)this.currentSession.get();
      AdSlot slot = this.slot;
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState visibility;
      synchronized(holder.lock) {
         visibility = holder.state;
      }

      // The session may still be null here, for example when a load fails before onAdLoaded.
      ErrorEvent event = new ErrorEvent(session, slot, error, visibility, 0L);
      AdServices services = this.config.services;
      // Codes listed in ignoredErrorCodes skip the error report but still fire the ERROR beacons
      // and reach the host.
      if (!services.ignoredErrorCodes.contains(error.code.id)) {
         TaskQueue queue = services.eventQueue;
         queue.submit(new ErrorEventTask(event, services.eventContext, services.httpClient, services.errorReportSettings));
      }

      this.fireEventBeacons(EventType.ERROR);
      AdDispatcher dispatcher = this.dispatcher;
      ErrorInfo info = error.toErrorInfo();
      dispatcher.handler.post(new LoadErrorTask(dispatcher, info));
      // Teardown touches views, so it is posted to the main handler rather than run on the
      // reporting thread.
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            ActivityBinding binding = AdController.this.activityBinding;
            if (binding != null) {
               binding.dismiss();
               AdController.this.activityBinding = null;
            }

            AdController.this.destroyView();
         }
      });
   }

   /**
    * Moves to ERROR unless already there, queues an error report at the given position, fires the
    * ERROR beacons, posts an ErrorTask with the error's info to the dispatcher, and then dismisses
    * the activity binding and destroys the view on the main thread.
    */
   public final void handleError(AdError2 error, int position) {
      synchronized(this.stateLock) {
         AdState current = this.state;
         AdState failed = AdState.ERROR;
         if (current == failed) {
            return;
         }

         this.state = failed;
      }

      AdSession session = (AdSession)this.currentSession.get();
      AdSlot slot = this.slot;
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState visibility;
      synchronized(holder.lock) {
         visibility = holder.state;
      }

      ErrorEvent event = new ErrorEvent(session, slot, error, visibility, (long)position);
      AdServices services = this.config.services;
      if (!services.ignoredErrorCodes.contains(error.code.id)) {
         TaskQueue queue = services.eventQueue;
         queue.submit(new ErrorEventTask(event, services.eventContext, services.httpClient, services.errorReportSettings));
      }

      this.fireEventBeacons(EventType.ERROR);
      AdDispatcher dispatcher = this.dispatcher;
      ErrorInfo info = error.toErrorInfo();
      dispatcher.handler.post(new ErrorTask(dispatcher, info));
      this.mainHandler.post(new Runnable() {
         @Override
         public final void run() {
            ActivityBinding binding = AdController.this.activityBinding;
            if (binding != null) {
               binding.dismiss();
               AdController.this.activityBinding = null;
            }

            AdController.this.destroyView();
         }
      });
   }

   /**
    * Queues one beacon request for each trigger of the given type in the current session's ad;
    * nothing is sent when no session is loaded or the ad has no trigger list.
    */
   public final void fireEventBeacons(EventType type) {
      AdSession session = (AdSession)this.currentSession.get();
      if (session != null) {
         List triggers = session.adData.eventTriggers;
         if (triggers != null) {
            Iterator iterator = triggers.iterator();

            while(true) {
               EventTrigger trigger;
               // Skips triggers of other types; the method returns when the list runs out.
               do {
                  if (!iterator.hasNext()) {
                     return;
                  }

                  trigger = (EventTrigger)iterator.next();
               } while(trigger.type != type);

               String url = trigger.url;
               // Non-repeatable beacons are sent only once per URL.
               if (!type.repeatable) {
                  if (!this.sentBeaconUrls.containsKey(type)) {
                     this.sentBeaconUrls.put(type, new HashSet());
                  }

                  // For example, two LOADED triggers with the same URL produce one request, and a
                  // second call with LOADED sends nothing more.
                  if (!((Set)this.sentBeaconUrls.get(type)).add(url)) {
                     continue;
                  }
               }

               AdServices services = this.config.services;
               services.beaconQueue.submit(new FireBeaconTask(url, services.httpClient));
            }
         }
      }

   }

   /**
    * Every event goes through the services' event queue; nothing here removes duplicates or checks
    * state.
    */
   public final void sendEvent(AdEvent event) {
      AdServices services = this.config.services;
      services.eventQueue.submit(new SendEventTask(event, services.eventContext, services.httpClient));
   }

   /**
    * Replaces only the view mode, 2 when visible and 3 when not, and keeps the system, slot and
    * display modes. The listener list is captured under the lock and notified after it is
    * released.
    */
   public final void updateViewState(boolean visible) {
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState updated;
      ArrayList listeners;
      synchronized(holder.lock) {
         VisibilityState current = holder.state;
         byte viewMode;
         if (visible) {
            viewMode = 2;
         } else {
            viewMode = 3;
         }

         updated = holder.state = new VisibilityState(viewMode, current.systemMode, current.slotMode, current.displayMode);
         listeners = holder.listeners.snapshot();
      }

      for(VisibilityListener listener : (ArrayList<VisibilityListener>)listeners) {
         listener.onVisibilityChanged(updated);
      }

   }

   /**
    * The attach observer is removed before the view reference is dropped, and the container's
    * parent is captured before removal so it can be asked to lay out again once the container is
    * gone.
    */
   public final void destroyView() {
      AdBridge bridge = this.bridge;
      if (bridge != null) {
         bridge.removeAttachObserver();
      }

      ViewGroup parent = null;
      this.bridge = null;
      View containerView = this.container;
      if (containerView != null) {
         parent = (ViewGroup)containerView.getParent();
      }

      ViewUtils.removeFromParent(this.container);
      if (parent != null) {
         parent.requestLayout();
      }

   }

   /**
    * Closing is accepted from LOADED or ERROR and moves the state to CLOSED; from any other state
    * it becomes an error naming the state it found.
    */
   public final void close(int position) {
      AdState current;
      AdState loaded;
      synchronized(this.stateLock) {
         current = this.state;
         loaded = AdState.LOADED;
         if (current == loaded || current == AdState.ERROR) {
            this.state = AdState.CLOSED;
         }
      }

      if (current != loaded && current != AdState.ERROR) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_CLOSE_IN_WRONG_STATE, "CurrentState: " + current.name()), position);
         return;
      }

      AdSession session = (AdSession)this.currentSession.get();
      if (session == null) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), position);
         return;
      }

      // The close event and beacons use the session before the view is destroyed and the host is
      // told through a CloseTask; after that, the measurement session is finished.
      this.sendEvent(this.buildEvent(7, position));
      this.fireEventBeacons(EventType.CLOSE);
      this.destroyView();
      AdDispatcher dispatcher = this.dispatcher;
      dispatcher.handler.post(new CloseTask(dispatcher));
      MethodBridge methodBridge = session.methodBridge;
      if (methodBridge != null) {
         Object adSessionHandle = methodBridge.adSessionHandle;
         InvokeResult result = InvokeHelper.invoke(InvokeHelper.finish, Void.TYPE, adSessionHandle);
         if (!result.ok) {
            ErrorReporting.report(methodBridge.errorReporter, result.error);
         }
      }

      // The cached ad's inUse flag is cleared under its monitor, and the session's playback is
      // marked inactive.
      CachedAd cachedAd = session.cachedAd;
      synchronized(cachedAd) {
         cachedAd.inUse = false;
      }

      session.playback.active = false;
   }

   /**
    * Resolves an Activity in order: the bound activity, then the context itself if it is one, then
    * a reflective scan of ActivityThread's activity records.
    */
   public final InvokeResult findActivity() {
      ActivityBinding binding = this.activityBinding;
      Activity activity;
      if (binding != null) {
         activity = binding.activity;
      } else {
         Context context = this.context;
         if (!(context instanceof Activity)) {
            // Looks up the first non-paused activity known to ActivityThread.
            search: {
               try {
                  // Returns the activity of the first record whose paused flag is false, in the
                  // map's iteration order. Any reflection exception becomes ACTIVITY_LOOKUP_FAILED
                  // carrying that exception, and finding no unpaused record gives
                  // ACTIVITY_NOT_FOUND.
                  Class<?> threadClass = Class.forName("android.app.ActivityThread");
                  Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
                  Field activitiesField = threadClass.getDeclaredField("mActivities");
                  activitiesField.setAccessible(true);
                  Iterator iterator = ((Map)activitiesField.get(thread)).values().iterator();
                  Object record;
                  Class recordClass;
                  Field pausedField;
                  do {
                     if (!iterator.hasNext()) {
                        break search;
                     }

                     record = iterator.next();
                     recordClass = record.getClass();
                     pausedField = recordClass.getDeclaredField("paused");
                     pausedField.setAccessible(true);
                  } while(pausedField.getBoolean(record));

                  Field activityField = recordClass.getDeclaredField("activity");
                  activityField.setAccessible(true);
                  return InvokeResult.success((Activity)activityField.get(record));
               } catch (Exception e) {
                  return InvokeResult.failure(new AdError2(AdErrorCode.ACTIVITY_LOOKUP_FAILED, e));
               }
            }

            return InvokeResult.failure(new AdError2(AdErrorCode.ACTIVITY_NOT_FOUND));
         }

         activity = (Activity)context;
      }

      return InvokeResult.success(activity);
   }

   public final AdSession getSession() {
      return (AdSession)this.currentSession.get();
   }

   /**
    * Read under stateLock so callers see the value left by the last completed transition.
    */
   public final AdState getState() {
      synchronized(this.stateLock) {
         return this.state;
      }
   }

   /**
    * Copies the holder's state under its lock and asks that copy, so the answer matches one
    * consistent visibility state.
    */
   public final boolean isVisible() {
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState visibility;
      synchronized(holder.lock) {
         visibility = holder.state;
      }

      return visibility.isVisible();
   }

   /**
    * Only a controller in NOT_LOADED may load; any other state turns the request into a load
    * error. The method builds one candidate per catalog ad, finds the slot's media config, and
    * then either picks a cached ad or starts a network load.
    */
   public final void requestAd() {
      AdState current;
      AdState notLoaded;
      synchronized(this.stateLock) {
         current = this.state;
         notLoaded = AdState.NOT_LOADED;
         if (current == notLoaded) {
            this.state = AdState.LOADING;
         }
      }

      if (current != notLoaded) {
         AdErrorCode code = AdErrorCode.AD_CONTROLLER_LOAD_IN_WRONG_STATE;
         String message = "CurrentState: " + current.name();
         this.handleLoadError(new AdError2(code, message));
         return;
      }

      AdRequester requester = this.config.requester;
      AdSlot slot = this.slot;
      VisibilityStateHolder holder = this.visibilityState;
      VisibilityState visibility;
      synchronized(holder.lock) {
         visibility = holder.state;
      }

      AdPipeline pipeline = requester.pipeline;
      long now = System.currentTimeMillis();
      SlotLoader loader = pipeline.catalogProvider.current();
      AdCatalog catalog = loader.catalog;
      DeviceInfo deviceInfo = pipeline.deviceInfo;
      ArrayList candidates = new ArrayList();
      Iterator adIterator = catalog.ads.iterator();

      while(adIterator.hasNext()) {
         AdData adData = (AdData)adIterator.next();
         // Ad types missing from readyTimes count as ready at time 0.
         Long readyTime = (Long)catalog.readyTimes.get(adData.adType);
         long readyAt = readyTime != null ? readyTime : 0L;
         String slotId = slot.id;
         AdType adType = adData.adType;
         Map slotTargets = catalog.slotTargets;
         int weight;
         // With a target list for this slot, an ad's weight is that of the first target of its
         // type, or 0 if none matches; with no list at all, every ad has weight 1. For example,
         // targets [banner:3, video:1] give a video ad weight 1 and any other type weight 0.
         if (slotTargets != null && slotTargets.get(slotId) != null) {
            weight = 0;
            for(AdTarget target : (List<AdTarget>)catalog.slotTargets.get(slotId)) {
               if (target.type.equals(adType)) {
                  weight = target.weight;
                  break;
               }
            }
         } else {
            weight = 1;
         }

         AdRecord record = AdCatalog.toRecord(adData, deviceInfo);
         Placement placement = slot.placement;
         int status = record.status;
         boolean eligible;
         if (!AdPolicy.isActive(adData, now)) {
            eligible = false;
         } else {
            MediaType mediaType = adData.mediaType;
            // An ad must be active at the request time and match the slot; a MOVIE ad with
            // playMode 1 is eligible only when its record status is 4.
            if ((mediaType != MediaType.MOVIE || adData.playMode != 1 || status == 4) && AdPolicy.matchesSlot(placement, adData, slot.id)) {
               eligible = true;
            } else {
               eligible = false;
            }
         }

         candidates.add(new AdCandidate(record, readyAt, weight, eligible));
      }

      MediaConfig mediaConfig = loader.mediaConfig;
      InvokeResult prepared;
      if (mediaConfig == null) {
         prepared = InvokeResult.failure(new AdError2(AdErrorCode.EMPTY_MEDIA_CONFIG, "media config is empty"));
      } else {
         AdSlotConfig slotConfig = null;
         // The loop does not stop at the first match, so the last config matching both placement
         // and slot id is used.
         for(AdSlotConfig candidateConfig : (List<AdSlotConfig>)mediaConfig.slotConfigs) {
            if (candidateConfig.placements.contains(slot.placement) && candidateConfig.slotId.equals(slot.id)) {
               slotConfig = candidateConfig;
            }
         }

         if (slotConfig == null) {
            prepared = InvokeResult.failure(new AdError2(AdErrorCode.BAD_SLOT_ID, "config for slot id " + slot.id + " is not found"));
         } else if (!slot.restricted || slotConfig.allowRestricted) {
            MediaConfig requestConfig = loader.mediaConfig;
            InvokeResult idResult = InvokeHelper.invoke(InvokeHelper.sessionId, String.class, (Object)null);
            // The session id is null when its lookup fails; it is paired with the bridge manager's
            // status, read under that manager's lock.
            String sessionId = idResult.ok ? (String)idResult.value : null;
            BridgeManager manager = pipeline.bridgeManager;
            int bridgeStatus;
            synchronized(manager.lock) {
               bridgeStatus = manager.status;
            }

            SessionKey key = new SessionKey(sessionId, bridgeStatus);
            prepared = InvokeResult.success(new SessionResult(slot, requestConfig, slotConfig, candidates, key, visibility, now));
         } else {
            prepared = InvokeResult.failure(new AdError2(AdErrorCode.SLOT_RESTRICTED));
         }
      }

      if (prepared.ok) {
         SessionResult request = (SessionResult)prepared.value;
         MediaConfig requestMedia = request.mediaConfig;
         String requestSlotId = request.slot.id;
         // This lookup takes the first config with the slot id, regardless of placement; its
         // requiresFreshAd chooses between the cache and a network load, while suppressRate comes
         // from the config matched above.
         Iterator configIterator = requestMedia.slotConfigs.iterator();
         AdSlotConfig requestSlotConfig;
         do {
            if (!configIterator.hasNext()) {
               requestSlotConfig = null;
               break;
            }

            requestSlotConfig = (AdSlotConfig)configIterator.next();
         } while(!requestSlotConfig.slotId.equals(requestSlotId));

         if (requestSlotConfig == null) {
            requester.fail(new AdError2(AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND), this);
            return;
         }

         if (!requestSlotConfig.requiresFreshAd) {
            AdPicker picker = requester.picker;
            AdSlot requestSlot = request.slot;
            InvokeResult picked;
            pick: {
               // A random draw in [0, 1) below suppressRate suppresses the request, so a rate of 0
               // never suppresses, 1 always does, and 0.25 suppresses about a quarter of requests.
               if (!(picker.random.nextDouble() < request.slotConfig.suppressRate)) {
                  ArrayList usableCandidates = new ArrayList();
                  for(AdCandidate candidate : (List<AdCandidate>)request.candidates) {
                     String candidateSlotId = requestSlot.id;
                     Placement candidatePlacement = requestSlot.placement;
                     long requestTime = request.requestTime;
                     AdData candidateAd = candidate.record.adData;
                     boolean usable;
                     // A candidate is usable only if it matches the slot, has not expired at
                     // request time, is not excluded, is allowed where an allow list exists, has a
                     // positive weight, has record status 3 or 4, and is ready by the request
                     // time.
                     if (AdPolicy.matchesSlot(candidatePlacement, candidateAd, candidateSlotId) && candidateAd.expiresAt >= requestTime) {
                        List excluded = candidateAd.excludedSlots;
                        if (excluded == null || !excluded.contains(candidateSlotId)) {
                           List allowed = candidateAd.allowedSlots;
                           if ((allowed == null || allowed.contains(candidateSlotId)) && candidate.weight > 0) {
                              int recordStatus = candidate.record.status;
                              if ((recordStatus == 4 || recordStatus == 3) && candidate.readyAt <= requestTime) {
                                 usable = true;
                              } else {
                                 usable = false;
                              }
                           } else {
                              usable = false;
                           }
                        } else {
                           usable = false;
                        }
                     } else {
                        usable = false;
                     }

                     if (usable) {
                        usableCandidates.add(candidate);
                     }
                  }

                  // Candidates are drawn at random, weighted by their weight, until one is cached.
                  while(!usableCandidates.isEmpty()) {
                     // bounds[i] holds the sum of the weights before candidate i. With weights 2,
                     // 1 and 3, bounds are 0, 2 and 3 and the total is 6; a point of 2.5 selects
                     // index 1, and a point of 4.5 falls through to the last index, 2.
                     double[] bounds = new double[usableCandidates.size()];
                     double total = 0.0;
                     int count = 0;
                     for(AdCandidate candidate : (ArrayList<AdCandidate>)usableCandidates) {
                        bounds[count] = total;
                        total += candidate.weight;
                        count++;
                     }

                     double point = picker.random.nextDouble() * total;
                     int index = 0;
                     while(true) {
                        int last = count - 1;
                        if (index >= last) {
                           index = last;
                           break;
                        }

                        if (bounds[index] <= point && point < bounds[index + 1]) {
                           break;
                        }

                        index++;
                     }

                     // The chosen candidate is removed, so a cache miss leads to a new draw among
                     // the remaining candidates only.
                     AdCandidate chosen = (AdCandidate)usableCandidates.remove(index);
                     CachedAd cachedAd = picker.cache.get(chosen.record.adData);
                     if (cachedAd != null) {
                        picked = InvokeResult.success(cachedAd);
                        break pick;
                     }
                  }

                  ErrorHolder errorHolder = picker.errorHolder;
                  AdError2 lastError;
                  // The last error the picker recorded is taken and cleared in one locked step, so
                  // it is reported once; without one, the failure is NO_CACHED_AD.
                  synchronized(errorHolder.lock) {
                     lastError = errorHolder.lastError;
                     errorHolder.lastError = null;
                  }

                  if (lastError == null) {
                     lastError = new AdError2(AdErrorCode.NO_CACHED_AD);
                  }

                  picked = InvokeResult.failure(lastError);
               } else {
                  picked = InvokeResult.failureOf(AdErrorCode.SUPPRESSED);
               }
            }

            if (picked.ok) {
               CachedAd shownAd = (CachedAd)picked.value;
               // A cached ad is shown through a task on the requester's main handler; any failure
               // goes to requester.fail with this controller.
               requester.mainHandler.post(new ShowCachedAdTask(requester, shownAd, request, this));
               return;
            }

            requester.fail(picked.error, this);
            return;
         }

         // Slots that require a fresh ad load on a new thread, and LoadCallback carries the result
         // back to the requester and this controller.
         AdServices services = requester.services;
         LoadCallback callback = new LoadCallback(requester, this, request);
         LoadAdTask task = new LoadAdTask(services, request, callback);
         (new Thread(task)).start();
         return;
      }

      requester.fail(prepared.error, this);
   }

   /**
    * Reads the view position, then checks the session twice, once for the click and once for the
    * redirect; each missing session becomes its own error code.
    */
   public final void performClick() {
      AdBridge bridge = this.bridge;
      int position;
      if (bridge != null) {
         position = bridge.getPositionMs();
      } else {
         position = 0;
      }

      AdSession session = (AdSession)this.currentSession.get();
      if (session == null) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), position);
         return;
      }

      AdSession redirectSession = (AdSession)this.currentSession.get();
      if (redirectSession == null) {
         this.handleError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), position);
      } else {
         AdEvent event = this.buildEvent(3, position);
         // The host's click callback is posted only when the config enables it, and the same flag
         // is passed to RedirectTask, which runs on its own thread with the type-3 event.
         boolean notify = this.config.clickCallbackEnabled.get();
         if (notify) {
            AdDispatcher dispatcher = this.dispatcher;
            dispatcher.handler.post(new ClickTask(dispatcher));
         }

         this.fireEventBeacons(EventType.CLICK_BEACON);
         RedirectTask task = new RedirectTask(this, event, redirectSession, notify);
         (new Thread(task)).start();
      }

      // The click is also reported to the media-events handle as a user interaction; a failure is
      // passed to the error reporter.
      MethodBridge methodBridge = session.methodBridge;
      if (methodBridge != null) {
         Object mediaEvents = methodBridge.mediaEventsHandle;
         if (mediaEvents != null) {
            InvokeResult result = InvokeHelper.invoke(InvokeHelper.userInteraction, Void.TYPE, mediaEvents, new Object[]{InvokeHelper.clickInteraction});
            if (!result.ok) {
               ErrorReporting.report(methodBridge.errorReporter, result.error);
            }
         }
      }

   }

   /**
    * Marks the controller resumed and clears the pause-timeout deadline before anything else, so a
    * later onPause takes the resumed branch.
    */
   public final void onResume() {
      this.resumed = true;
      this.nextCheckTime = Long.MAX_VALUE;
      MediaConfig mediaConfig = this.config.catalogProvider.current().mediaConfig;
      // The resume event is sent only when the current media config enables resume tracking and
      // a session is loaded.
      if (mediaConfig != null && mediaConfig.resumeTrackingEnabled && this.currentSession.get() != null) {
         this.sendEvent(this.buildEvent(17, 0L));
      }

      // The shown event is invoked on the session's events handle on every resume while a session
      // is loaded, not only on the first.
      AdSession session = (AdSession)this.currentSession.get();
      if (session == null) {
         return;
      }

      MethodBridge methodBridge = session.methodBridge;
      if (methodBridge != null) {
         Object events = methodBridge.eventsHandle;
         InvokeResult result = InvokeHelper.invoke(InvokeHelper.shown, Void.TYPE, events, new Object[0]);
         if (!result.ok) {
            ErrorReporting.report(methodBridge.errorReporter, result.error);
         }
      }
   }
}

/*
 * Builds a layered ad view: a centered AdContainer sized to keep the ad's aspect ratio, an
 * optional background image beneath it, and overlay buttons placed at numbered screen positions.
 * The constructor adds no children. attachWebView wires the container, moves the pool's shared
 * bridge into it and adds the children. After that, onMeasure picks the portrait or landscape ad
 * size, resizes the container and rebuilds the buttons whenever the measure specs change. Button
 * clicks act on the ActivityBinding and its navigator, and any error they throw is passed to
 * AdErrorReporter.
 */
package ads.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import session.AdSession;
import display.AdHost;
import display.AdSlotHolder;
import media.AdImage;
import geometry.AdSize;
import config.AdButtonSpec;
import config.AdCloseSpec;
import config.AdConfigBuilder;
import config.AdConfigSource;
import config.AdRegion;
import config.AdSwapSpec;
import util.ViewUtils;
import theme.AdTheme;

import java.util.HashSet;
import java.util.Map;

/**
 * Full-screen layout that hosts the ad container, an optional background image
 * and the overlay buttons.
 */
public final class AdLayout extends FrameLayout implements AdSlotHolder {
	
	static {
		AdLayout.class.toString();
	}

	/**
	 * Shared by both swap icons when either is put into swapContainer.
	 */
	public final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	/**
	 * Views placed by addPositionedView; addButtons recycles and detaches all of them before
	 * adding a fresh set, so repeated calls do not stack duplicates.
	 */
	public final HashSet<View> addedViews = new HashSet<>();
	
	public HtmlBinder.AdEventSink eventSink;
	public AdContainer.AdListener2 adListener;
	/**
	 * Given to the container as its touch target only when the layout is skippable.
	 */
	public final AdTouchListener.AdTouchTarget callback;
	
	public final AdContainer webView;
	public ImageView imageView;
	public View topAdView, bottomAdView;
	public FrameLayout swapContainer = null;
	public final ActivityBinding controller;
	public final AdBridge bridge;
	public final AdTheme theme;
	public final AdSession session;
	public final LayoutConfig model;
	public final Activity activity;
	public final AdHost host;

	public final AdHolderPool holderPool;

	/**
	 * Last measure specs seen by onMeasure; both start at 0, so the first pass with any non-zero
	 * spec triggers a rebuild.
	 */
	public int lastWidthSpec, lastHeightSpec;

	public final void attachWebView() {
		final AdContainer iframe = webView;
		final AdBridge bridge = this.bridge;
		final AdSession session = this.session;
		final HtmlBinder.AdEventSink sink = eventSink;
		final AdContainer.AdListener2 listener = adListener;
        // When not skippable, the target stays null and AdTouchListener receives null.
        final AdTouchListener.AdTouchTarget target = model.skippable ? callback : null;
		iframe.bridge = bridge;
		iframe.session = session;
		iframe.eventSink = sink;
		iframe.touchTarget = target;

		iframe.setClickable(true);
		final AdTouchHandler touchHandler = new AdTouchHandler(iframe, listener);
		// Reads iframe.touchTarget, so the field assignments above must happen first.
		iframe.setOnTouchListener(new AdTouchListener(iframe, touchHandler, iframe.touchTarget));
		iframe.setBackgroundColor(Color.TRANSPARENT);

		// move the pool's shared bridge view into this container
		final AdHolderPool pool = holderPool;
		final AdContainer container = webView;
		// The pool's bridge and container reference are shared, so the check and the move happen
		// under pool.lock; if this container already holds the bridge, nothing is done.
		synchronized (pool.lock) {
			if (pool.container != container) {
				pool.container = container;
				// The bridge is detached from its previous parent first, since Android refuses to
				// add a view that still has a parent.
				ViewUtils.detach(pool.bridge);
				final AdBridge poolBridge = pool.bridge;
				container.addView(poolBridge);
				// With a known ad size the bridge is laid out at once at the container's current
				// width and height; with no size yet this step is skipped.
				if (container.size != null) {
					container.layoutBridge(poolBridge.getContent(), container.getWidth(), container.getHeight());
				}
			}
		}

		// The background image is added before the container, so in FrameLayout order it is drawn
		// beneath it; with no image for the chosen case nothing is added.
		if (getWidth() > getHeight()) {
			final AdImage img = model.portraitImage;
			if (img != null) {
				imageView = theme.createImage(activity, img);
				addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                imageView.setScaleType(ScaleType.CENTER_CROP);
			}
		} else {
			final AdImage img = model.landscapeImage;
			if (img != null) {
				imageView = theme.createImage(activity, img);
				addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                imageView.setScaleType(ScaleType.CENTER_CROP);
			}
		}
		// Starts at 0x0; onMeasure replaces these params with a size from createLayoutParams.
		addView(webView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
		// Buttons are added last, so they sit above the container.
		addButtons();
	}

	/**
	 * Only stores collaborators and creates the container and a placeholder ImageView; the layout
	 * stays empty until attachWebView runs.
	 */
	public AdLayout(Activity activity, AdConfig2 config, AdBridge bridge, AdSession session, ActivityBinding controller, LayoutConfig model, AdHolderPool holderPool, HtmlBinder.AdEventSink eventSink, AdContainer.AdListener2 adListener, AdCallback callback) {
		super(activity);
		this.activity = activity;
		this.bridge = bridge;
		this.session = session;
		this.controller = controller;
		this.model = model;
		this.host = config.host;
		this.holderPool = holderPool;
		this.eventSink = eventSink;
		this.adListener = adListener;
		webView = new AdContainer(activity, config);
		imageView = new ImageView(activity);
		this.callback = callback;
		theme = session.theme;
	}
	
	/**
	 * Forwards the new viewport size to the container and leaves this layout's own params
	 * untouched.
	 */
	@Override
	public final void resize(int width, int height) {
		webView.onViewportChanged(width, height);
	}
	
	/**
	 * Sizes a view from the host width and the region's width fraction and aspect ratio for the
	 * current orientation, sets gravity from position, then tracks and adds it. Example: host
	 * width 1080, portraitWidth 0.1 and portraitAspect 1.0 give a 108 by 108 view in portrait.
	 */
	public final void addPositionedView(View view, AdRegion region, int position) {
        int orientation;
        switch (host.activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = 1;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = 2;
                break;
            // Any orientation other than portrait, including undefined, uses the landscape region
            // values below.
            default:
                orientation = 0;
                break;
        }
        // The width is read before host.refresh() is called.
        final int hostWidth = host.getWidth();
        host.refresh();
		final int width, height;
		if (orientation == 1) {
			// The int casts truncate, so fractional pixels are dropped.
			width = (int) (hostWidth * region.portraitWidth);
			height = (int) ((double) width * (double) region.portraitAspect);
		} else {
			width = (int) (hostWidth * region.landscapeWidth);
			height = (int) ((double) width * (double) region.landscapeAspect);
		}
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		// positions are 1-based; position 1 leaves the gravity unset
		switch (position) {
		case 2:
			params.gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 3:
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		case 4:
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 5:
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case 6:
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case 7:
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			break;
		case 8:
			params.gravity = Gravity.CENTER;
			break;
		case 9:
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			break;
		// Values outside 2 to 10 also leave gravity unset, which FrameLayout treats as its default
		// top-start placement.
		case 10:
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		}
		// Recorded so the next addButtons call can remove it.
		addedViews.add(view);
		view.setLayoutParams(params);
		addView(view);
	}
	
	/**
	 * Returns 0x0 params while no ad size is set. Otherwise cross products decide which side
	 * limits: for a 320x480 ad in 1080x1920, 480*1080=518400 is below 320*1920=614400, so the
	 * width stays 1080 and the height becomes 480*1080/320=1620, centered.
	 */
	public final FrameLayout.LayoutParams createLayoutParams(final int width, final int height) {
		final FrameLayout.LayoutParams lp;
		final AdSize size = webView.size;
		if (size == null) {
			lp = new FrameLayout.LayoutParams(0, 0);
		} else {
			// keep the ad's aspect ratio inside the available area
			if (size.height * width < size.width * height) {
				lp = new FrameLayout.LayoutParams(width, size.height * width / size.width, Gravity.CENTER);
			} else {
				lp = new FrameLayout.LayoutParams(size.width * height / size.height, height, Gravity.CENTER);
			}
		}
		return lp;
	}
	
	/**
	 * Rebuilds the overlay from the model after clearing previously placed views, in the order
	 * dismiss, close, swap. Dismiss and close are added only if their spec exists and a view was
	 * created; the swap container is added whenever a swap spec exists, even if its icons are
	 * null.
	 */
	public final void addButtons() {
		for (View v : addedViews) {
			// Each old view is handed to ViewRecycler and then removed from its parent.
			ViewRecycler.recycle(v);
			ViewUtils.detach(v);
		}
		addedViews.clear();
		
        final AdButtonSpec nextButton = model.buttonSpec;
        if (nextButton != null) {
            View nextButton1 = AdViewFactory.createView(activity, theme, nextButton.icon);
            if (nextButton1 != null) {
                nextButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Exceptions from click handlers are reported here and do not propagate
                        // out of onClick.
                        try {
                            controller.dismiss();
                        } catch (Throwable e) {
                            AdErrorReporter.report(e);
                        }
                    }
                });
                addPositionedView(nextButton1, nextButton.region, nextButton.position);
            }
        }

        final AdCloseSpec closeButton = model.closeSpec;
        if (closeButton != null) {
            View closeView = AdViewFactory.createView(activity, theme, closeButton.icon);
            if (closeView != null) {
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                            final boolean autoClose = model.autoClose;
                            // Nothing happens once the binding is finished; with autoClose,
                            // CloseTask is posted to the handler, so it runs after this click
                            // returns.
                            if (!controller.finished.get()) {
                                controller.navigator.close();
                                if (autoClose) {
                                    controller.handler.post(new CloseTask(controller));
                                }
                            }
                        } catch (Throwable e) {
                            AdErrorReporter.report(e);
                        }
                    }
                });
                addPositionedView(closeView, closeButton.region, closeButton.position);
            }
        }

        final AdSwapSpec swap = model.swapSpec;
        if (swap != null) {
            topAdView = AdViewFactory.createView(activity, theme, swap.activeIcon);
            bottomAdView = AdViewFactory.createView(activity, theme, swap.inactiveIcon);
            swapContainer = new FrameLayout(activity);
            // Puts the icon for the current swapped state into the new container before it is
            // placed.
            swapAdView();
            swapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        // Only flips the navigator's swapped flag; this handler does not change
                        // the icons.
                        controller.navigator.setSwapped(!controller.navigator.isSwapped());
                    } catch (Throwable e) {
                        AdErrorReporter.report(e);
                    }
                }
            });
            addPositionedView(swapContainer, swap.region, swap.position);
        }
	}
	
	/**
	 * Shows topAdView while the navigator reports swapped and bottomAdView otherwise, detaching
	 * the other one. The getParent check keeps an icon from being added a second time, and a null
	 * icon leaves the container empty.
	 */
	public final void swapAdView() {
		if (swapContainer != null && model.swapSpec != null) {
			if (controller.navigator.isSwapped()) {
				ViewUtils.detach(bottomAdView);
				if (topAdView != null && topAdView.getParent() == null) {
					swapContainer.addView(topAdView, fillParams);
				}
			} else {
				ViewUtils.detach(topAdView);
				if (bottomAdView != null && bottomAdView.getParent() == null) {
					swapContainer.addView(bottomAdView, fillParams);
				}
			}
		}
	}

	/**
	 * Rebuilds the container params and the buttons only when the specs differ from the last pass.
	 * A wider-than-tall area picks landscapeSize; any other area, including a square one, picks
	 * portraitSize.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			final int widthSpec = lastWidthSpec, heightSpec = lastHeightSpec;
			if (widthSpec != widthMeasureSpec || heightSpec != heightMeasureSpec) {
				lastWidthSpec = widthMeasureSpec;
				lastHeightSpec = heightMeasureSpec;
				final int width = MeasureSpec.getSize(widthMeasureSpec);
				final int height = MeasureSpec.getSize(heightMeasureSpec);

				final AdContainer webView = this.webView;
				final AdSize hostSize = webView.size;

				final AdSize requestedSize;
				if (width > height) {
					requestedSize = model.landscapeSize;
				} else {
					requestedSize = model.portraitSize;
				}

				// Compared by reference; when the size object changes, every view in the
				// container's viewCache is detached and the cache is emptied.
				if (hostSize != requestedSize) {
					webView.size = requestedSize;
					for (Map.Entry<Integer, View> e : webView.viewCache.entrySet()) {
						final View v = e.getValue();
						ViewUtils.detach(v);
					}
					webView.viewCache.clear();
				}
				webView.setLayoutParams(createLayoutParams(width, height));
				addButtons();
			}
		} catch (Throwable e) {
			AdErrorReporter.report(e);
		}
		// Always reached, even after an error, because each onMeasure must set a measured
		// dimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Layout settings copied from an ad configuration.
     */
    public static final class LayoutConfig {
        public final int slotId;
        public final Boolean skippable, autoClose;
        public final AdButtonSpec buttonSpec;
        public final AdCloseSpec closeSpec;
        public final AdSwapSpec swapSpec;
        public final AdImage landscapeImage, portraitImage;
        public final AdSize landscapeSize, portraitSize;

        /**
         * Copies settings from a config source, which never supplies a swap button; a missing
         * portrait size or image falls back to the landscape one.
         */
        public LayoutConfig(AdConfigSource source) {
            slotId = source.slotId;
            skippable = source.skippable;
            autoClose = source.autoClose;
            buttonSpec = source.buttonSpec;
            closeSpec = source.closeSpec;
            swapSpec = null;
            final AdSize landscape = landscapeSize = source.landscapeSize;
            final AdSize portrait = source.portraitSize;
            portraitSize = portrait != null ? portrait : landscape;
            final AdImage defaultImage = landscapeImage = source.landscapeImage;
            AdImage img = source.portraitImage;
            portraitImage = img != null ? img : defaultImage;
        }

        /**
         * Same copy from a builder, which also carries the swap spec, with the same portrait
         * fallback.
         */
        public LayoutConfig(AdConfigBuilder builder) {
            slotId = builder.slotId;
            skippable = builder.skippable;
            autoClose = builder.autoClose;
            buttonSpec = builder.buttonSpec;
            closeSpec = builder.closeSpec;
            swapSpec = builder.swapSpec;
            final AdSize landscape = landscapeSize = builder.landscapeSize;
            final AdSize portrait = builder.portraitSize;
            portraitSize = portrait != null ? portrait : landscape;
            final AdImage defaultImage = landscapeImage = builder.landscapeImage;
            AdImage img = builder.portraitImage;
            portraitImage = img != null ? img : defaultImage;
        }
    }
}

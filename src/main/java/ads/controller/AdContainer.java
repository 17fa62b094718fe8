/*
 * Lays out an ad template's placements as child views over an ad session. Each view is built once,
 * cached, and rescaled from template units to the container's pixel size. onMeasure and
 * onViewportChanged both lead into layoutPlacements. That method sorts placements by z-order, and
 * uses checkVisibility to show or remove each one. It registers new views with the session's
 * visibility tracker and friendly-obstruction bridge, then sets their sizes and margins. Touches
 * are intercepted when findHitElement finds a visible element under the finger or a touch listener
 * is set, and nothing here does work until both session and template are set.
 */
package ads.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import html.HtmlSource;
import imageview.RemoteImageView;
import media.AdImage;
import reflection.MethodBridge;
import reflection.ReflectionInvoker;
import runtime.AdSession;
import shared.AdErrorCode;
import shared.ValueMapper;
import template.AdSize;
import template.ElementContent;
import template.ImageSequence;
import template.ImageStripSpec;
import template.MediaSpec;
import template.Placement;
import template.TemplateElement;
import template.TextAlignments;
import template.TextSpec;
import template.VisibilityRule;
import template.VisibilityTrigger;
import template.WidgetSpec;
import tracking.InvokeResult;
import tracking.ReferenceTracker;
import widget.MediaView;
import widget.ViewUtils;
import widget.WidgetView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdContainer extends FrameLayout implements shared.AdSlotHolder, OverlayHost {
    /**
     * Main-thread handler; ImageCycler reposts its image changes through it.
     */
    public final Handler handler;
    public final Context context;

    public final ErrorReporter errorReporter;

    /**
     * Placement and element coordinates are in template units; every pixel value is scaled by the
     * container size over template.width or template.height.
     */
    public AdSize template;
    public AdSession resources;
    /**
     * Last measure specs seen by onMeasure, both starting at 0; layout is redone only when either
     * one changes.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;
    public BaseAdView session;

    /**
     * Maps each Placement to its built view so views survive relayouts; nothing here removes
     * entries, so a hidden placement keeps its view for when it shows again.
     */
    public final HashMap viewCache = new HashMap();
    /**
     * Must be set before any HTML placement is built, or layoutPlacements throws.
     */
    public HtmlBinder.AdEventSink htmlClickListener;

    /**
     * When non-null, onInterceptTouchEvent claims every touch while a template and session exist.
     */
    public AdTouchListener.AdTouchTarget touchListener;

    public AdContainer(Context context, AdConfig2 config) {
        super(context);

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        this.errorReporter = config.errorReporter;
    }

    /**
     * Position is the playback position checked by visibility rules; width and height are the
     * pixel size that template units scale to. A zero size or a missing session or template
     * returns without touching any view.
     */
    public final void layoutPlacements(int position, int width, int height) {
        if (this.session == null || this.template == null || width == 0 || height == 0) {
            return;
        }

        // Sorting is in place on the template's own list; ascending zOrder means later placements
        // end up higher in the child stack.
        Collections.sort(this.template.placements, new ZOrderComparator());

        // Once a child is found out of order, every following child is brought to front
        boolean needsReorder = false;
        // Expected child index of the current view, counting only views that reach the layout
        // step.
        int childIndex = 0;
        for (Object obj : this.template.placements) {
            Placement placement = (Placement) obj;
            View placementView = (View) viewCache.get(placement);

            // A placement without a rule is always shown.
            if (placement.visibilityRule == null || checkVisibility(position, placement.visibilityRule)) {
                register:
                if (placementView == null) {
                    // A view is built only when none is cached. If a type has no matching case or
                    // its content is null, the view stays null, so the placement is skipped this
                    // pass and tried again on the next one.
                    switch (ValueMapper.ordinalOf(placement.content.type)) {
                        case 0:
                            TextSpec textSpec = placement.content.text;
                            if (textSpec != null) {
                                placementView = createTextView(textSpec);
                            }
                            break;
                        case 1:
                            AdImage image = placement.content.image;
                            if (image != null) {
                                RemoteImageView remoteImageView = this.resources.imageLoader.createImageView(this.context, image);
                                remoteImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                placementView = remoteImageView;
                            }
                            break;
                        case 3:
                            HtmlSource htmlSource = placement.content.html;
                            if (htmlSource != null) {
                                if (this.htmlClickListener != null) {
                                    WebView webView = new WebView(this.context);
                                    HtmlBinder.bind(webView, this.resources.htmlSettings, htmlSource, this.htmlClickListener);
                                    webView.setVerticalScrollBarEnabled(false);
                                    webView.setHorizontalScrollBarEnabled(false);
                                    webView.setBackgroundColor(Color.TRANSPARENT);
                                    webView.setVisibility(View.VISIBLE);
                                    placementView = webView;
                                } else {
                                    // This propagates out of layoutPlacements; onMeasure catches
                                    // and reports it, while onViewportChanged lets it through.
                                    throw new RuntimeException("mHtmlClickCallback must not be null");
                                }
                            }
                            break;
                        case 4:
                            ImageSequence imageSequence = placement.content.imageSequence;
                            if (imageSequence != null) {
                                // An empty sequence gets no view at all.
                                if (imageSequence.images.size() != 0) {
                                    FrameLayout sequenceLayout = new FrameLayout(this.context);
                                    // The cycler keeps the single child of sequenceLayout updated
                                    // and reposts itself through this container's handler.
                                    new ImageCycler(this, imageSequence, sequenceLayout).run();
                                    placementView = sequenceLayout;
                                }
                            }
                            break;
                        case 5:
                            MediaSpec mediaSpec = placement.content.media;
                            if (mediaSpec != null) {
                                placementView = new MediaView(this.context, this.resources.imageLoader, mediaSpec);
                            }
                            break;
                        case 6:
                            WidgetSpec widgetElem = placement.content.widget;
                            if (widgetElem != null) {
                                placementView = new WidgetView(this.context, widgetElem, this.resources.config.widgetSettings, this.errorReporter);
                            }
                            break;
                        case 2:
                            // The session view is reused only while it is already a child of this
                            // container; otherwise this placement gets no view.
                            if (this.session.getParent() == this) {
                                placementView = this.session;
                            }
                            break;
                        case 7:
                            ImageStripSpec imageStripSpec = placement.content.imageStrip;

                            if (imageStripSpec != null) {
                                HorizontalScrollView horizontalScrollView;
                                Context context = this.context;
                                horizontalScrollView = new HorizontalScrollView(context);

                                if (imageStripSpec.backgroundColor != null) {
                                    horizontalScrollView.setBackgroundColor(ViewUtils.parseColor(imageStripSpec.backgroundColor));
                                }

                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                horizontalScrollView.addView(linearLayout, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                                boolean first = true;
                                for (Object imageObj : imageStripSpec.images) {
                                    AdImage adImage = (AdImage) imageObj;
                                    RemoteImageView imageView = this.resources.imageLoader.createImageView(context, adImage);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    imageView.setAdjustViewBounds(true);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                    if (first) {
                                        first = false;
                                    } else {
                                        // Every image after the first gets a 16 px left gap, so
                                        // three images give two gaps.
                                        layoutParams.leftMargin = 16;
                                    }
                                    linearLayout.addView(imageView, layoutParams);
                                }

                                placementView = horizontalScrollView;
                            }
                            break;
                    }
                    // Views of raw type 3 skip caching and tracking. The register label lets
                    // tracking stop early while the view still goes on to the layout step below.
                    if (placementView != null && placement.content.type != 3) {
                        viewCache.put(placement, placementView);

                        BaseAdView adView = this.session;
                        int targetType = placement.obstructionType;

                        // Views that are already tracked are not registered again
                        synchronized (adView.stateLock) {
                            // The tracker's list is replaced by only those references whose view
                            // is still alive; refsToRemove ends up holding these kept references.
                            ReferenceTracker tracker = adView.visibilityRefs;

                            tracker.getClass();
                            HashSet liveRefs = new HashSet();
                            ArrayList refsToRemove = new ArrayList();

                            for (Object refObj : tracker.references) {
                                WeakReference ref = (WeakReference) refObj;
                                Object referent = ref.get();
                                if (referent != null) {
                                    refsToRemove.add(ref);
                                    liveRefs.add(referent);
                                }
                            }

                            tracker.references = refsToRemove;

                            // A view that is already tracked skips both tracking and obstruction
                            // registration. So does any view with obstruction type 0 when the
                            // session format type is 2.
                            if (liveRefs.contains(placementView) ||
                                    adView.session.format.type == 2 && targetType == 0) {
                                break register;
                            }

                            adView.visibilityRefs.add(placementView);
                        }

                        MethodBridge methodBridge = adView.session.methodBridge;

                        // Obstruction type 0 registers no friendly obstruction; any other type's
                        // ordinal picks one of four purposes, passed to addFriendlyObstruction
                        // through reflection.
                        if (methodBridge != null && targetType != 0) {
                            InvokeResult result;
                            switch (ValueMapper.ordinalOf(targetType)) {
                                case 0:
                                    result = ReflectionInvoker.invoke(ReflectionInvoker.addFriendlyObstruction, void.class, methodBridge.target,
                                            new Object[]{placementView, ReflectionInvoker.firstObstructionPurpose, null});
                                    break;
                                case 1:
                                    result = ReflectionInvoker.invoke(ReflectionInvoker.addFriendlyObstruction, void.class, methodBridge.target,
                                            new Object[]{placementView, ReflectionInvoker.secondObstructionPurpose, null});
                                    break;
                                case 2:
                                    result = ReflectionInvoker.invoke(ReflectionInvoker.addFriendlyObstruction, void.class, methodBridge.target,
                                            new Object[]{placementView, ReflectionInvoker.thirdObstructionPurpose, null});
                                    break;
                                case 3:
                                    result = ReflectionInvoker.invoke(ReflectionInvoker.addFriendlyObstruction, void.class, methodBridge.target,
                                            new Object[]{placementView, ReflectionInvoker.fourthObstructionPurpose, null});
                                    break;
                                default:
                                    methodBridge.errorReporter.getClass();
                                    AdErrorCode errorCode = AdErrorCode.ENUM_UNKNOWN_FRIENDLY_OBSTRUCTION_TYPE;
                                    // An unknown obstruction type is reported and registration
                                    // ends, but the view is still laid out.
                                    ErrorReporter.reportMessage(String.format("DetailedErrorCode: %s, information: %s, exception: %s, cause: %s", new Object[]{errorCode.name(), "null", Log.getStackTraceString(null), "null"}));
                                    break register;
                            }

                            // A failed reflective call is reported rather than thrown, so layout
                            // continues.
                            if (!result.success) {
                                ErrorReporting.reportError(methodBridge.errorReporter, result.error);
                            }
                        }
                    }
                }
            } else {
                // Hidden placements are detached but stay cached; continue skips layout, so
                // childIndex does not count them.
                ViewUtils.removeFromParent(placementView);
                continue;
            }

            if (placementView != null) {
                // Template units scale to pixels with integer division. For example, width 100 in
                // a 320 template on a 640 px container gives 200 px, and any remainder is dropped.
                int width1 = placement.width * width / this.template.width;
                ElementContent content = placement.content;

                // The cast requires raw type 1 placements to hold a TextView.
                if (content.type == 1) {
                    TextView textView = (TextView) placementView;
                    TextSpec spec = content.text;
                    if (spec == null) {
                        // A text view without a spec is left unpositioned for this pass and does
                        // not advance childIndex.
                        continue;
                    }

                    Float paddingX;
                    if (spec.horizontalPadding != null) {
                        // Padding scales like widths; for example, 8 in a 320 template on 640 px
                        // gives 16 px on each side.
                        paddingX = (float) spec.horizontalPadding * (float) width / (float) this.template.width;
                        if (paddingX != null) {
                            textView.setPadding(paddingX.intValue(), 0, paddingX.intValue(), 0);
                            int alignmentGravity;
                            // Unknown alignments fall back to centre.
                            switch (ValueMapper.ordinalOf(spec.alignment)) {
                                case 0:
                                    alignmentGravity = Gravity.CENTER;
                                    break;
                                case 1:
                                    alignmentGravity = Gravity.START;
                                    break;
                                case 2:
                                    alignmentGravity = Gravity.END;
                                    break;
                                default:
                                    alignmentGravity = Gravity.CENTER;
                            }

                            // Padded text is also centred vertically and wraps its width
                            textView.setGravity(alignmentGravity | Gravity.CENTER_VERTICAL);
                            width1 = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }

                    Float textSize;
                    if (spec.fontSize != null) {
                        // Font size scales with width and is applied in pixels. Example:
                        // 12 on a 2x view becomes 24 px.
                        textSize = (float) spec.fontSize * (float) width / (float) this.template.width;
                        if (textSize != null) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        }
                    }
                }
                // Height and top margin scale by template.height, and left margin by
                // template.width. For example, x 10 in a 320 template on 640 px gives leftMargin
                // 20.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width1, placement.height * height / this.template.height);
                params.leftMargin = placement.x * width / this.template.width;
                params.topMargin = placement.y * height / this.template.height;
                // The main ad view is never added here; it is only repositioned and reordered
                if (placement.content.type != 3 && placementView.getParent() != this) {
                    // A new view is appended on top, which keeps zOrder because placements are
                    // walked in ascending order.
                    addView(placementView, params);
                } else {
                    // Layout params are reapplied only when they change, so a repeated measure
                    // does not request another layout.
                    FrameLayout.LayoutParams prevParams = (FrameLayout.LayoutParams) placementView.getLayoutParams();
                    boolean is_changed = params.width != prevParams.width || params.height != prevParams.height
                            || params.leftMargin != prevParams.leftMargin || params.topMargin != prevParams.topMargin;
                    if (is_changed) {
                        placementView.setLayoutParams(params);
                    }
                    // After the first child found at the wrong index, each later view is brought
                    // to front in turn. This rebuilds the stack in zOrder from that point upward.
                    if (!needsReorder && this.indexOfChild(placementView) != childIndex) {
                        needsReorder = true;
                    }
                    if (needsReorder) {
                        this.bringChildToFront(placementView);
                    }
                }
                ++childIndex;
            }
        }
    }

    /**
     * Builds the styled TextView; its width, padding and text size are applied later in
     * layoutPlacements.
     */
    private TextView createTextView(TextSpec textSpec) {
        // The literal <br> tag becomes a line break before the text is set.
        String text = textSpec.text.replace("<br>", "\n");
        int gravityFlags;
        switch (ValueMapper.ordinalOf(textSpec.alignment)) {
            case 1:
                gravityFlags = Gravity.START;
                break;
            case 2:
                gravityFlags = Gravity.END;
                break;

            default:
                // Unlike the padded-text path in layoutPlacements, an unknown alignment throws
                // here, which aborts the whole layout pass.
                throw new RuntimeException(Texts.newBuilder("Unsupported gravity ")
                        .append(TextAlignments.nameOf(textSpec.alignment)).toString());
            case 0:
                gravityFlags = Gravity.CENTER;
                break;
        }

        // Corners are rounded only when no horizontal padding is set
        int clipBackground = textSpec.horizontalPadding == null ? 1 : 0;
        TextView textView = new TextView(this.context);
        textView.setText(text);
        textView.setTextColor(ViewUtils.parseColor(textSpec.textColor));
        if (textSpec.bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(ViewUtils.parseColor(textSpec.backgroundColor));
        if (clipBackground != 0) {
            background.setCornerRadius(5.0F);
        }
        if (textSpec.hasBorder) {
            // The 1 px border reuses the text colour.
            background.setStroke(1, ViewUtils.parseColor(textSpec.textColor));
        }
        ViewUtils.setBackground(textView, background);
        textView.setGravity(gravityFlags);
        return textView;
    }

    /**
     * Returns true only when the trigger, completion state and playback state all match; position
     * is the current playback position. It is always false without a session. Unknown enum values
     * hide the element.
     */
    public final boolean checkVisibility(int position, VisibilityRule visibilityRule) {
        if (session == null) {
            return false;
        }
        if (visibilityRule.trigger != null) {
            VisibilityTrigger trigger = visibilityRule.trigger;
            // Case 0 imposes no condition; cases 1 and 2 require the session to be loaded or not
            // loaded.
            switch (ValueMapper.ordinalOf(trigger.type)) {
                case 0:
                    break;
                case 1:
                    if (this.session.isLoaded() != true) {
                        return false;
                    }
                    break;
                case 2:
                    if (this.session.isLoaded() != false) {
                        return false;
                    }
                    break;
                case 3:
                    // A start is required and the window includes start but not end. For example,
                    // start 5000 and end 10000 show at 5000 through 9999 and hide at 10000; a null
                    // end leaves the window open.
                    if (trigger.start != null) {
                        if (position < trigger.start.intValue()) {
                            return false;
                        }
                        if (trigger.end != null && trigger.end.intValue() <= position) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    break;
                case 4:
                    // The element is visible from start onward, and only while the session is not
                    // loaded.
                    if (trigger.start == null) {
                        return false;
                    }
                    if (position < trigger.start.intValue()) {
                        return false;
                    }
                    if (this.session.isLoaded() != false) {
                        return false;
                    }
                    break;

                default:
                    return false;
            }
        }

        // A null trigger comes straight here; completion and playback each treat case 0 as no
        // condition.
        switch (ValueMapper.ordinalOf(visibilityRule.completionState)) {
            case 0:
                break;
            case 1:
                if (this.session.isCompleted() != true) {
                    return false;
                }
                break;
            case 2:
                if (this.session.isCompleted() != false) {
                    return false;
                }
                break;

            default:
                return false;
        }

        switch (ValueMapper.ordinalOf(visibilityRule.playbackState)) {
            case 0:
                break;
            case 1:
                if (this.session.isPlaying() != true) {
                    return false;
                }
                break;
            case 2:
                if (this.session.isPlaying() != false) {
                    return false;
                }
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        try {
            // Intercepting routes the gesture to this container instead of its children; with a
            // touch listener set, every touch is taken.
            if (this.template != null && session != null) {
                if (findHitElement(this.session.getPositionMs(), this.template.elements, event.getX(), event.getY()) != null) {
                    intercept = true;
                } else if (touchListener != null) {
                    intercept = true;
                }
            }
            return intercept;
        } catch (Exception err) {
            this.errorReporter.getClass();
            AdErrorReporter.report(err);
            // On failure the children keep the event.
            return false;
        }
    }

    /**
     * Converts element rectangles to pixels with the container's current size, and returns the
     * visible element with the highest priority under (x, y), or null. Edges count as hits, and on
     * equal priority the earlier element wins. For example, at scale 2 an element with x 10 and
     * width 50 covers 20 to 120 px.
     */
    public final TemplateElement findHitElement(int position, List elements, float x, float y) {
        TemplateElement hitElement = null;

        if (this.template == null || this.session == null) {
            return null;
        }

        double scaleW = (double) this.getWidth() / this.template.width;
        double scaleH = (double) this.getHeight() / this.template.height;

        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            TemplateElement element = (TemplateElement) iter.next();

            if (element.visibilityRule != null && !checkVisibility(position, element.visibilityRule)) {
                continue;
            }
            if (element.x * scaleW <= (double) x && (double) x <= (element.x + element.width) * scaleW &&
                    element.y * scaleH <= (double) y && (double) y <= (element.y + element.height) * scaleH &&
                    (hitElement == null || hitElement.priority < element.priority)) {
                hitElement = element;
            }
        }
        return hitElement;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        try {
            // Only the sizes of the specs are used, not their modes.
            if (this.lastWidthSpec != widthSpec || this.lastHeightSpec != heightSpec) {
                this.lastWidthSpec = widthSpec;
                this.lastHeightSpec = heightSpec;

                int width = MeasureSpec.getSize(widthSpec);
                int height = MeasureSpec.getSize(heightSpec);
                int position = this.session != null ? this.session.getPositionMs() : 0;

                this.layoutPlacements(position, width, height);
            }
        } catch (Exception err) {
            this.errorReporter.getClass();
            AdErrorReporter.report(err);
        }

        // super.onMeasure runs even after a failure, since every measure pass must set the view's
        // measured size.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public final void onViewportChanged(int duration, int viewportWidth) {
        // Cached views that are slot holders get the event first, including hidden ones. This
        // container then relays out at its current size, using the first argument as the playback
        // position.
        for (Iterator iter = viewCache.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() instanceof shared.AdSlotHolder) {
                ((shared.AdSlotHolder) entry.getValue()).onViewportChanged(duration, viewportWidth);
            }
        }
        this.layoutPlacements(duration, this.getWidth(), this.getHeight());
    }

    public interface ElementClickListener {
        void onElementClick(TemplateElement element, int duration);
    }
}

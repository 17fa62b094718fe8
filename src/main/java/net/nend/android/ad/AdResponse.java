/*
 * Holds one parsed ad and its tracking URLs. It can be built from a server JSON object, from a
 * Parcel, or as a blank placeholder. The JSON constructor branches on the ad type: VAST copies its
 * values from an ErrorCodes object built from the "adm" markup, MRAID reads only the opt-out URL,
 * and other types get blank strings. After construction, callers set local file paths through
 * setFilePaths, and isPlayable combines file presence, ad type and an age limit. writeToParcel and
 * the Parcel constructor must list fields in the same order, and subclasses append their own
 * fields after these.
 */
package net.nend.android.ad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Arrays;

import dispatch.ReportLogger;
import dispatch.ReportRecorder;
import dispatch.ReportSender;

import report.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import errors.VastException;

import vast.ErrorCodes;
import vast.ErrorMessages;

public class AdResponse implements Parcelable {

    @NonNull
    public final String id;
    @NonNull
    public final String creativeId;
    public final int orientation;
    @NonNull
    public final String clickUrl;
    public final int duration;
    /**
     * Set after construction by setFilePaths and null until then for JSON-built ads; it is
     * parcelled, so a copy keeps the downloaded location.
     */
    @Nullable
    public String videoPath;
    /**
     * Assigned only for VAST ads; for MRAID ads setFilePaths leaves it untouched, so it stays null
     * unless a subclass sets it.
     */
    @Nullable
    public String htmlPath;
    @NonNull
    public final String ctaButtonText;
    @NonNull
    public final String optOutUrl;
    @NonNull
    public final String impressionUrl;
    @NonNull
    public final String clickTrackingUrl;
    @NonNull
    public final String viewTrackingUrl;
    @NonNull
    public final String errorTrackingUrl;
    @NonNull
    public final String closeUrl;
    @NonNull
    public final String endCardUrl;
    public final String skipButtonText;
    @Nullable
    public final String pauseText;
    @Nullable
    public final String replayText;
    /**
     * Wall-clock milliseconds at which the JSON was parsed; isExpired measures age from this
     * value.
     */
    public final long loadedAt;
    public static final Creator<AdResponse> CREATOR = new Creator<AdResponse>() {
        @Override
        public AdResponse createFromParcel(Parcel in) {
            return new AdResponse(in);
        }

        @Override
        public AdResponse[] newArray(int size) {
            return new AdResponse[size];
        }
    };
    /**
     * Protected and mutable so subclasses can branch on it; the parcel carries it as its toString
     * text.
     */
    protected ErrorCodes.AdType adType;
    /**
     * Parsed VAST document, set only for VAST ads and never written to the parcel, so an
     * unparcelled instance holds null here.
     */
    protected ErrorCodes vastAd;

    @NonNull
    public final String sdkErrorUrl;

    @NonNull
    private static String passThrough(@NonNull String msg) {
        return msg;
    }

    private void reportSdkError(@NonNull String msg) {
        ErrorReporter reporter = ErrorReporter.create();
        reporter.setMessage(() -> passThrough(msg));
        ReportLogger.log(reporter);
        ReportSender.send(reporter);
        ReportRecorder.record(reporter);
    }

    /**
     * Blank placeholder typed as VAST with every string empty. A loadedAt of Long.MAX_VALUE keeps
     * isExpired false: now minus Long.MAX_VALUE is hugely negative, e.g. 1,700,000,000,000 minus
     * about 9.22e18, far below the limit.
     */
    public AdResponse() {
        this.id = "";
        this.adType = ErrorCodes.AdType.VAST;
        this.vastAd = null;
        this.creativeId = "";
        this.orientation = 0;
        this.clickUrl = "";
        this.duration = 0;
        this.loadedAt = Long.MAX_VALUE;
        this.ctaButtonText = "";
        this.optOutUrl = "";
        this.impressionUrl = "";
        this.clickTrackingUrl = "";
        this.viewTrackingUrl = "";
        this.errorTrackingUrl = "";
        this.closeUrl = "";
        this.endCardUrl = "";
        this.skipButtonText = "";
        this.pauseText = "";
        this.replayText = "";
        this.sdkErrorUrl = "";
    }

    /**
     * id, adType and orientation are read with getString/getInt, so a missing key throws
     * JSONException before any type branch runs.
     */
    public AdResponse(JSONObject json) throws JSONException, VastException {
        this.id = json.getString("id");
        this.adType = ErrorCodes.parseAdType(json.getString("adType"));
        this.orientation = json.getInt("orientation");
        this.loadedAt = System.currentTimeMillis();

        // optString yields an empty string when the key is absent, which keeps this field
        // non-null.
        this.sdkErrorUrl = json.optString("sdkErrorUrl");

        switch (this.adType) {
            case MRAID:
                this.optOutUrl = json.getJSONObject("privacy").getString("optoutUrl");
                this.creativeId = "";
                this.clickUrl = "";
                this.duration = 0;
                this.ctaButtonText = "";
                //for MRAID
                this.impressionUrl = "";
                this.clickTrackingUrl = "";
                this.viewTrackingUrl = "";
                this.errorTrackingUrl = "";
                this.closeUrl = "";
                this.endCardUrl = "";
                this.skipButtonText = "";
                this.pauseText = "";
                this.replayText = "";
                break;
            case VAST:
                // For VAST, "adm" holds the markup that ErrorCodes parses. Any parse error other
                // than NONE aborts construction with a VastException that carries the impression
                // URL, so the failure can still be tracked.
                this.vastAd = new ErrorCodes(json.getString("adm"));
                if (vastAd.error.message() != ErrorMessages.NONE) {
                    throw new VastException(vastAd.error.message(), vastAd.impressionUrl);
                }
                this.clickUrl = vastAd.clickUrl;
                this.creativeId = vastAd.creativeId;
                // A duration of -1 from the parsed markup is passed through unchanged rather than
                // replaced by 0.
                if (vastAd.duration != -1) {
                    this.duration = vastAd.duration;
                } else {
                    this.duration = -1;
                }

                // adInfo is optional and without it the call-to-action text is empty; when present
                // it must contain ctaButtonText, or JSONException is thrown.
                if (json.isNull("adInfo")) {
                    this.ctaButtonText = "";
                } else {
                    this.ctaButtonText = json.getJSONObject("adInfo").getString("ctaButtonText");
                }
                this.optOutUrl = vastAd.optOutUrl;
                //for VAST
                this.impressionUrl = vastAd.impressionUrl;
                this.clickTrackingUrl = vastAd.clickTrackingUrl;
                this.viewTrackingUrl = vastAd.viewTrackingUrl;
                this.errorTrackingUrl = vastAd.errorTrackingUrl;
                this.closeUrl = vastAd.closeUrl;
                this.endCardUrl = vastAd.endCardUrl;
                this.skipButtonText = vastAd.skipButtonText;
                this.pauseText = vastAd.pauseText;
                this.replayText = vastAd.replayText;
                break;
            // Any other ad type gets blank values and leaves vastAd null.
            default:
                this.optOutUrl = "";
                this.creativeId = "";
                this.clickUrl = "";
                this.duration = 0;
                this.ctaButtonText = "";
                this.impressionUrl = "";
                this.clickTrackingUrl = "";
                this.viewTrackingUrl = "";
                this.errorTrackingUrl = "";
                this.closeUrl = "";
                this.endCardUrl = "";
                this.skipButtonText = "";
                this.pauseText = "";
                this.replayText = "";
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    public AdResponse(Parcel in) {
        this.id = in.readString();
        this.creativeId = in.readString();
        this.orientation = in.readInt();
        this.clickUrl = in.readString();
        this.duration = in.readInt();
        this.videoPath = in.readString();
        this.htmlPath = in.readString();
        this.loadedAt = in.readLong();
        this.ctaButtonText = in.readString();
        this.optOutUrl = in.readString();
        this.impressionUrl = in.readString();
        this.clickTrackingUrl = in.readString();
        this.viewTrackingUrl = in.readString();
        this.errorTrackingUrl = in.readString();
        this.closeUrl = in.readString();
        this.endCardUrl = in.readString();
        this.skipButtonText = in.readString();
        this.pauseText = in.readString();
        this.replayText = in.readString();
        // A stored type that cannot be parsed falls back to VAST instead of failing the unparcel.
        try {
            this.adType = ErrorCodes.parseAdType(in.readString());
        } catch (JSONException ignore) {
            this.adType = ErrorCodes.AdType.VAST;
        }
        this.sdkErrorUrl = in.readString();
    }

    /**
     * videoPath is always replaced; htmlPath is replaced only when isVast holds.
     */
    public void setFilePaths(@Nullable String videoPath, @Nullable String htmlPath) {
        this.videoPath = videoPath;
        if (isVast()) this.htmlPath = htmlPath;
    }

    @CallSuper
    public boolean areFilesPresent() {
        return filesExist(htmlPath);
    }

    /**
     * Null or empty paths count as present; only a non-empty path whose file is missing makes this
     * false. Example: an existing videoPath "/a.mp4" with htmlPath null returns true.
     */
    protected boolean filesExist(@Nullable String htmlPath) {
        for (String it : Arrays.asList(videoPath, htmlPath)) {
            if (!TextUtils.isEmpty(it) && !new File(it).exists()) return false;
        }
        return true;
    }

    /**
     * A response loaded at time t counts as expired once the clock reaches t + 259,200,000 ms; at
     * exactly that instant it is already expired because the test is >=.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - loadedAt >= 259_200_000L; // 3days
    }

    /**
     * isMraid and areFilesPresent are overridable, so subclasses can tighten both checks.
     */
    public boolean isPlayable() {
        return areFilesPresent() && (isVast() || isMraid()) && !isExpired();
    }

    public boolean isMraid() {
        return adType == ErrorCodes.AdType.MRAID;
    }

    public boolean isVast() {
        return adType == ErrorCodes.AdType.VAST;
    }

    @CallSuper
    @Override
    public int describeContents() {
        return 0;
    }

    @CallSuper
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(creativeId);
        dest.writeInt(orientation);
        dest.writeString(clickUrl);
        dest.writeInt(duration);
        dest.writeString(videoPath);
        dest.writeString(htmlPath);
        dest.writeLong(loadedAt);
        dest.writeString(ctaButtonText);
        dest.writeString(optOutUrl);
        dest.writeString(impressionUrl);
        dest.writeString(clickTrackingUrl);
        dest.writeString(viewTrackingUrl);
        dest.writeString(errorTrackingUrl);
        dest.writeString(closeUrl);
        dest.writeString(endCardUrl);
        dest.writeString(skipButtonText);
        dest.writeString(pauseText);
        dest.writeString(replayText);
        // Written as text and re-parsed by parseAdType when read back.
        dest.writeString(adType.toString());
        dest.writeString(sdkErrorUrl);
    }
}

/*
 * Abstract base for video ads that adds, on top of AdResponse, playable HTML for MRAID and a
 * companion end card plus cacheable asset URLs for VAST. The JSON constructor branches on adType.
 * The MRAID path validates the playable URL through the overridden isMraid, which also gates
 * setFilePaths and areFilesPresent. Local paths are filled in after download through setFilePaths,
 * setCompanionPath and setHtmlOnPlayingPath, and the parcel form appends these fields after
 * AdResponse's.
 */
package net.nend.android.video2;

import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.nend.android.ad.AdResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import errors.AdException;
import errors.VastException;

import vast.ErrorCodes;
import vast.ErrorMessages;
import vast.VastUtils;

import status.ErrorCode;

public abstract class VideoAd extends AdResponse {
    @Nullable
    public final String playableUrl;
    @NonNull
    public final String companionUrl;
    /**
     * When true, the assets list is ignored and left empty.
     */
    public final boolean disableFileCache;

    @Nullable
    public final String companionHtml;
    @Nullable
    public final String[] assets;

    @Nullable
    public String playablePath;
    @Nullable
    public String companionPath;
    @Nullable
    public String htmlOnPlayingPath;

    /**
     * Inline companion markup and HTML shown during playback. Neither is parcelled, so both are
     * null on an unparcelled copy, and the path setters clear them.
     */
    public String companionResource;
    public String htmlOnPlaying;

    /**
     * Blank placeholder; companionPath and htmlOnPlayingPath stay null until their setters run.
     */
    public VideoAd() {
        this.disableFileCache = false;
        this.playableUrl = "";
        this.companionUrl = "";
        this.companionHtml = "";
        this.playablePath = "";
        this.assets = new String[0];
    }

    public VideoAd(@NonNull JSONObject json) throws JSONException, AdException {
        super(json);
        if (json.isNull("disableFileCache")) {
            this.disableFileCache = false;
        } else {
            this.disableFileCache = json.getBoolean("disableFileCache");
        }

        // MRAID reuses "adm" as the playable URL. isMraid now also requires it to be a non-empty
        // valid URL, so an invalid value aborts with INVALID_AD_DATA.
        if (this.adType == ErrorCodes.AdType.MRAID) {
            this.playableUrl = json.getString("adm");
            if (!isMraid()) {
                throw new AdException(ErrorCode.INVALID_AD_DATA.code(), "Not found playable html...");
            }
            this.companionUrl = "";
            this.companionHtml = "";
            this.assets = new String[0];
            initPlayable();
            return;
        }

        // From here on the ad is handled as VAST and needs both a companion resource and a
        // companion URL; missing either raises VastException with the impression URL.
        if (TextUtils.isEmpty(vastAd.companionResource)
                || TextUtils.isEmpty(vastAd.companionUrl)) {
            throw new VastException(ErrorMessages.CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE, vastAd.impressionUrl);
        }
        this.playableUrl = "";
        this.companionUrl = vastAd.companionUrl;
        this.companionResource = vastAd.companionResource;
        this.companionHtml = VastUtils.toCompanionHtml(companionResource);
        this.htmlOnPlaying = json.isNull("htmlOnPlaying") ? "" : json.getString("htmlOnPlaying");
        // Example: assets ["a.mp4","b.png"] with disableFileCache false gives a two-element array;
        // a null key or a disabled cache gives an empty array.
        if (json.isNull("assets") || disableFileCache) {
            this.assets = new String[0];
        } else {
            JSONArray assets = json.getJSONArray("assets");
            this.assets = new String[assets.length()];
            for (int i = 0; i < this.assets.length; i++) {
                this.assets[i] = assets.getString(i);
            }
        }
    }

    private void initPlayable() {
    }

    /**
     * Reads in the order writeToParcel writes, after the AdResponse fields.
     */
    public VideoAd(@NonNull Parcel in) {
        super(in);
        this.companionUrl = in.readString();
        this.companionHtml = in.readString();
        this.assets = in.createStringArray();
        this.companionPath = in.readString();
        this.htmlOnPlayingPath = in.readString();
        this.playablePath = in.readString();
        this.playableUrl = in.readString();
        // Both sides choose readBoolean/writeBoolean or a 1/0 int by the same SDK check, so a
        // parcel written and read on one device stays aligned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // readBoolean from AOSP 10.0
            this.disableFileCache = in.readBoolean();
        } else {
            this.disableFileCache = in.readInt() == 1;
        }
    }

    /**
     * For MRAID the HTML path becomes playablePath; the base then stores videoPath and skips
     * htmlPath because the type is not VAST.
     */
    @Override
    public void setFilePaths(@Nullable String videoPath, @Nullable String htmlPath) {
        if (isMraid()) {
            this.playablePath = htmlPath;
        }
        super.setFilePaths(videoPath, htmlPath);
    }

    @Override
    public boolean areFilesPresent() {
        // MRAID ads check the playable file together with the video file, instead of htmlPath.
        if (isMraid()) {
            return filesExist(this.playablePath);
        }
        return super.areFilesPresent();
    }

    @Override
    public boolean isMraid() {
        return !TextUtils.isEmpty(this.playableUrl)
                && URLUtil.isValidUrl(this.playableUrl)
                && super.isMraid();
    }

    public void setCompanionPath(@Nullable String path) {
        this.companionPath = path;
        this.companionResource = null;
    }

    public void setHtmlOnPlayingPath(@Nullable String path) {
        this.htmlOnPlayingPath = path;
        this.htmlOnPlaying = null;
    }

    @CallSuper
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(companionUrl);
        dest.writeString(companionHtml);
        dest.writeStringArray(assets);
        dest.writeString(companionPath);
        dest.writeString(htmlOnPlayingPath);
        dest.writeString(playablePath);
        dest.writeString(playableUrl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // writeBoolean from AOSP 10.0
            dest.writeBoolean(disableFileCache);
        } else {
            dest.writeInt(disableFileCache ? 1 : 0);
        }
    }

    /**
     * VideoAd is abstract, so this creator returns null; InterstitialAd2 and RewardAd declare
     * their own CREATOR.
     */
    public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
        @Nullable
        @Override
        public VideoAd createFromParcel(Parcel in) {
            return null;
        }

        @Nullable
        @Override
        public VideoAd[] newArray(int size) {
            return null;
        }
    };
}

/*
 * Interstitial video ad that adds a skip offset to VideoAd. parse builds it from JSON, while
 * fromAdSource makes an empty VAST-typed shell that holds an AdSource. The Parcel pair appends
 * skipOffset after the parent fields.
 */
package net.nend.android.video2;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.nend.android.AdSource;

import org.json.JSONException;
import org.json.JSONObject;

import errors.AdException;

import status.ErrorCode;

public class InterstitialAd2 extends VideoAd {

    @Nullable
    public static InterstitialAd2 parse(@NonNull JSONObject json) throws JSONException, AdException {
        return new InterstitialAd2(json);
    }

    /**
     * Blank paths go through the setters, so the shell holds empty strings instead of nulls and
     * clears the inline companion and playing HTML.
     */
    public static InterstitialAd2 fromAdSource(AdSource adSource) {
        final InterstitialAd2 ret = new InterstitialAd2();
        ret.setFilePaths("", "");
        ret.setCompanionPath("");
        ret.setHtmlOnPlayingPath("");
        ret.adSource = adSource;
        return ret;
    }

    public final int skipOffset;

    private InterstitialAd2(@NonNull JSONObject json) throws JSONException, AdException {
        super(json);
        // Rejects data that has neither adInfo nor interstitial. An MRAID ad with only adInfo
        // passes this check but then throws JSONException when reading interstitial.
        if (json.isNull("adInfo") && json.isNull("interstitial")) {
            throw new AdException(ErrorCode.INVALID_AD_DATA.code(), "Invalid Request.");
        }
        switch (adType) {
            case MRAID:
                this.skipOffset = json.getJSONObject("interstitial").getInt("skipOffset");
                break;
            case VAST:
                this.skipOffset = vastAd.skipOffset;
                break;
            default:
                this.skipOffset = 0;
        }
    }

    private InterstitialAd2() {
        this.skipOffset = 0;
    }

    /**
     * adSource is not read from the parcel, so it is null after unparcelling.
     */
    private InterstitialAd2(@NonNull Parcel in) {
        super(in);
        this.skipOffset = in.readInt();
    }

    public AdSource adSource;

    public static final Creator<InterstitialAd2> CREATOR = new Creator<InterstitialAd2>() {
        @Override
        public InterstitialAd2 createFromParcel(Parcel in) {
            return new InterstitialAd2(in);
        }

        @Override
        public InterstitialAd2[] newArray(int size) {
            return new InterstitialAd2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(skipOffset);
    }
}

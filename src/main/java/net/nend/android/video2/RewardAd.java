/*
 * Rewarded video ad that adds a currency name and amount to VideoAd, read from the "reward"
 * object; the parcel form appends both after the parent fields.
 */
package net.nend.android.video2;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import errors.AdException;

import status.ErrorCode;

public class RewardAd extends VideoAd {

    @Nullable
    public static RewardAd parse(@NonNull JSONObject json) throws JSONException, AdException {
        return new RewardAd(json);
    }

    @NonNull
    public final String currencyName;
    public final int currencyAmount;

    private RewardAd(@NonNull JSONObject json) throws JSONException, AdException {
        super(json);
        // A missing or mistyped reward, currName or currAmount becomes an AdException with
        // INVALID_AD_DATA. Errors from super(json) happen outside this try and propagate
        // unchanged.
        try {
            JSONObject reward = json.getJSONObject("reward");
            this.currencyName = reward.getString("currName");
            this.currencyAmount = reward.getInt("currAmount");
        } catch (JSONException e) {
            throw new AdException(ErrorCode.INVALID_AD_DATA.code(), "Invalid Request.");
        }
    }

    /**
     * Reads the two reward fields after VideoAd's fields, matching the order in writeToParcel.
     */
    private RewardAd(@NonNull Parcel in) {
        super(in);
        this.currencyName = in.readString();
        this.currencyAmount = in.readInt();
    }

    public static final Creator<RewardAd> CREATOR = new Creator<RewardAd>() {
        @Override
        public RewardAd createFromParcel(Parcel in) {
            return new RewardAd(in);
        }

        @Override
        public RewardAd[] newArray(int size) {
            return new RewardAd[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(currencyName);
        dest.writeInt(currencyAmount);
    }
}

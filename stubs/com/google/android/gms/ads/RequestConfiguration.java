/*
 * Stand-in for Google Mobile Ads' RequestConfiguration: the child-directed tag and the maximum ad
 * content rating.
 */
package com.google.android.gms.ads;

/**
 * Both setters store any value, null included, where Google Mobile Ads accepts only its listed
 * values; only the G rating constant is defined here.
 */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private final int tagForChildDirectedTreatment;
    private final String maxAdContentRating;

    private RequestConfiguration(int tag, String rating) {
        tagForChildDirectedTreatment = tag;
        maxAdContentRating = rating;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setMaxAdContentRating(maxAdContentRating);
    }

    public static class Builder {
        private int tag = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private String rating = MAX_AD_CONTENT_RATING_UNSPECIFIED;

        public Builder setTagForChildDirectedTreatment(int value) {
            tag = value;
            return this;
        }

        public Builder setMaxAdContentRating(String value) {
            rating = value;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag, rating);
        }
    }
}

/*
 * Stand-in for AdColony's banner sizes (dp).
 */
package com.adcolony.sdk;

/**
 * Holds only BANNER and MEDIUM_RECTANGLE, while AdColony's own class also offers LEADERBOARD and
 * SKYSCRAPER.
 */
public class AdColonyAdSize {
    public static final AdColonyAdSize BANNER = new AdColonyAdSize(320, 50);
    public static final AdColonyAdSize MEDIUM_RECTANGLE = new AdColonyAdSize(300, 250);

    final int width;
    final int height;

    public AdColonyAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Wraps an activity binding so it can act as a touch target.
 */
package ads.controller;

public final class HostAdapter implements AdTouchListener.AdTouchTarget {
    public final ActivityBinding host;

    public HostAdapter(ActivityBinding host) {
        this.host = host;
    }
}

/*
 * Stand-in for AdColony's banner view: a view of the requested size in dp that reports a tap as a
 * click.
 */
package com.adcolony.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private final String zoneId;
    private AdColonyAdViewListener listener;

    AdColonyAdView(Context context, String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        super(context);
        this.zoneId = zoneId;
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onClicked(this);
        });
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        listener = null;
        setOnClickListener(null);
        return true;
    }
}

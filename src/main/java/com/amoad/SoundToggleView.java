/*
 * Shows a tappable sound on/off icon whose two images are fetched through the base class. Each tap
 * flips soundOn, swaps the icon and tells the listener. The notifying flag stops a listener that
 * calls setSoundEnabled back from being notified again, though the state and icon still change.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

final class SoundToggleView extends RemoteImageView {
    private boolean notifying;

    interface SoundChangeListener {
        void onSoundChanged(boolean soundOn);
    }

    SoundChangeListener listener;
    boolean soundOn;

    public SoundToggleView(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSoundEnabled(!soundOn);
            }
        });
    }

    private void updateIcon(boolean soundOn) {
        String url = soundOn ? "https://images.adnetwork.example/creatives/shared/movie/sound_on.png" : "https://images.adnetwork.example/creatives/shared/movie/sound_off.png";
        setImageBitmap(getBitmap(url));
    }

    @Override
    protected final void loadIcons() {
        String[] urls = {"https://images.adnetwork.example/creatives/shared/movie/sound_on.png", "https://images.adnetwork.example/creatives/shared/movie/sound_off.png"};

        // Once both icons have loaded, redraws for the current state, since an earlier updateIcon
        // may have run before loading finished.
        loadImages(urls, new ImagesLoadedCallback() {
            @Override
            public void onImagesLoaded(Bitmap[] bitmaps) {
                updateIcon(soundOn);
            }
        });
    }

    public final void setSoundEnabled(boolean enabled) {
        // Setting the current value again does nothing, so neither the icon nor the listener is
        // touched.
        if (soundOn != enabled) {
            soundOn = enabled;
            updateIcon(enabled);
            if (!notifying) {
                notifying = true;
                if (listener != null) {
                    listener.onSoundChanged(soundOn);
                }
                notifying = false;
            }
        }
    }
}

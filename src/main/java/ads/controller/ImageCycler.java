/*
 * Shows a sequence's images one at a time in a frame layout, creating each image view on first use
 * and keeping it for later rounds. Each showNextImage call swaps in the current image and advances
 * the index. It then reposts the task on the host's main-thread handler after the sequence
 * interval. A looping sequence wraps to the start, and a non-looping one stops after its last
 * image.
 */
package ads.controller;

import android.widget.FrameLayout;
import android.widget.ImageView;

import media.AdImage;
import template.ImageSequence;
import widget.ViewUtils;

public final class ImageCycler extends TimedTask {
    public final AdContainer host;
    public final ImageSequence sequence;
    public final FrameLayout container;
    public final ImageView[] images;
    /**
     * Index of the image to show next; it reaches the image count only when a non-looping sequence
     * has finished.
     */
    public int index;

    public ImageCycler(AdContainer host, ImageSequence sequence, FrameLayout container) {
        this.host = host;
        this.sequence = sequence;
        this.container = container;
        this.images = new ImageView[sequence.images.size()];
        this.index = 0;
    }

    @Override
    public final void showNextImage() {
        ImageView imageView = this.images[this.index];

        if (imageView == null && this.sequence.images.size() > this.index) {
            AdImage image = (AdImage) this.sequence.images.get(this.index);

            imageView = this.images[this.index] = this.host.resources.imageLoader.createImageView(this.host.context, image);
        }

        for (int i = 0; i < this.container.getChildCount(); ++i) {
            ViewUtils.removeFromParent(this.container.getChildAt(i));
        }

        this.container.addView(
                imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ++index;
        // Start over when the sequence loops
        if (this.index >= this.sequence.images.size() && this.sequence.loop) {
            this.index = 0;
        }

        if (this.index < this.sequence.images.size()) {
            this.host.handler.postDelayed(this, this.sequence.intervalMillis);
        }
    }
}

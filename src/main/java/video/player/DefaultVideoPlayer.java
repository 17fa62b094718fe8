/*
 * Concrete player that turns a MovieDataSource.SourceFactory into the media source factory
 * BaseVideoPlayer expects, passing all other arguments through unchanged.
 */
package video.player;

import android.content.Context;
import android.view.TextureView;

import ads.config.PlayerConfig;
import ads.controller.ErrorReporter;
import ads.view.PlaybackEventSink;

public final class DefaultVideoPlayer extends BaseVideoPlayer {
    /**
     * One static instance, built once with 1000000, is shared by every DefaultVideoPlayer through
     * c(allocator).
     */
    public static final w4.v_2 allocator = new w4.v_2(1000000);

    public DefaultVideoPlayer(Context context,
                              MovieDataSource.SourceFactory sourceFactory,
                              TextureView videoView,
                              PlaybackEventSink eventSink,
                              Listener listener,
                              String movieUrl,
                              PlayerConfig config,
                              ErrorReporter logger) {
        super(context,
                new i4.p_2(sourceFactory).c(allocator),
                videoView,
                eventSink,
                listener,
                movieUrl,
                config,
                logger);
    }
}

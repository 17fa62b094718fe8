/*
 * Handles the prepared metadata for an ad, but only while its AdState waits for metadata; in any
 * other phase the result is dropped. It moves the phase to requesting a surface for the first
 * frame, creates the video decoder on the surface source's handler thread and starts the frame
 * loader. It then sets up audio when an audio format exists and starts playback from the prepared
 * start time plus the state's start offset.
 */
package video.player;

import android.media.MediaFormat;
import android.os.Handler;

import async.ResultCallback;
import decoder.audio.AudioDecoder;
import decoder.audio.AudioSource;
import decoder.video.VideoDecoder;
import movie.MoviePreparedResult;

public final class MetadataPreparedListener implements ResultCallback {
    public final AdState adState;
    public final MediaFormat videoFormat;
    public final MediaFormat audioFormat;

    public MetadataPreparedListener(AdState adState,
                             MediaFormat videoFormat,
                             MediaFormat audioFormat) {
        this.adState = adState;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public final void onMetadataPrepared(Object metadata) {
        // The cast runs before the phase check, so a result of another type throws
        // ClassCastException even when it would be dropped.
        MoviePreparedResult moviePreparedResult = (MoviePreparedResult) metadata;
        if (adState.phase != AdState.Phase.WAITING_METADATA) {
            String.format("onMetaDataPrepared unexpected state: %s",
                    adState.phase.toString());
            adState.errorReporter.getClass();
        } else {
            adState.phase = AdState.Phase.REQUESTING_SURFACE_FOR_FIRST_FRAME;

            moviePreparedResult.videoDecoder = new VideoDecoder(
                    videoFormat,
                    new Handler(adState.surfaceSource.handlerThread.getLooper()),
                    adState.surfaceSource);

            adState.frameLoader.start();

            // Follows the audio format alone, even when the audio source is past its first state
            // and no audio decoder is created.
            adState.frameCounter.hasAudio = audioFormat != null;
            if (audioFormat != null) {
                AudioSource audioSource = adState.audioSource;
                // Audio is only set up once, from its initial state
                if (audioSource.state == 1) {
                    audioSource.state = moviePreparedResult.audioPrimary
                            ? 3
                            : 7;
                    moviePreparedResult.audioDecoder = new AudioDecoder(
                            audioFormat,
                            audioSource.handlerThread.getLooper(),
                            audioSource);
                }
            }

            // Example: a startTime of 1000 and a startOffset of 250 start playback at 1250.
            adState.startFrom(moviePreparedResult.startTime + adState.startOffset);
        }
    }
}

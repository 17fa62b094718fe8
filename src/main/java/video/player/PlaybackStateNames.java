/*
 * Maps BaseVideoPlayer's STATE_ constants to their names for log text. Each of the ten values
 * returns its name, and any other value throws NullPointerException instead of returning.
 */
package video.player;

public abstract class PlaybackStateNames {
    public static String getStateName(int state) {
        // The cases use the constants themselves, so renumbering a state keeps its name.
        switch (state) {
            case BaseVideoPlayer.STATE_INIT:
                return "INIT";
            case BaseVideoPlayer.STATE_FIRST_FRAME_RENDERING:
                return "FIRST_FRAME_RENDERING";
            case BaseVideoPlayer.STATE_PAUSE:
                return "PAUSE";
            case BaseVideoPlayer.STATE_PREPARING_PLAYING:
                return "PREPARING_PLAYING";
            case BaseVideoPlayer.STATE_PLAYING:
                return "PLAYING";
            case BaseVideoPlayer.STATE_STALL:
                return "STALL";
            case BaseVideoPlayer.STATE_STALL_PAUSE:
                return "STALL_PAUSE";
            case BaseVideoPlayer.STATE_COMPLETE:
                return "COMPLETE";
            case BaseVideoPlayer.STATE_SEEKING:
                return "SEEKING";
            case BaseVideoPlayer.STATE_ERROR:
                return "ERROR";
        }
        throw new NullPointerException();
    }
}

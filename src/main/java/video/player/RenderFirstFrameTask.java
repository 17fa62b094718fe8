/*
 * Runnable that, when run, tells the given AdState's listener that the movie player is prepared.
 */
package video.player;

public final class RenderFirstFrameTask implements Runnable {
    public final AdState adState;

    public RenderFirstFrameTask(AdState adState) {
        this.adState = adState;
    }

    @Override
    public void run() {
        adState.listener.onMoviePlayerPrepared();
    }
}

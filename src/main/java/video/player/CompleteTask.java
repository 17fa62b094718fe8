/*
 * Runnable that, when run, tells the listener held by the given AdState that the movie player
 * completed.
 */
package video.player;

public final class CompleteTask implements Runnable {
    public final AdState adState;

    public CompleteTask(AdState adState) {
        this.adState = adState;
    }

    @Override
    public void run() {
        adState.listener.onMoviePlayerComplete();
    }
}

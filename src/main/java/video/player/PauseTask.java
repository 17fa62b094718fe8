/*
 * Runnable that, when run, reports the given AdState to its listener as paused by the player.
 */
package video.player;

public final class PauseTask implements Runnable {
    public final AdState adState;

    public PauseTask(AdState adState) {
        this.adState = adState;
    }

    @Override
    public void run() {
        adState.listener.onPausedByPlayer(adState);
    }
}

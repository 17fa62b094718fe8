/*
 * Runnable that, when run, reports the given AdState to its listener as stalled.
 */
package video.player;

public final class StallTask implements Runnable {
    public final AdState adState;

    public StallTask(AdState adState) {
        this.adState = adState;
    }

    @Override
    public void run() {
        adState.listener.onStalled(adState);
    }
}

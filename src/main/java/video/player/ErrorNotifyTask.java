/*
 * Runnable that passes the ErrorNotifier's error to its AdState's listener, reading both when run
 * rather than when built.
 */
package video.player;

public final class ErrorNotifyTask implements Runnable {
    public final ErrorNotifier errorNotifier;

    public ErrorNotifyTask(ErrorNotifier errorNotifier) {
        this.errorNotifier = errorNotifier;
    }

    @Override
    public void run() {
        errorNotifier.adState.listener.onError(errorNotifier.error);
    }
}

/*
 * Runnable that, when run, passes the stored view to the listener's completion hook, doing nothing
 * if the listener is null.
 */
package com.amoad;

final class CompleteCallback implements Runnable {
    final MovieAdView.MovieAdListener listener;
    final MovieAdView view;

    CompleteCallback(MovieAdView view, MovieAdView.MovieAdListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onComplete(view);
        }
    }
}

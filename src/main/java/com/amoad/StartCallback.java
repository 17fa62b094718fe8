/*
 * Runnable that, when run, passes the stored view to the listener's start hook, doing nothing if
 * the listener is null.
 */
package com.amoad;

final class StartCallback implements Runnable {
    final MovieAdView.MovieAdListener listener;
    final MovieAdView view;

    StartCallback(MovieAdView view, MovieAdView.MovieAdListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onStart(view);
        }
    }
}

/*
 * Pairs an AdContainer with its AdListener2 callback as one AdTouchListener.Listener, holding both
 * as final fields set once in the constructor.
 */
package ads.controller;

/** リスナと呼び出し元のViewを束ねるためのクラス */
public final class BoundCallback implements AdTouchListener.Listener {
    public final AdContainer parent;
    public final AdContainer.AdListener2 callback;

    public BoundCallback(AdContainer parent, AdContainer.AdListener2 callback) {
        this.parent = parent;
        this.callback = callback;
    }
}

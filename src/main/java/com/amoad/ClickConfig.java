/*
 * Holds a tap mode that starts as a single tap; nothing shown changes it.
 */
package com.amoad;

public class ClickConfig {
    private TapType tapType = TapType.SingleTap;

    public enum TapType {
        SingleTap,
        DoubleTap
    }

    public TapType getTapType() {
        return tapType;
    }
}

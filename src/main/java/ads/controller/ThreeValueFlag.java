/*
 * Three-state flag whose codes 0, 1 and 2 stand for unspecified, false and true.
 */
package ads.controller;

/** 三値をとるフラグの値を表す */
public enum ThreeValueFlag {
    /** 無指定 */
    UNSPECIFIED(0),
    /** 無効 */
    FALSE(1),
    /** 有効 */
    TRUE(2);

    public final int code;

    private ThreeValueFlag(int code) {
        this.code = code;
    }
}

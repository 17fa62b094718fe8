package jp.tjkapp.adfurikun.moviereward.cocos2dx;

import android.app.Activity;

/**
 * Class for accessing Adfurikun Reward api: it follows the main cocos2d-x activity's lifecycle.
 */
public class AdfurikunRewardActivityBridge {
    private static int LIFECYCLE_RESUME = 1;
    private static int LIFECYCLE_PAUSE = 2;
    private static int LIFECYCLE_DESTROY = 3;
    private static Activity mActivity = null;
    private static int mActivityLifecycleState;

    /**
     * Constructor taking the main cocos2dx activity in parameter.
     */
    public AdfurikunRewardActivityBridge(Activity activity) {
        mActivity = activity;
    }

    public void onResume() {
        mActivityLifecycleState = LIFECYCLE_RESUME;
    }

    public void onPause() {
        mActivityLifecycleState = LIFECYCLE_PAUSE;
    }

    public void onDestroy() {
        mActivityLifecycleState = LIFECYCLE_DESTROY;
    }
}

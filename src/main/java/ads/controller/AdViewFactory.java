/*
 * Static helpers that build ad UI pieces and keep no state. One maps a requested orientation kind,
 * together with the display's current rotation, to an ActivityInfo screen-orientation constant.
 * The other turns a CreativeSpec into an image view made by the AdTheme or a styled TextView. It
 * returns null when the spec lacks the needed content or has an unhandled type.
 */
package ads.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ads.core.ValueMapper;
import ads.creative.CreativeSpec;
import ads.creative.TextSpec;
import ads.data.AdTheme;
import ads.view.ViewUtils;

/** AdView に関する UI 作成処理 */
public abstract class AdViewFactory {

    /**
     * 現在の画面の回転を考慮して、スクリーンの方向を計算する。
     *
     * @param screenOrientation 要求される方向の種別 (1: 現在の回転に合わせる, 2: 横, 3: 縦)
     * @return ActivityInfo で使うスクリーンの方向
     */
    public static int toScreenOrientation(Activity activity, int screenOrientation) {
        final WindowManager windowManager =
                (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read before the kind is validated, so the window service is queried even
        // for input that is then rejected.
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        // A kind of 0 is rejected with NullPointerException before any mapping takes place.
        if (screenOrientation == 0) {
            throw new NullPointerException();
        }
        // Subtracting one maps kinds 1, 2 and 3 to cases 0, 1 and 2; any other value, including
        // negatives, falls through to UNSPECIFIED.
        switch (screenOrientation - 1) {
            case 0:
                // Kind 1 locks to the current rotation: for example ROTATION_180 yields
                // REVERSE_PORTRAIT, while ROTATION_0 or any unlisted value yields PORTRAIT.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            case 1:
                // Landscape keeps its reverse variant only when the device already sits at
                // ROTATION_270; at 0, 90 or 180 it returns plain LANDSCAPE.
                if (rotation != Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 2:
                // Portrait likewise becomes REVERSE_PORTRAIT only at ROTATION_180, and plain
                // PORTRAIT at every other rotation.
                if (rotation != Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    public static View createCreativeView(Activity parent, AdTheme theme, CreativeSpec cs) {
        // The ordinal chooses the branch: 1 builds an image view, 0 a text view, and any other
        // value returns null.
        final int creativeType = ValueMapper.toOrdinal(cs.type);
        switch (creativeType) {
            case 1:
                // 画像のクリエイティブ
                if (cs.image == null) {
                    // A missing image or text spec returns null rather than throwing, so callers
                    // must handle a null view.
                    return null;
                }
                return theme.createImageView(parent, cs.image);
            case 0:
                // テキストのクリエイティブ
                if (cs.textSpec == null) {
                    return null;
                }
                TextSpec ts = cs.textSpec;
                TextView creativeView = new TextView(parent);
                creativeView.setText(ts.text);
                creativeView.setTextColor(ViewUtils.toColor(ts.textColor));
                int bgColor = ViewUtils.toColor(ts.backgroundColor);
                GradientDrawable gradientBackground = new GradientDrawable();
                gradientBackground.setColor(bgColor);
                gradientBackground.setCornerRadius(5.0F);
                // The border is 1 pixel wide in the text colour, around a fill of the background
                // colour with 5-pixel rounded corners.
                gradientBackground.setStroke(1, ViewUtils.toColor(ts.textColor));
                ViewUtils.setBackground(creativeView, gradientBackground);
                creativeView.setGravity(Gravity.CENTER);
                return creativeView;
            default:
                return null;
        }
    }
}

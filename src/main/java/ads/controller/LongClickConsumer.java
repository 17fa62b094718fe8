/*
 * Consumes every long click, so no other long-click handling runs.
 */
package ads.controller;

import android.view.View;

public final class LongClickConsumer implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}

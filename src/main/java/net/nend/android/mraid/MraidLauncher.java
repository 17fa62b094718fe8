/*
 * Builds the Intent that opens MraidActivity. Subclasses set the index file, base URL, optional
 * action receiver and execution type, and createIntent packs these into a Bundle along with a
 * main-thread logging receiver. The execution type stays TRIAL unless a subclass changes it.
 */
package net.nend.android.mraid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.File;
import java.util.ArrayList;

import media.LogEvent;

import net.nend.android.video2.VideoAd;
import net.nend.android.internal.ui.activities.mraid.MraidActivity;

public abstract class MraidLauncher {
  /**
   * An event's list position is the result code that loggingReceiver maps back to it, so LOGGING
   * is code 0.
   */
  static final ArrayList loggableEvents = new ArrayList(){{
    add(LogEvent.LOGGING);
  }};
  public static final ArrayList allowedTypes = new ArrayList() {{
    add(ExecutionType.NORMAL);
    add(ExecutionType.TRIAL);
  }};
  File indexFile;
  String baseUrl;
  ResultReceiver actionReceiver;
  ExecutionType executionType = ExecutionType.TRIAL;

  private ResultReceiver loggingReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      LogEvent event = (LogEvent) loggableEvents.get(resultCode);
      switch (event) {
        case LOGGING:
          break;
        default:
          break;
      }
      super.onReceiveResult(resultCode, resultData);
    }
  };

  public enum ExecutionType {
    NORMAL, TRIAL
  }

  Intent createIntent(Context context, VideoAd videoAd, int spotId) {
    Intent intent = new Intent(context, MraidActivity.class);
    Bundle bundle;
    bundle = MraidActivity.createBundle(indexFile.getParent(),
            indexFile.getAbsolutePath(),
            baseUrl, loggingReceiver);
    // The caller's receiver, ad and spot id go in only when both the receiver and the ad are
    // non-null. Otherwise the activity gets a placeholder receiver that just runs the default
    // handler, and no ad or spot id.
    if (actionReceiver != null && videoAd != null) {
      bundle.putParcelable("mraid_action_receiver", actionReceiver);
      bundle.putParcelable("nend2Ad", videoAd);
      bundle.putInt("spotId", spotId);
    } else {
      bundle.putParcelable("mraid_action_receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
          super.onReceiveResult(resultCode, resultData);
        }
      });
    }
    // Sent as an ordinal, so NORMAL is 0 and TRIAL is 1, and reordering the enum changes what the
    // activity reads.
    bundle.putInt("execution_type", executionType.ordinal());
    intent.putExtras(bundle);

    return intent;
  }
}

/*
 * Starts the MRAID activity from a local index file. The constructor fills the inherited launcher
 * fields in NORMAL mode, and createLaunchIntent passes them to the shared intent builder.
 */
package net.nend.android.mraid;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.io.File;

import net.nend.android.video2.VideoAd;
import web.UrlEncoder;

public class LocalMraidLauncher extends MraidLauncher {

  public LocalMraidLauncher(File indexFile, String baseUrl, ResultReceiver actionReceiver) {
    this.indexFile = indexFile;
    this.actionReceiver = actionReceiver;
    this.baseUrl = UrlEncoder.encode(baseUrl);
    executionType = ExecutionType.NORMAL;
  }

  /**
   * The name depends only on the id, so 42 gives "42_mraid_index.html".
   */
  public static String buildIndexFileName(long uidLong) {
    return uidLong + "_mraid_index.html";
  }

  public Intent createLaunchIntent(Context context, VideoAd videoAd, int spotId) {
    return createIntent(context, videoAd, spotId);
  }


}

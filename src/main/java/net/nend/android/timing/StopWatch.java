/*
 * Adds up running time over repeated start/stop cycles using the elapsed-realtime clock, and
 * carries its state through a Parcel.
 */
package net.nend.android.timing;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class StopWatch implements Parcelable {
  public static final Creator<StopWatch> CREATOR = new Creator<StopWatch>() {
    @Override
    public StopWatch createFromParcel(Parcel parcel) {
      return new StopWatch(parcel);
    }

    @Override
    public StopWatch[] newArray(int size) {
      return new StopWatch[size];
    }
  };
  /**
   * Zero means stopped, which is what isRunning checks.
   */
  private long startedAt = 0L;
  private long elapsedTime = 0L;

  public StopWatch() {

  }

  private StopWatch(Parcel parcel) {
    startedAt = parcel.readLong();
    elapsedTime = parcel.readLong();
  }

  public long getElapsedTime() {
    return elapsedTime;
  }

  public boolean isRunning() {
    return startedAt != 0L;
  }

  public void stop() {
    if (isRunning()) {
      // Adds only the current run to any earlier total, e.g. a start at 1000 and a stop at 1500
      // add 500.
      elapsedTime += SystemClock.elapsedRealtime() - startedAt;
    }
    startedAt = 0L;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void start() {
    startedAt = SystemClock.elapsedRealtime();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The write order must match the read order in the Parcel constructor.
    parcel.writeLong(startedAt);
    parcel.writeLong(elapsedTime);
  }
}

/*
 * A mutable pairing of an Android Handler with an arbitrary listener object.
 */
package app.playback;

import android.os.Handler;

public final class MessageHolder {

  public Handler handler;

  public Object listener;

}

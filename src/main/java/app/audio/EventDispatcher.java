/*
 * Turns decoder and format callbacks into TaskRunnable2 jobs (actions 1 and 4) posted on the given
 * Handler, so they run on that handler's thread; a null handler drops every event.
 */
package app.audio;

import android.os.Handler;

import r.t0;

public final class EventDispatcher {

	public EventDispatcher(Handler handler, y.v_2 eventListener) {
		this.handler = handler;
		this.player = eventListener;
	}

	public void onDecoderEvent(final y.e_2 decoderCounters) {
		synchronized (decoderCounters) {}
		Handler handler2 = this.handler;
		if (handler2 != null) {
			handler2.post(new TaskRunnable2((Object) this, (Object) decoderCounters, 1));
		}
	}

	public final Handler handler;
	public final y.v_2 player;

	public void onFormatEvent(final t0 format) {
		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new TaskRunnable2((Object) this, (Object) format, 4));
		}
	}
}

/*
 * Reads metadata samples from the renderer's source, decodes them with a decoder from
 * DecoderFactory.DEFAULT, flattens wrapped entries, and hands each result to the player once
 * playback reaches its time. render pulls one sample at a time into a single shared buffer, keeps
 * at most one decoded Metadata pending, and loops only while it keeps dispatching. Times are kept
 * relative to streamOffsetUs, which onStreamChanged sets and which must be set before any sample
 * is decoded. Delivery runs directly or through a Handler on the output looper, and ends in
 * dispatchMetadata, which hands the result to the MetadataOutput.
 */
package app.metadata;

import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.MediaSource;

import androidx.media3.extractor.metadata.MetadataDecoder;

import androidx.media3.extractor.metadata.MetadataInputBuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.metadata.MetadataOutput;

import androidx.media3.common.util.Assertions;

import androidx.media3.exoplayer.BaseRenderer;

/** A renderer for metadata. */
public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

  /**
   * The only message code handleMessage accepts; any other code makes it throw.
   */
  private static final int MSG_INVOKE_RENDERER = 1;
  /**
   * Marks streamOffsetUs as not yet set; toRelativeTime rejects this value for either the time or
   * the offset.
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  public final MetadataOutput output;
  public final Handler handler;
  public final MetadataDecoderFactory decoderFactory;
  /**
   * The single reusable input buffer shared by render and decodeMetadata; each use clears it
   * first.
   */
  public final MetadataInputBuffer buffer;

  /**
   * Set when the source flags input end; cleared again by onPositionReset.
   */
  public boolean inputEnded;
  /**
   * Becomes true only once input has ended and no metadata is still pending.
   */
  public boolean outputEnded;
  /**
   * The offset that toRelativeTime subtracts; TIME_UNSET until onStreamChanged runs, and again
   * after onReset.
   */
  public long streamOffsetUs;
  /**
   * Copied from each new format's subsampleOffsetUs and stamped on every buffer before decoding;
   * it is separate from the stream offset.
   */
  public long subsampleOffsetUs;
  /**
   * Holds at most one decoded result, waiting for playback to reach its relative presentation
   * time.
   */
  public Metadata pendingMetadata;
  public MetadataDecoder decoder;

  /**
   * @param output The output.
   * @param outputLooper The looper on which metadata is dispatched to the output. Null may also be
   *     used, in which case dispatch occurs on whichever thread is calling the renderer.
   */
  public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
    super(5);
    this.output = output;
    // With no looper there is no Handler, so render calls dispatchMetadata on its own thread.
    handler = outputLooper == null ? null : new Handler(outputLooper, this);
    this.decoderFactory = MetadataDecoderFactory.DEFAULT;
    buffer = new MetadataInputBuffer();
    streamOffsetUs = TIME_UNSET;
  }

  @Override
  public final int supportsFormat(Format format) {
    // A supported format reports a first capability of 4 when cryptoType is 0 and 2 otherwise; an
    // unsupported format reports all zeros.
    if (decoderFactory.supportsFormat(format)) {
      return RendererCapabilities.create(format.cryptoType == 0 ? 4 : 2, 0, 0, 0);
    } else {
      return RendererCapabilities.create(0, 0, 0, 0);
    }
  }

  @Override
  public final String getName() {
    return "MetadataRenderer";
  }

  @Override
  public final boolean isEnded() {
    return outputEnded;
  }

  @Override
  public final boolean isReady() {
    return true;
  }

  @Override
  public final void onDisabled() {
    // Drops the decoder and pending result and unsets the offset, so onStreamChanged must run
    // again before anything can be decoded.
    pendingMetadata = null;
    decoder = null;
    streamOffsetUs = TIME_UNSET;
  }

  @Override
  public final void onPositionReset(long positionUs, boolean joining) {
    // Discards pending metadata so that nothing from before the jump is dispatched, and reopens
    // both input and output.
    pendingMetadata = null;
    inputEnded = false;
    outputEnded = false;
  }

  @Override
  public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
    // Only the first format picks the decoder, and every stream change creates a new one.
    Format format = formats[0];
    decoder = decoderFactory.createDecoder(format);
    // Rebases pending metadata from the old offset to the new one so that its absolute time is
    // kept. For example, an old offset of 1000 and pending 500 (absolute 1500) with a new offset
    // of 1200 give 1000 + 500 - 1200 = 300, which is still absolute 1500.
    if (pendingMetadata != null) {
      long presentationTimeUs = streamOffsetUs + pendingMetadata.presentationTimeUs - offsetUs;
      if (presentationTimeUs != pendingMetadata.presentationTimeUs) {
        pendingMetadata = pendingMetadata.copyWithPresentationTimeUs(presentationTimeUs);
      }
    }
    streamOffsetUs = offsetUs;
  }

  @Override
  public final void render(long positionUs, long elapsedRealtimeUs) {
    // Keep going as long as metadata was dispatched in the previous pass.
    boolean dispatched = true;
    // Each pass reads at most one sample, and the loop stops on the first pass that dispatches
    // nothing, so one render call never waits on metadata that is not yet due.
    while (dispatched) {
      // A new sample is read only when nothing is pending, so a result that is not yet due blocks
      // further reads.
      if (!inputEnded && pendingMetadata == null) {
        buffer.clear();
        FormatHolder formatHolder = getFormatHolder();
        formatHolder.clear();
        int result = readSource(formatHolder, buffer, /* readFlags= */ 0);
        // Only the -4 branch uses the buffer and only the -5 branch uses the format holder; any
        // other result reads nothing.
        if (result == -4) {
          // Flag 4 on the buffer ends input without decoding the buffer.
          if (buffer.isEndOfStream()) {
            inputEnded = true;
          } else if (buffer.timeUs >= getLastResetPositionUs()) {
            buffer.subsampleOffsetUs = subsampleOffsetUs;
            buffer.flip();
            MetadataDecoder metadataDecoder = decoder;
            Metadata metadata = metadataDecoder.decode(buffer);
            // A null decode result, or one whose entries all unwrap to nothing, leaves nothing
            // pending.
            if (metadata != null) {
              ArrayList<Metadata.Entry> entries =
                  new ArrayList<Metadata.Entry>(metadata.length());
              decodeMetadata(metadata, entries);
              if (!entries.isEmpty()) {
                // The time is stored relative to streamOffsetUs. For example, a sample time of
                // 5000000 with an offset of 1000000 becomes 4000000.
                pendingMetadata =
                    new Metadata(toRelativeTime(buffer.timeUs), entries.toArray(new Metadata.Entry[0]));
              }
            }
          }
        } else if (result == -5) {
          Format format = formatHolder.format;
          // Throws NullPointerException when the holder carries no format.
          subsampleOffsetUs = format.subsampleOffsetUs;
        }
      }

      // Both sides use the same relative base; metadata is due once its time is at or before the
      // current position.
      if (pendingMetadata != null && pendingMetadata.presentationTimeUs <= toRelativeTime(positionUs)) {
        Metadata metadata = pendingMetadata;
        // With a handler the result is posted to the output looper and delivered later; without
        // one it is dispatched at once.
        if (handler != null) {
          handler.obtainMessage(MSG_INVOKE_RENDERER, metadata).sendToTarget();
        } else {
          dispatchMetadata(metadata);
        }
        pendingMetadata = null;
        dispatched = true;
      } else {
        dispatched = false;
      }

      // Output ends only after input has ended and the last pending result has gone out.
      if (inputEnded && pendingMetadata == null) {
        outputEnded = true;
      }
    }
  }

  /**
   * Flattens entries recursively. An entry whose wrapped format the factory supports is replaced
   * by the entries decoded from its wrapped bytes, and any other entry is kept as is. If the inner
   * decode returns null, the entry is dropped entirely.
   */
  public final void decodeMetadata(Metadata metadata, ArrayList<Metadata.Entry> decodedEntries) {
    for (int i = 0; i < metadata.length(); i++) {
      Metadata.Entry entry = metadata.get(i);
      Format wrappedMetadataFormat = entry.getWrappedMetadataFormat();
      if (wrappedMetadataFormat != null && decoderFactory.supportsFormat(wrappedMetadataFormat)) {
        MetadataDecoder decoder = decoderFactory.createDecoder(wrappedMetadataFormat);
        byte[] wrappedMetadataBytes = entry.getWrappedMetadataBytes();
        // Throws NullPointerException if a supported wrapped format comes without bytes.
        // Reuses the renderer's buffer and overwrites it; render calls this only after its own
        // decode has returned.
        buffer.clear();
        buffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
        buffer.data.put(wrappedMetadataBytes);
        buffer.flip();
        Metadata inPlaceMetadata = decoder.decode(buffer);
        if (inPlaceMetadata != null) {
          decodeMetadata(inPlaceMetadata, decodedEntries);
        }
      } else {
        decodedEntries.add(entry);
      }
    }
  }

  /**
   * Both the time and streamOffsetUs must be set, or checkArgument fails.
   */
  public final long toRelativeTime(long timeUs) {
    Assertions.checkArgument(timeUs != TIME_UNSET);
    Assertions.checkArgument(streamOffsetUs != TIME_UNSET);
    return timeUs - streamOffsetUs;
  }

  /**
   * Hands the metadata to the output, which updates the player's media metadata and informs its
   * listeners.
   */
  public final void dispatchMetadata(Metadata metadata) {
    output.onMetadata(metadata);
  }

  @Override
  public final boolean handleMessage(Message msg) {
    if (msg.what == MSG_INVOKE_RENDERER) {
      dispatchMetadata((Metadata) msg.obj);
      // Returning true tells Handler the message was consumed.
      return true;
    } else {
      throw new IllegalStateException();
    }
  }
}

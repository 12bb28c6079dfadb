/*
 * Reorders or drops channels of 16-bit PCM audio. onConfigure checks the pending channel map against
 * the input format and reports the output format, and onFlush makes that map active. queueInput then
 * copies each frame's chosen samples into a new output buffer in map order. onReset clears both
 * maps, so onConfigure and onFlush must run again before queueInput.
 */
package app.audio;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ChannelMapper extends BaseAudioProcessor {
    public int[] pendingChannelMap;
    public int[] channelMap;

    @Override
    public final void queueInput(ByteBuffer byteBuffer) {
        int[] map = this.channelMap;
        int position = byteBuffer.position();
        int limit = byteBuffer.limit();
        AudioFormat format = this.inputAudioFormat;
        int size = limit - position;
        // The output holds one output frame per input frame. For example, 40 bytes of stereo input
        // at 4 bytes per frame is 10 frames, so with a 2-byte mono output frame it needs 20 bytes.
        ByteBuffer output = replaceOutputBuffer((size / format.bytesPerFrame) * this.outputAudioFormat.bytesPerFrame);
        while (position < limit) {
            for (int channel : map) {
                // Each sample is 2 bytes, so channel c of the current frame is at position + 2c.
                // The absolute get leaves the input position alone until it is set to limit below.
                output.putShort(byteBuffer.getShort((channel * 2) + position));
            }
            position += format.bytesPerFrame;
        }
        ((Buffer) byteBuffer).position(limit);
        ((Buffer) output).flip();
    }

    @Override
    public final AudioFormat onConfigure(AudioFormat format) throws UnhandledAudioFormatException {
        int[] map = this.pendingChannelMap;
        if (map == null) {
            return AudioFormat.NOT_SET;
        }
        // Only 16-bit PCM input can be remapped.
        if (format.encoding != 2) {
            throw new UnhandledAudioFormatException(format);
        }
        int channelCount = format.channelCount;
        boolean changed = channelCount != map.length;
        int index = 0;
        while (index < map.length) {
            int channel = map[index];
            if (channel < channelCount) {
                changed |= channel != index;
                index++;
            } else {
                throw new UnhandledAudioFormatException(format);
            }
        }
        // NOT_SET means the map is the identity for this input, for example {0, 1} on stereo, so no
        // new format applies.
        return changed ? new AudioFormat(format.sampleRate, map.length, 2) : AudioFormat.NOT_SET;
    }

    @Override
    public final void onFlush() {
        this.channelMap = this.pendingChannelMap;
    }

    @Override
    public final void onReset() {
        this.channelMap = null;
        this.pendingChannelMap = null;
    }
}

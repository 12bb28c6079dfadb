package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.util.Util;

public final class AudioTrackConfig {
    public final Format mediaFormat;
    public final int sessionBufferSize;
    public final int offloadMode;
    public final int bufferCount;
    public final int channelCount;
    public final int encoding;
    public final int sampleRate;
    public final int bufferSize;
    public final AudioProcessingPipeline audioSpec;
    public final boolean tunneled;
    public final boolean offloadEnabled;
    public final boolean useDefaultAttributes;

    public AudioTrackConfig(Format mediaFormat, int sessionBufferSize, int offloadMode, int bufferCount, int channelCount, int encoding, int sampleRate, int bufferSize, AudioProcessingPipeline audioSpec, boolean tunneled, boolean offloadEnabled, boolean useDefaultAttributes) {
        this.mediaFormat = mediaFormat;
        this.sessionBufferSize = sessionBufferSize;
        this.offloadMode = offloadMode;
        this.bufferCount = bufferCount;
        this.channelCount = channelCount;
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.audioSpec = audioSpec;
        this.tunneled = tunneled;
        this.offloadEnabled = offloadEnabled;
        this.useDefaultAttributes = useDefaultAttributes;
    }

    public static AudioAttributes buildAttributes(androidx.media3.common.AudioAttributes audioSink, boolean useDefaultAttributes) {
        if (useDefaultAttributes) {
            return new AudioAttributes.Builder().setContentType(3).setFlags(16).setUsage(1).build();
        }
        return (AudioAttributes) audioSink.getAudioAttributesV21().audioAttributes;
    }

    public AudioTrack createTrack(androidx.media3.common.AudioAttributes audioSink, int sessionId) throws AudioTrackInitException {
        int offloadMode = this.offloadMode;
        AudioTrack track;
        try {
            track = buildTrack(audioSink, sessionId);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            Format element = this.mediaFormat;
            int trackEncoding = this.encoding;
            int trackBufferSize = this.bufferSize;
            throw new AudioTrackInitException(0, this.channelCount, trackEncoding, trackBufferSize, element, offloadMode == 1, e);
        }
        int state = track.getState();
        if (state == 1) {
            return track;
        }
        try {
            track.release();
        } catch (Exception ignored) {
        }
        Format element = this.mediaFormat;
        int trackBufferSize = this.bufferSize;
        throw new AudioTrackInitException(state, this.channelCount, this.encoding, trackBufferSize, element, offloadMode == 1, null);
    }

    public final AudioTrack buildTrack(androidx.media3.common.AudioAttributes audioSink, int sessionId) {
        int sdkInt = Util.SDK_INT;
        boolean useDefaultAttributes = this.useDefaultAttributes;
        int channelCount = this.channelCount;
        int sampleRate = this.sampleRate;
        int encoding = this.encoding;
        int bufferSize = this.bufferSize;
        if (sdkInt >= 29) {
            AudioFormat format = Util.getAudioFormat(channelCount, encoding, sampleRate);
            AudioAttributes attributes = buildAttributes(audioSink, useDefaultAttributes);
            return new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).setTransferMode(1).setBufferSizeInBytes(bufferSize).setSessionId(sessionId).setOffloadedPlayback(this.offloadMode == 1).build();
        } else if (sdkInt >= 21) {
            AudioAttributes attributes = buildAttributes(audioSink, useDefaultAttributes);
            AudioFormat format = Util.getAudioFormat(channelCount, encoding, sampleRate);
            return new AudioTrack(attributes, format, bufferSize, 1, sessionId);
        } else {
            return sessionId == 0 ? new AudioTrack(3, channelCount, encoding, sampleRate, bufferSize, 1) : new AudioTrack(3, channelCount, encoding, sampleRate, bufferSize, 1, sessionId);
        }
    }
}

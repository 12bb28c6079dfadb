/*
 * Holds the output settings that are fixed once chosen for one audio track, and turns them into a
 * platform AudioTrack. createTrack calls buildTrack and turns either a construction exception or a
 * track that did not reach the ready state into an AudioTrackInitException. buildTrack picks the
 * constructor by SDK level, and buildAttributes supplies the platform attributes for the two newer
 * paths.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.util.Util;

public final class AudioTrackConfig {
    public final Format inputFormat;
    public final int inputPcmFrameSize;
    /**
     * Value 1 is the one that buildTrack turns into offloaded playback on SDK 29 and above.
     */
    public final int outputMode;
    public final int outputPcmFrameSize;
    public final int outputSampleRate;
    public final int outputChannelConfig;
    public final int outputEncoding;
    /**
     * Passed to the track as its buffer size in bytes.
     */
    public final int bufferSize;
    public final AudioProcessingPipeline audioProcessingPipeline;
    public final boolean enableAudioTrackPlaybackParams;
    public final boolean enableOffloadGapless;
    public final boolean tunneling;

    public AudioTrackConfig(Format inputFormat, int inputPcmFrameSize, int outputMode, int outputPcmFrameSize, int outputSampleRate, int outputChannelConfig, int outputEncoding, int bufferSize, AudioProcessingPipeline audioProcessingPipeline, boolean enableAudioTrackPlaybackParams, boolean enableOffloadGapless, boolean tunneling) {
        this.inputFormat = inputFormat;
        this.inputPcmFrameSize = inputPcmFrameSize;
        this.outputMode = outputMode;
        this.outputPcmFrameSize = outputPcmFrameSize;
        this.outputSampleRate = outputSampleRate;
        this.outputChannelConfig = outputChannelConfig;
        this.outputEncoding = outputEncoding;
        this.bufferSize = bufferSize;
        this.audioProcessingPipeline = audioProcessingPipeline;
        this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
        this.enableOffloadGapless = enableOffloadGapless;
        this.tunneling = tunneling;
    }

    /**
     * With tunneling, the caller's attributes are ignored and fixed content type, flag and usage
     * values are returned. Otherwise the platform attributes wrapped by the media3 object are
     * unwrapped and cast.
     */
    public static AudioAttributes buildAttributes(androidx.media3.common.AudioAttributes audioAttributes, boolean tunneling) {
        if (tunneling) {
            return new AudioAttributes.Builder().setContentType(3).setFlags(16).setUsage(1).build();
        }
        return (AudioAttributes) audioAttributes.getAudioAttributesV21().audioAttributes;
    }

    /**
     * Both failure paths report the sample rate, channel config, buffer size, input format and
     * whether offload was requested. These are the same values buildTrack used, so the exception
     * describes the exact track that failed.
     */
    public AudioTrack createTrack(androidx.media3.common.AudioAttributes audioAttributes, int sessionId) throws AudioTrackInitException {
        int outputMode = this.outputMode;
        AudioTrack track;
        try {
            track = buildTrack(audioAttributes, sessionId);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            Format format = this.inputFormat;
            int channelConfig = this.outputChannelConfig;
            int trackBufferSize = this.bufferSize;
            // A constructor exception means no track exists, so there is nothing to release, and 0
            // fills the state slot.
            throw new AudioTrackInitException(0, this.outputSampleRate, channelConfig, trackBufferSize, format, outputMode == 1, e);
        }
        int state = track.getState();
        // Any state other than 1 is a failure. The track is released before throwing so its native
        // resources are not left behind.
        if (state == 1) {
            return track;
        }
        try {
            track.release();
        } catch (Exception ignored) {
        }
        Format format = this.inputFormat;
        int trackBufferSize = this.bufferSize;
        throw new AudioTrackInitException(state, this.outputSampleRate, this.outputChannelConfig, trackBufferSize, format, outputMode == 1, null);
    }

    public final AudioTrack buildTrack(androidx.media3.common.AudioAttributes audioAttributes, int sessionId) {
        int sdkInt = Util.SDK_INT;
        boolean tunneling = this.tunneling;
        int outputSampleRate = this.outputSampleRate;
        int outputEncoding = this.outputEncoding;
        int outputChannelConfig = this.outputChannelConfig;
        int bufferSize = this.bufferSize;
        // SDK 29 and above uses the Builder, the only path here that can request offloaded
        // playback.
        if (sdkInt >= 29) {
            AudioFormat format = Util.getAudioFormat(outputSampleRate, outputChannelConfig, outputEncoding);
            AudioAttributes attributes = buildAttributes(audioAttributes, tunneling);
            return new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).setTransferMode(1).setBufferSizeInBytes(bufferSize).setSessionId(sessionId).setOffloadedPlayback(this.outputMode == 1).build();
        } else if (sdkInt >= 21) {
            AudioAttributes attributes = buildAttributes(audioAttributes, tunneling);
            AudioFormat format = Util.getAudioFormat(outputSampleRate, outputChannelConfig, outputEncoding);
            return new AudioTrack(attributes, format, bufferSize, 1, sessionId);
        } else {
            // Below SDK 21 the legacy stream-type constructors are used. A session id of 0 picks
            // the overload without one and lets the platform assign the session.
            return sessionId == 0 ? new AudioTrack(3, outputSampleRate, outputChannelConfig, outputEncoding, bufferSize, 1) : new AudioTrack(3, outputSampleRate, outputChannelConfig, outputEncoding, bufferSize, 1, sessionId);
        }
    }
}

/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM: the media
 * interface with its slave (side-loaded subtitle) and track descriptions.
 */
package org.videolan.libvlc.interfaces;

/**
 * Holds only what MediaPlayer here uses: libVLC's Track also carries an id, language and
 * description, and its IMedia has many more methods.
 */
public interface IMedia {
    void setHWDecoderEnabled(boolean enabled, boolean force);

    void addOption(String option);

    void addSlave(Slave slave);

    void release();

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }

        public final int type;
        public final int priority;
        public final String uri;

        public Slave(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }

    abstract class Track {
        public final String codec;
        public final int bitrate;

        protected Track(String codec, int bitrate) {
            this.codec = codec;
            this.bitrate = bitrate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;

        public VideoTrack(String codec, int bitrate, int width, int height, int sarNum, int sarDen) {
            super(codec, bitrate);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
        }
    }
}

/*
 * One type with three roles, chosen by the constructor: an MP4 stsz reader, a StreamSource factory
 * that passes offset, count and a HeaderMap to HttpStreamSource, and a library-update summary.
 * What offset, count and stats mean depends on the constructor used, so each method is valid only
 * for its own role.
 */
package app.ui;

import android.util.SparseArray;

import java.util.ArrayList;

import app.audio.HeaderMap;
import app.media.TrackFormat;
import app.mp4.LeafBox;
import app.mp4.SampleSizeReader;
import app.stream.HttpStreamSource;
import app.stream.StreamSource;
import app.stream.StreamSourceFactory;
import app.util.ByteReader;
import app.util.LogUtil;
import app.util.MediaUtil;

/**
 * Tabla de tamaños de muestra de un stsz. La misma clase sirve también como fábrica de
 * fuentes HTTP con tiempos de espera y como resumen de una actualización de la biblioteca.
 */
public final class SampleSizeTable implements SampleSizeReader, StreamSourceFactory {
        public int offset;
        public int count;
        public final Object stats;

        public SampleSizeTable(int type) {
            switch (type) {
                // Type 3 builds the HTTP factory role with 8000 for both offset and count; any
                // other type builds the summary role with an empty message list.
                case 3:
                    stats = new HeaderMap(12, (byte) 0);
                    offset = 8000;
                    count = 8000;
                    return;
                default:
                    stats = new ArrayList();
                    return;
            }
        }

        public SampleSizeTable(LeafBox stsz, TrackFormat format) {
            stats = stsz.data;
            ((ByteReader) stats).setPosition(12);
            int size = ((ByteReader) stats).readUnsignedIntToInt();
            if ("audio/raw".equals(format.mimeType)) {
                int expectedSize = MediaUtil.pcmFrameSize(format.pcmEncoding, format.channelCount);
                // For raw PCM, a size of 0 or one that is not a multiple of the frame size is
                // replaced by the frame size. For example, expected 4 and stsz 6 give 6 % 4 = 2,
                // so 4 is used.
                if (size == 0 || size % expectedSize != 0) {
                    LogUtil.warn("AtomParsers",
                            "Audio sample size mismatch. stsd sample size: " + expectedSize + ", stsz sample size: " + size);
                    size = expectedSize;
                }
            }
            offset = size == 0 ? -1 : size;
            count = ((ByteReader) stats).readUnsignedIntToInt();
        }

        public SampleSizeTable(int offset, int count, SparseArray entries) {
            this.offset = offset;
            this.count = count;
            this.stats = entries;
        }

        @Override
        public int fixedSampleSize() {
            return offset;
        }

        @Override
        public StreamSource createSource() {
            return new HttpStreamSource(offset, count, (HeaderMap) stats);
        }

        @Override
        public int nextSampleSize() {
            int sampleSize = offset;
            // An offset of -1 marks per-sample sizes, so each call consumes the next 32-bit entry
            // after the count. It must therefore be called once per sample, in order.
            return sampleSize == -1 ? ((ByteReader) stats).readUnsignedIntToInt() : sampleSize;
        }

        // Resumen de una actualización de la biblioteca: nuevos, quitados y carpetas sin respuesta
        public String summary() {
            ArrayList messages = (ArrayList) stats;
            // Requires the summary role. A failed folder with nothing new returns just the first
            // message. Otherwise, for example, offset 3, count 1 and two messages give: Nuevo en
            // tu biblioteca: 3 · quitados: 1 · 2 carpeta(s) sin respuesta.
            if (!messages.isEmpty() && offset == 0) {
                return (String) messages.get(0);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(offset == 0 ? "Tu biblioteca ya estaba al día" : "Nuevo en tu biblioteca: " + offset);
            if (count > 0) {
                builder.append(" · quitados: ").append(count);
            }
            if (!messages.isEmpty()) {
                builder.append(" · ").append(messages.size()).append(" carpeta(s) sin respuesta");
            }
            return builder.toString();
        }

        @Override
        public int sampleCount() {
            return count;
        }
}

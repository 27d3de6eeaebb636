/*
 * Stand-in for ExoPlayer r1.x (com.google.android.exoplayer.extractor.mp4), which no Maven
 * registry serves. It walks the MP4 boxes to the movie header (moov/mvhd) and reads the duration
 * from it; samples are not read.
 */
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.Extractor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Mp4Extractor implements Extractor {

    private static final int TYPE_MOOV = 0x6d6f6f76;
    private static final int TYPE_MVHD = 0x6d766864;

    @Override
    public long readDurationMs(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        while (true) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            if (type == TYPE_MOOV) {
                // The movie header is one of moov's children, which follow at once.
                continue;
            }
            if (type == TYPE_MVHD) {
                int version = in.readUnsignedByte();
                skip(in, 3);
                long timescale;
                long duration;
                if (version == 1) {
                    skip(in, 16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    skip(in, 8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                    if (duration == 0xffffffffL) {
                        duration = -1;
                    }
                }
                return timescale == 0 || duration < 0 ? ExoPlayer.UNKNOWN_TIME : duration * 1000 / timescale;
            }
            if (size == 0) {
                // A box that runs to the end of the file: no movie header follows it.
                throw new EOFException("No movie header box");
            }
            if (size < headerSize) {
                throw new IOException("Invalid box size " + size);
            }
            skip(in, size - headerSize);
        }
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}

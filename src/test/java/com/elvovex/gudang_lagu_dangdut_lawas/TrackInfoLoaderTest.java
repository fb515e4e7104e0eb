/*
 * Builds an ID3 version 4 tag in memory, made of a ten-byte header, five text frames and padding.
 * It checks that readTags decodes four frames' text across the four encodings and returns null for
 * input too short for a header.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TrackInfoLoaderTest {

    /**
     * Sizes are syncsafe, with seven bits per byte, and count the encoding byte: 200 text bytes
     * give 201, written as 0, 0, 1, 73, which a plain 32-bit read would take as 329.
     */
    private static void frame(ByteArrayOutputStream tag, String id, int encoding, byte[] text) throws IOException {
        int size = text.length + 1;
        tag.write(id.getBytes("ISO-8859-1"));
        tag.write(new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0});
        tag.write(encoding);
        tag.write(text);
    }

    @Test
    public void readsVersion4TagsWithSyncsafeSizesAndUnicodeText() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", 0, new byte[200]);
        frame(frames, "TPE1", 1, "Évie\0".getBytes("UTF-16"));
        frame(frames, "TALB", 3, "Lawas ♪".getBytes("UTF-8"));
        frame(frames, "TDRC", 2, "1979".getBytes("UTF-16BE"));
        frame(frames, "TCON", 0, "Dangdut".getBytes("ISO-8859-1"));
        frames.write(new byte[20]);
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header: ID3, major version 4, revision 0, no flags, then the syncsafe size of the frames
        // and padding.
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        frames.writeTo(file);

        TrackInfo info = TrackInfoLoader.readTags(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));

        assertEquals("Évie", info.artist);
        assertEquals("Lawas ♪", info.album);
        assertEquals("1979", info.year);
        assertEquals("Dangdut", info.genre);
        assertNull(TrackInfoLoader.readTags(new DataInputStream(new ByteArrayInputStream(new byte[]{'I', 'D'}))));
    }
}

package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the ID3v2 tags of a track file (an asset, a file or an http(s) URL) in the background and
 * hands them to its listener on the main thread, or null when the file has none. When the file
 * cannot be opened, the fallback runs instead.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {
    /**
     * Indexed by a text frame's encoding byte, 0 to 3 in the ID3v2 order, so the order must not
     * change.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final Context context;
    private final TrackInfoListener listener;
    private final Runnable fallback;
    /**
     * Tells an unreadable location (fallback runs) from a file without tags (listener gets null).
     */
    private boolean opened;

    public TrackInfoLoader(Context context, TrackInfoListener listener, Runnable fallback) {
        // The application context keeps the background task from holding an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.fallback = fallback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        // Only the first location is read; executing with none throws
        // ArrayIndexOutOfBoundsException.
        String location = locations[0];
        try {
            InputStream in;
            // Anything that is neither http(s) nor an absolute path is opened as an asset name.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                in = new URL(location).openStream();
            } else if (location.startsWith("/")) {
                in = new FileInputStream(location);
            } else {
                in = context.getAssets().open(location);
            }
            // Set after opening but before reading, so a failed read still reaches the listener,
            // with null.
            opened = true;
            try {
                return readTags(new DataInputStream(new BufferedInputStream(in)));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read error gives null, the same as a file without tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (opened) {
            listener.onTrackInfo(trackInfo);
        } else {
            fallback.run();
        }
    }

    /** The TPE1, TALB, TYER or TDRC and TCON frames of an ID3v2.3 or v2.4 tag, or null. */
    static TrackInfo readTags(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        // Header: "ID3", major version at byte 3, flags at byte 5, syncsafe tag size in bytes 6 to
        // 9. Version 2 tags are refused.
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return null;
        }
        // The size excludes the 10-byte header. A file shorter than it throws EOFException here,
        // which doInBackground turns into null.
        byte[] tag = new byte[sizeAt(header, 6, true)];
        in.readFully(tag);
        // An extended header comes first when flag 0x40 is set.
        int position = (header[5] & 0x40) == 0 ? 0 : sizeAt(tag, 0, version == 4) + (version == 4 ? 0 : 4);
        TrackInfo info = null;
        // Stops at padding (a zero byte) or when fewer than 10 bytes remain for a frame header.
        while (position + 10 <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, 4, "ISO-8859-1");
            // Frame sizes are syncsafe only in v2.4; frame flags in bytes 8 and 9 are never read.
            int size = sizeAt(tag, position + 4, version == 4);
            // A v2.3 size with its top bit set reads as negative and ends the loop here too. A
            // size of at least 1 is also what textAt needs.
            if (size <= 0 || position + 10 + size > tag.length) {
                break;
            }
            String text = textAt(tag, position + 10, size);
            // TrackInfo is made only once a wanted frame appears, so a tag with none of them still
            // gives null.
            if (id.equals("TPE1") || id.equals("TALB") || id.equals("TYER") || id.equals("TDRC") || id.equals("TCON")) {
                if (info == null) {
                    info = new TrackInfo();
                }
                if (id.equals("TPE1")) {
                    info.artist = text;
                } else if (id.equals("TALB")) {
                    info.album = text;
                } else if (id.equals("TCON")) {
                    info.genre = text;
                } else {
                    // TYER and TDRC both land in year; whichever comes later in the tag wins.
                    info.year = text;
                }
            }
            position += 10 + size;
        }
        return info;
    }

    /** A four-byte size, of seven bits a byte when syncsafe. */
    private static int sizeAt(byte[] bytes, int offset, boolean syncsafe) {
        int size = 0;
        for (int i = offset; i < offset + 4; i++) {
            // Bytes 00 00 02 01 read as 2*128+1 = 257 when syncsafe, and 2*256+1 = 513 when not.
            size = syncsafe ? (size << 7) | (bytes[i] & 0x7f) : (size << 8) | (bytes[i] & 0xff);
        }
        return size;
    }

    /** A text frame's text: an encoding byte, then the text, perhaps ended by nulls. */
    private static String textAt(byte[] bytes, int offset, int size) throws IOException {
        // The byte is signed, so values 0x80 and up are negative and also give an empty string.
        int encoding = bytes[offset];
        if (encoding < 0 || encoding >= ENCODINGS.length) {
            return "";
        }
        String text = new String(bytes, offset + 1, size - 1, ENCODINGS[encoding]);
        int end = text.length();
        // A text's null terminator decodes to trailing char 0, in UTF-16 as well, and is trimmed
        // here.
        while (end > 0 && text.charAt(end - 1) == 0) {
            end--;
        }
        return text.substring(0, end);
    }
}

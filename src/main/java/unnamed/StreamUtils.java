package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Utility helpers related to {@link DataInputStream} and string parsing.
 */
public final class StreamUtils {

    /**
     * Read a length-prefixed string from the stream.
     *
     * Format:
     * - length (1 unsigned byte)
     * - if length == 255, a padding byte is followed by an unsigned byte length
     * - then (length >> 1) characters are read; each character is encoded as
     *   two raw bytes: low, high.
     */
    public static final String readString(DataInputStream stream) throws Exception {
        // A length byte of 255 is an escape: one byte is skipped and the real length follows, so
        // lengths read this way never exceed 255 bytes.
        int length = stream.readUnsignedByte();
        if (length == 255) {
            stream.readByte();
            length = stream.readUnsignedByte();
        }

        // The length counts bytes, not characters; an odd length drops its last byte, e.g. 7 reads
        // 3 characters from 6 bytes.
        int charCount = length >> 1;
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < charCount; i++) {
            // read() returns -1 at end of stream, which ORed in gives the character 0xFFFF rather
            // than an exception.
            int low = stream.read();
            int high = stream.read();
            buffer.append((char) (low | (high << 8)));
        }

        return buffer.toString();
    }

    /**
     * Open a resource as a {@link DataInputStream}.
     */
    public static final DataInputStream openResource(String path) {
        // The lookup goes through String's class, so the path should be absolute (leading '/') to
        // resolve from the jar root.
        InputStream raw = path.getClass().getResourceAsStream(path);
        // If the resource is missing the wrapped stream is null and the first read throws.
        return new DataInputStream(raw);
    }

    /** Close a stream if it is not null, logging any error. */
    public static final void closeQuietly(DataInputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            Log.log("close stream error");
        }
    }

    /**
     * Read a small text resource as UTF-16 code units (stored as 2 bytes per
     * character, low byte first). Returns null on read errors.
     */
    public static String readResourceText(String path) {
        DataInputStream stream = openResource(path);

        try {
            StringBuffer buffer = new StringBuffer();

            // Skip the 2-byte header.
            stream.read();
            // Both header bytes are dropped unchecked, so a byte order mark is not interpreted.
            stream.read();

            while (true) {
                int low = stream.read();
                if (low < 0) {
                    break;
                }
                // A trailing odd byte pairs with -1 and yields 0xFFFF as the last character.
                int high = stream.read();
                buffer.append((char) (low | (high << 8)));
            }

            // The stream is only closed on success; on an exception it is left open.
            closeQuietly(stream);
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Split string on provided delimiter (delimiter is not kept). */
    public static String[] split(String text, char delimiter) {
        String[] tokens = null;
        Vector buffer = new Vector();
        StringBuffer current = new StringBuffer();

        // Adjacent delimiters yield empty tokens, and an empty text yields one empty token.
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == delimiter) {
                buffer.addElement(current.toString());
                current.delete(0, current.toString().length());

                // Never true here: the delimiter itself is not kept.
                if (text.charAt(index) != delimiter) {
                    current.append(text.charAt(index));
                }
            } else {
                current.append(text.charAt(index));
            }
        }

        // The trailing token is always added, so "a,b," gives three tokens, the last empty.
        buffer.addElement(current.toString());
        tokens = new String[buffer.size()];
        buffer.copyInto(tokens);
        return tokens;
    }

    /** Wrap text using '|' as an explicit line separator and measure width via font. */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        return wrapText(font, text, '|', maxWidth);
    }

    private static String[] wrapText(Font font, String text, char separator, int maxWidth) {
        String[] lines = null;
        Vector buffer = new Vector();
        StringBuffer current = new StringBuffer();

        for (int index = 0; index < text.length(); index++) {
            // Width is measured on the line plus the next character, so a line never exceeds
            // maxWidth unless a single character is already wider.
            String nextCandidate = new StringBuffer(String.valueOf(current.toString()))
                    .append(text.charAt(index)).toString();

            // A character wider than maxWidth on an empty line still breaks, producing an empty
            // line before it.
            if (font.stringWidth(nextCandidate) > maxWidth || text.charAt(index) == separator) {
                buffer.addElement(current.toString());
                current.delete(0, current.toString().length());

                // The separator itself is not kept; an overflowing character starts the next line.
                if (text.charAt(index) != separator) {
                    current.append(text.charAt(index));
                }
            } else {
                current.append(text.charAt(index));
            }
        }

        buffer.addElement(current.toString());
        lines = new String[buffer.size()];
        buffer.copyInto(lines);
        return lines;
    }
}

/*
 * Decodes Base64 lazily from another stream. read hands out bytes from the decoded buffer and,
 * once it is used up, calls fillBuffer, which collects the next four Base64 characters, skipping
 * CR and LF, and turns them into one to three bytes. A group ending in padding must be the last
 * input and ends the stream. Malformed input surfaces as an IOException from read.
 */
package app.base64;

import java.io.IOException;
import java.io.InputStream;

public final class Base64InputStream extends InputStream {
    /**
     * Set on a clean end of input or after a padded group; after that read returns -1 once the
     * buffer is drained.
     */
    private boolean eof;
    private int position;
    private int[] decoded;
    private final InputStream source;

    public Base64InputStream(InputStream inputStream) {
        super();

        source = inputStream;
    }

    /**
     * Reads the next group of four Base64 characters and decodes it into {@link #decoded}.
     */
    private void fillBuffer() throws IOException {
        char[] chars = new char[4];
        int count = 0;

        do {
            int read = source.read();

            if (read == -1) {
                // End of input part-way through a group is an error; at a group boundary it yields
                // an empty buffer, which read treats as end of stream.
                if (count != 0) {
                    throw new IOException("Bad base64 stream");
                }
                decoded = new int[0];
                eof = true;
                return;
            }

            char c = (char) read;
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c) == -1
                    && c != '=') {
                if (c != '\r' && c != '\n') {
                    throw new IOException("Bad base64 stream");
                }
            } else {
                int next = count + 1;
                chars[count] = c;
                count = next;
            }
        } while (count < 4);

        // Once padding starts, only padding may follow
        int paddingSeen = 0;
        // Padding may only trail: "QQ==" passes, while "Q=Q=" fails because a letter follows the
        // first '='.
        for (int i2 = 0; i2 < 4; i2++) {
            if (chars[i2] != '=') {
                if (paddingSeen != 0) {
                    throw new IOException("Bad base64 stream");
                }
            } else if (paddingSeen == 0) {
                paddingSeen = 1;
            }
        }

        int n = 3;
        if (chars[3] == '=') {
            // Any byte after a padded group, even a newline, is rejected.
            if (source.read() != -1) {
                throw new IOException("Bad base64 stream");
            }

            eof = true;
            // Two '=' leave 12 data bits, enough for one byte; one '=' leaves 18 bits, enough for
            // two bytes.
            n = (chars[2] != '=' ? 2 : 1);
        }

        int charVal = 0;
        // Each character adds 6 bits, the first one highest. For "QUJD" the indexes 16, 20, 9 and
        // 3 combine to 0x414243.
        for (int i3 = 0; i3 < 4; i3++) {
            if (chars[i3] != '=') {
                charVal |= ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(chars[i3])
                        << (3 - i3) * 6);
            }
        }

        decoded = new int[n];
        for (int i4 = 0; i4 < n; i4++) {
            int[] bytes = decoded;
            // Byte i takes bits 23–16, 15–8 or 7–0, so 0x414243 yields 0x41, 0x42, 0x43. The mask
            // keeps data in 0..255 so it never collides with -1.
            bytes[i4] = (0xFF & (charVal >>> (2 - i4) * 8));
        }
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        if (this.decoded != null) {
            int[] arr = this.decoded;

            if (this.position != arr.length) {
                int i = this.position;
                this.position = i + 1;
                return arr[i];
            }
        }

        if (this.eof) {
            return -1;
        } else {
            this.fillBuffer();
            int[] buffer = this.decoded;

            // An empty buffer means a clean end; decoded is set to null and eof is already true,
            // so later calls return -1.
            if (buffer.length == 0) {
                this.decoded = null;
                return -1;
            } else {
                this.position = 0;
                int index = this.position;
                this.position = index + 1;
                return buffer[index];
            }
        }
    }
}

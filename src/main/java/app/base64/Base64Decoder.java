package app.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes Base64 data read from a stream or held in a byte array.
 */
public final class Base64Decoder {
    /**
     * Stateless, so one shared instance serves all callers.
     */
    public static final Base64Decoder instance = new Base64Decoder();

    private Base64Decoder() {
    }

    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies byte by byte until the source reports end of stream: a chunked read would swallow
        // a decoding error met after its first byte.
        while (true) {
            int read = inputStream.read();
            if (read == -1) {
                return;
            }

            outputStream.write(read);
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public final void decode(InputStream inputStream, OutputStream outputStream) throws IOException {
        copy(new Base64InputStream(inputStream), outputStream);
    }

    public final byte[] decodeBytes(byte[] bytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            decode(inputStream, outputStream);
        } catch (IOException e) {
            // Malformed Base64 input arrives as an IOException and leaves here unchecked. An empty
            // input yields an empty array.
            throw new RuntimeException("Unexpected I/O error", e);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }

            try {
                outputStream.close();
            } catch (Throwable ignored) {
            }
        }

        byte[] outputBytes = outputStream.toByteArray();
        return outputBytes;
    }
}

/*
 * Builds and reads the frames exchanged with the licence server. Writing assembles the header and
 * body in one array, lets the codec fill the header, scrambles with the session key, and sends
 * everything with one write and flush. Reading takes the fixed-size header first and picks the
 * codec from it. It then reads exactly the announced body, unscrambles, validates, and maps the
 * type number to a payload object. Both sides must use the same key.
 */
package com.app.core.block;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the messages between client and licence server. A frame is a header of HEADER_SIZE bytes
 * (codec mark, format 1, type, body size, body checksum) and the body the codec encodes; the secure codec
 * scrambles the body with the session key.
 */
public abstract class Payload {
    static final int HEADER_SIZE = 12;

    int type;

    public final int getType() {
        return type;
    }

    /**
     * Writes this message as one frame; messages without content send an empty body.
     */
    public void writeTo(OutputStream os, int key, PayloadCodec codec) throws IOException {
        writeBlock(os, codec.encodeEmpty(), codec, key);
    }

    protected final void writeBlock(OutputStream os, byte[] body, PayloadCodec codec, int key) {
        byte[] data = new byte[HEADER_SIZE + body.length];
        codec.writeHeader(data);
        codec.write(data, new BlockHeader(type, body.length), 2);
        System.arraycopy(body, 0, data, HEADER_SIZE, body.length);
        // The body is in place before writeAt(data, 10) runs and is scrambled only afterwards, the
        // same order readMessage undoes by unscrambling before isValid.
        codec.writeAt(data, 10);
        codec.scramble(data, key);
        try {
            os.write(data);
            os.flush();
        }
        catch (IOException e) {
            // Rethrows the IOException itself without wrapping, so callers of writeTo still
            // receive it although writeBlock declares nothing.
            throw Payload.<RuntimeException>sneakyThrow(e);
        }
    }

    public static Payload readMessage(InputStream in) throws IOException {
        // Blocks until a whole frame is read and unscrambles with key 0.
        return readMessage(in, 0, true);
    }

    /**
     * Reads one frame and decodes it by its type.
     *
     * @param key the session key the secure codec unscrambles with
     * @param wait false: return null when nothing is waiting
     */
    public static Payload readMessage(InputStream in, int key, boolean wait) throws IOException {
        // available is only an estimate; once any byte is waiting, the rest of the frame is read
        // with blocking calls.
        if (!wait && in.available() == 0) {
            return null;
        }
        byte[] head = new byte[HEADER_SIZE];
        readFully(in, head, 0, HEADER_SIZE);
        PayloadCodec codec = PayloadCodec.forBytes(head);
        int size = codec.decodeSize(head);
        // These checks run before the body buffer is allocated, so a corrupt size never asks for
        // more than 0x100000 body bytes; a size of 0 is allowed.
        if (!codec.hasHeader(head) || size < 0 || size > 0x100000) {
            throw new IOException("bad frame header");
        }
        byte[] data = new byte[HEADER_SIZE + size];
        System.arraycopy(head, 0, data, 0, HEADER_SIZE);
        readFully(in, data, HEADER_SIZE, size);
        codec.scramble(data, key);
        if (!codec.isValid(data)) {
            throw new IOException("bad frame checksum");
        }
        int t = codec.decodeHeader(data);
        Payload msg;
        try {
            msg = decode(codec, t, data);
        }
        catch (java.nio.BufferUnderflowException e) {
            throw new IOException("short message body");
        }
        // Set after decoding, so payload objects the codec creates need not set type themselves.
        msg.type = t;
        return msg;
    }

    private static Payload decode(PayloadCodec codec, int t, byte[] data) {
        Payload msg;
        switch (t) {
            case 65537:
                msg = codec.decodeNumbers(data);
                break;
            case 65552:
                msg = codec.decodeInt(data);
                break;
            case 65553:
                msg = codec.decodeValue(data);
                break;
            case 65557:
                msg = new KeepAlivePayload();
                break;
            case 65561:
                msg = codec.decodeVersion(data);
                break;
            case 65562:
                msg = codec.decodeBytes(data);
                break;
            case 65566:
                msg = codec.decodeText(data);
                break;
            case 65567:
                msg = codec.decodeGroup(data);
                break;
            case 65576:
                msg = codec.decodeName(data);
                break;
            case 65881:
                msg = codec.decodeNote(data);
                break;
            case 65889:
                msg = new ErrorPayload(codec.decodeAt(data, HEADER_SIZE));
                break;
            default:
                // Unknown types are not an error; they decode to the codec's empty payload.
                msg = codec.createEmpty();
        }
        return msg;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        // read may return fewer bytes than asked, so this loops; a read of -1 before len bytes
        // arrive ends with EOFException.
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException("connection closed");
            }
            off += n;
            len -= n;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * The singleton implementation of the PayloadCodec hooks. fields serialises outgoing bodies, while
 * body, readBytes, readText and ByteBuffer getters read inbound bodies in field order. The header
 * hooks put the mark and format byte at offsets 0 and 1, the type at 2, the size at 6 and the
 * checksum at 10. Most message kinds encode to an empty body and decode to a bare object, and only
 * the methods with explicit field lists carry data.
 */
package com.app.core.block;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The plain codec (mode 3). Header: mark 0x2a, format 1, type and body size (4 bytes each, big-endian),
 * a 16-bit sum of the body bytes. Body fields: ints and longs big-endian, a byte, strings (ISO-8859-1)
 * and byte arrays as a 16-bit length (0xFFFF for null) and the bytes. A client message starts with
 * an opcode letter; an empty body is a heartbeat.
 */
public class DefaultCodec extends PayloadCodec {
    private static final DefaultCodec INSTANCE = new DefaultCodec();

    protected DefaultCodec() {
    }

    public static PayloadCodec getInstance() {
        return INSTANCE;
    }

    // the first header byte, which forBytes reads back
    protected byte mark() {
        return 0x2a;
    }

    /**
     * Fields are chosen by runtime type. Anything that is not an Integer, Long, Byte or Character
     * is cast as a String or a byte[], so other types throw ClassCastException, and null takes the
     * null-length path.
     */
    public static byte[] fields(Object... f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            Object o = f[i];
            if (o instanceof Integer) {
                int v = ((Integer) o).intValue();
                // ByteArrayOutputStream.write(int) keeps the low 8 bits, so 0x01020304 comes out
                // as 01 02 03 04.
                out.write(v >>> 24);
                out.write(v >>> 16);
                out.write(v >>> 8);
                out.write(v);
            }
            else if (o instanceof Long) {
                long v = ((Long) o).longValue();
                for (int s = 56; s >= 0; s -= 8) {
                    out.write((int) (v >>> s));
                }
            }
            else if (o instanceof Byte) {
                out.write(((Byte) o).byteValue());
            }
            else if (o instanceof Character) {
                // Only the low byte of the char is written, which is enough for the ASCII opcode
                // letters.
                out.write(((Character) o).charValue());
            }
            else {
                byte[] b = (o instanceof String) ? ((String) o).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : (byte[]) o;
                // A length has to fit in 16 bits and be less than 0xFFFF, because only the low 16
                // bits are written and 0xFFFF reads back as null.
                int len = (b == null) ? 0xFFFF : b.length;
                out.write(len >>> 8);
                out.write(len);
                if (b != null) {
                    out.write(b, 0, b.length);
                }
            }
        }
        return out.toByteArray();
    }

    static ByteBuffer body(byte[] data) {
        // The view starts after the header, and each getter moves its position forward, so the
        // fields have to be read in the order they were written.
        return ByteBuffer.wrap(data, Payload.HEADER_SIZE, data.length - Payload.HEADER_SIZE);
    }

    public static byte[] readBytes(ByteBuffer in) {
        // The mask turns the signed short into 0..65535, so that the null marker can be
        // recognised.
        int len = in.getShort() & 0xFFFF;
        if (len == 0xFFFF) {
            return null;
        }
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }

    public static String readText(ByteBuffer in) {
        byte[] b = readBytes(in);
        return (b == null) ? null : new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static int checksum(byte[] data) {
        int sum = 0;
        // The sum starts after the header, so the checksum field never adds to itself; body bytes
        // FF and 02 give 0x101.
        for (int i = Payload.HEADER_SIZE; i < data.length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    @Override
    protected int decodeHeader(byte[] data) {
        // The type is the int at offset 2, just after the mark and format bytes.
        return decodeAt(data, 2);
    }

    @Override
    protected int decodeAt(byte[] data, int offset) {
        return ByteBuffer.wrap(data).getInt(offset);
    }

    @Override
    protected int decodeSize(byte[] data) {
        // The size is the int right after the type.
        return decodeAt(data, 6);
    }

    @Override
    protected void writeHeader(byte[] data) {
        data[0] = mark();
        data[1] = 1;
    }

    @Override
    protected boolean hasHeader(byte[] data) {
        return data[0] == mark() && data[1] == 1;
    }

    @Override
    protected boolean isValid(byte[] data) {
        // The stored sum at offset 10 has to equal a fresh sum over the body, so any body byte
        // changed after writeAt makes the frame invalid.
        return hasHeader(data) && (ByteBuffer.wrap(data).getShort(10) & 0xFFFF) == checksum(data);
    }

    @Override
    protected void writeAt(byte[] data, int offset) {
        // The checksum is computed from the current body bytes, so this has to run after the body
        // is in place.
        ByteBuffer.wrap(data).putShort(offset, (short) checksum(data));
    }

    @Override
    protected void write(byte[] data, BlockHeader header, int offset) {
        // The type and the size are written as adjacent big-endian ints starting at offset.
        ByteBuffer.wrap(data).putInt(offset, header.type).putInt(offset + 4, header.size);
    }

    @Override
    protected byte[] encode(NamedPayload payload) {
        return fields('I', payload.getFirst(), payload.getSecond(), payload.getThird());
    }

    @Override
    protected byte[] encode(RecordPayload p) {
        return fields('O', p.getFirst(), p.getSecond(), p.getKind(), p.getFourth(), p.getThird(), p.getSize(),
            p.getWidth(), p.getHeight(), p.getNote());
    }

    @Override
    protected NamePayload decodeName(byte[] data) {
        NamePayload p = new NamePayload();
        p.setName(readText(body(data)));
        return p;
    }

    @Override
    protected byte[] encodeTag() {
        return new byte[0];
    }

    @Override
    protected TagPayload decodeTag(byte[] data) {
        return new TagPayload();
    }

    @Override
    protected byte[] encodeChoice() {
        return new byte[0];
    }

    @Override
    protected ChoicePayload decodeChoice(byte[] data) {
        return new ChoicePayload();
    }

    @Override
    protected byte[] encodeLong() {
        return new byte[0];
    }

    @Override
    protected LongPayload decodeLong(byte[] data) {
        return new LongPayload();
    }

    @Override
    protected byte[] encode(MetaPayload payload) {
        return new byte[0];
    }

    @Override
    protected MetaPayload decodeMeta(byte[] data) {
        return new MetaPayload();
    }

    @Override
    protected byte[] encode(HeaderBuilder h) {
        // The body gives the user, system id, display name and host name as length-prefixed text,
        // then depth as an int; the request type is not part of the body.
        return fields('H', h.user, h.systemId, h.displayName, h.hostName, h.depth);
    }

    @Override
    protected byte[] encode(NotifyPayload payload) {
        return fields('N', payload.getName(), payload.getPayload());
    }

    @Override
    protected NotifyPayload decodeNote(byte[] data) {
        ByteBuffer in = body(data);
        // The name and then the payload are read from the same buffer, so their order has to match
        // encode(NotifyPayload).
        return new NotifyPayload(readText(in), readText(in));
    }

    @Override
    protected byte[] encode(PropertyPayload payload) {
        return new byte[0];
    }

    @Override
    protected byte[] encode(VendorReplyPayload payload) {
        return fields('V', payload.family, payload.value);
    }

    @Override
    protected byte[] encodeRange() {
        return new byte[0];
    }

    @Override
    protected RangePayload decodeRange(byte[] data) {
        return new RangePayload();
    }

    @Override
    protected byte[] encode(FlagPayload payload) {
        return fields('F', payload.getKind(), payload.getLabel());
    }

    @Override
    protected byte[] encodeVersion() {
        return new byte[0];
    }

    @Override
    protected HandshakePayload decodeVersion(byte[] data) {
        ByteBuffer in = body(data);
        HandshakePayload p = new HandshakePayload();
        // An empty body leaves the defaults: mode 0, version 0, revision 0 and a null host id.
        if (in.hasRemaining()) {
            p.mode = in.get();
            p.version = in.getInt();
            p.revision = in.getInt();
            p.serverHostId = readText(in);
        }
        return p;
    }

    @Override
    protected byte[] encodeUnit() {
        return new byte[0];
    }

    @Override
    protected UnitPayload decodeUnit(byte[] data) {
        return new UnitPayload();
    }

    @Override
    protected byte[] encodeZone() {
        return new byte[0];
    }

    @Override
    protected ZonePayload decodeZone(byte[] data) {
        return new ZonePayload();
    }

    @Override
    protected byte[] encodeText() {
        return new byte[0];
    }

    @Override
    protected TextPayload decodeText(byte[] data) {
        TextPayload p = new TextPayload();
        p.setText(readText(body(data)));
        return p;
    }

    @Override
    protected byte[] encodeValue() {
        return new byte[0];
    }

    @Override
    protected ValuePayload decodeValue(byte[] data) {
        ByteBuffer in = body(data);
        ValuePayload p = new ValuePayload();
        p.setLabel(readText(in));
        // The label comes first, then a four-byte count.
        p.setCount(in.getInt());
        return p;
    }

    @Override
    protected byte[] encodeBytes() {
        return new byte[0];
    }

    @Override
    protected BytesPayload decodeBytes(byte[] data) {
        BytesPayload p = new BytesPayload();
        p.setData(readBytes(body(data)));
        return p;
    }

    @Override
    protected byte[] encodeNumbers(ChallengePayload p) {
        // Outgoing challenge bodies give the key as an int, the time as a long, then the four
        // arrays.
        return fields('C', p.getKey(), p.getTime(), p.getBytes1(), p.getBytes2(), p.getBytes3(), p.getBytes4());
    }

    @Override
    protected ChallengePayload decodeNumbers(byte[] data) {
        ByteBuffer in = body(data);
        ChallengePayload p = new ChallengePayload();
        // Inbound challenge bodies hold only the four arrays, with no opcode, key or time, so
        // getKey and getTime stay 0 on a decoded object.
        p.setFirst(readBytes(in));
        p.setSecond(readBytes(in));
        p.setThird(readBytes(in));
        p.setFourth(readBytes(in));
        return p;
    }

    @Override
    protected byte[] encode(TaggedPayload payload) {
        return fields('T', payload.getKind(), payload.getTag(), payload.getValue());
    }

    @Override
    protected byte[] encodeInt() {
        return new byte[0];
    }

    @Override
    protected IntPayload decodeInt(byte[] data) {
        IntPayload p = new IntPayload();
        // The body starts straight with the four-byte number.
        p.setNumber(body(data).getInt());
        return p;
    }

    @Override
    protected byte[] encode(WidgetPayload payload) {
        return new byte[0];
    }

    @Override
    protected WidgetPayload decodeWidget(byte[] data) {
        return new WidgetPayload();
    }

    @Override
    protected byte[] encodeYield() {
        return new byte[0];
    }

    @Override
    protected YieldPayload decodeYield(byte[] data) {
        return new YieldPayload();
    }

    @Override
    protected byte[] encodeFooter() {
        return new byte[0];
    }

    @Override
    protected FooterPayload decodeFooter(byte[] data) {
        return new FooterPayload();
    }

    @Override
    protected byte[] encodeExtra() {
        return new byte[0];
    }

    @Override
    protected ExtraPayload decodeExtra(byte[] data) {
        return new ExtraPayload();
    }

    @Override
    protected byte[] encodePlaceholder() {
        return new byte[0];
    }

    @Override
    protected PlaceholderPayload createPlaceholder() {
        return new PlaceholderPayload();
    }

    @Override
    protected byte[] encodeKind() {
        return new byte[0];
    }

    @Override
    protected KindPayload decodeKind(byte[] data) {
        return new KindPayload();
    }

    @Override
    protected byte[] encodeEmpty() {
        return new byte[0];
    }

    @Override
    protected EmptyPayload createEmpty() {
        return new EmptyPayload();
    }

    @Override
    protected byte[] encodeList() {
        return new byte[0];
    }

    @Override
    protected ListPayload decodeList(byte[] data) {
        return new ListPayload();
    }

    @Override
    protected IndexPayload createIndex() {
        return new IndexPayload();
    }

    @Override
    protected VendorQuery decodeGroup(byte[] data) {
        ByteBuffer in = body(data);
        // Java evaluates arguments left to right, so the first int in the body goes to the first
        // constructor parameter.
        return new VendorQuery(in.getInt(), in.getInt());
    }
}

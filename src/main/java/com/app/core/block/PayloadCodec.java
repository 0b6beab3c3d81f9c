/*
 * Abstract codec with one encode method and one decode method for most payload kinds, plus header,
 * size, offset and validity helpers. Some encoders take the payload to read its fields, while
 * others take no argument. Decoders turn a byte array into the matching payload type. Payload
 * classes call these through writeBlock when writing. scramble is an overridable hook that does
 * nothing here, and forBytes chooses a concrete codec from the data itself.
 */
package com.app.core.block;

/**
 * Base codec that turns payloads into bytes and back
 */
public abstract class PayloadCodec {
    protected abstract int decodeHeader(byte[] data);

    protected abstract int decodeAt(byte[] data, int offset);

    protected abstract int decodeSize(byte[] data);

    protected abstract void writeHeader(byte[] data);

    protected abstract boolean hasHeader(byte[] data);

    protected abstract boolean isValid(byte[] data);

    protected abstract void writeAt(byte[] data, int offset);

    protected abstract void write(byte[] data, BlockHeader header, int offset);

    protected abstract byte[] encode(NamedPayload payload);

    protected abstract byte[] encode(RecordPayload payload);

    protected abstract NamePayload decodeName(byte[] data);

    protected abstract byte[] encodeTag();

    protected abstract TagPayload decodeTag(byte[] data);

    protected abstract byte[] encodeChoice();

    protected abstract ChoicePayload decodeChoice(byte[] data);

    protected abstract byte[] encodeLong();

    protected abstract LongPayload decodeLong(byte[] data);

    protected abstract byte[] encode(MetaPayload payload);

    protected abstract MetaPayload decodeMeta(byte[] data);

    protected abstract byte[] encode(HeaderBuilder payload);

    protected abstract byte[] encode(NotifyPayload payload);

    protected abstract NotifyPayload decodeNote(byte[] data);

    protected abstract byte[] encode(PropertyPayload payload);

    protected abstract byte[] encode(VendorReplyPayload payload);

    protected abstract byte[] encodeRange();

    protected abstract RangePayload decodeRange(byte[] data);

    protected abstract byte[] encode(FlagPayload payload);

    protected abstract byte[] encodeVersion();

    protected abstract HandshakePayload decodeVersion(byte[] data);

    protected abstract byte[] encodeUnit();

    protected abstract UnitPayload decodeUnit(byte[] data);

    protected abstract byte[] encodeZone();

    protected abstract ZonePayload decodeZone(byte[] data);

    protected abstract byte[] encodeText();

    protected abstract TextPayload decodeText(byte[] data);

    protected abstract byte[] encodeValue();

    protected abstract ValuePayload decodeValue(byte[] data);

    protected abstract byte[] encodeBytes();

    protected abstract BytesPayload decodeBytes(byte[] data);

    protected abstract byte[] encodeNumbers(ChallengePayload payload);

    protected abstract ChallengePayload decodeNumbers(byte[] data);

    protected abstract byte[] encode(TaggedPayload payload);

    protected abstract byte[] encodeInt();

    protected abstract IntPayload decodeInt(byte[] data);

    protected abstract byte[] encode(WidgetPayload payload);

    protected abstract WidgetPayload decodeWidget(byte[] data);

    protected abstract byte[] encodeYield();

    protected abstract YieldPayload decodeYield(byte[] data);

    protected abstract byte[] encodeFooter();

    protected abstract FooterPayload decodeFooter(byte[] data);

    protected abstract byte[] encodeExtra();

    protected abstract ExtraPayload decodeExtra(byte[] data);

    protected abstract byte[] encodePlaceholder();

    /**
     * Unlike the decode methods, the create methods for placeholder, empty and index payloads take
     * no bytes.
     */
    protected abstract PlaceholderPayload createPlaceholder();

    protected abstract byte[] encodeKind();

    protected abstract KindPayload decodeKind(byte[] data);

    protected abstract byte[] encodeEmpty();

    protected abstract EmptyPayload createEmpty();

    protected abstract byte[] encodeList();

    protected abstract ListPayload decodeList(byte[] data);

    protected abstract IndexPayload createIndex();

    protected abstract VendorQuery decodeGroup(byte[] data);

    // scrambles (and, applied again, unscrambles) a frame's body with the session key; plain codecs leave it
    protected void scramble(byte[] data, int key) {
    }

    // picks the codec from the first byte of the data
    protected static PayloadCodec forBytes(byte[] data) {
        // Only the first byte decides: the value 0x2f selects the shared SlashCodec instance and
        // anything else selects DefaultCodec's. An empty array throws
        // ArrayIndexOutOfBoundsException and a null array throws NullPointerException.
        if (data[0] == 0x2f) {
            return SlashCodec.getInstance();
        }
        return DefaultCodec.getInstance();
    }
}

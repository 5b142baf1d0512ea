/*
 * Builds and parses the PDUs of an association. create receives the content that follows the
 * 6-byte header and passes it to a subclass constructor chosen by type. send asks encode for the
 * content, then writes the type, a reserved byte, a 4-byte length and the content. Association
 * PDUs carry their presentation contexts as AbstractSyntax objects: parsing fills their reason and
 * role, and encoding reads them back.
 */
package fr.zentelor.imageio.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A protocol data unit of the DICOM upper layer (PS3.8): its type, then its content. Lengths and
 * numbers are big endian.
 */
class PDU {
    final byte type;

    PDU(byte type) {
        this.type = type;
    }

    /** Parses the content of a received PDU of the given type. */
    static PDU create(byte type, byte[] pdu, int length) throws DicomException {
        // Reading past the array means the PDU is shorter than its fields claim; that becomes a
        // protocol violation rather than an unchecked exception.
        try {
            switch (type) {
            case 1:
            case 2:
                return new AssociateRqAc(type, pdu, length);
            case 3:
            case 5:
            case 6:
            case 7:
                return new AssociateRjReleaseRqReleaseRpAbort(type, pdu[1] & 0xFF, pdu[2] & 0xFF,
                                                              pdu[3] & 0xFF);
            case 4:
                return new DataTf(pdu, length);
            default:
                // An unknown type gives a bare PDU with none of its content parsed.
                return new PDU(type);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new DicomException("ProtocoleViolation", "Malformed PDU of type " + type);
        }
    }

    /** Writes the content of this PDU, after its header. */
    void encode(ByteArrayOutputStream os) throws IOException {
    }

    void send(OutputStream os) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        encode(content);
        ByteArrayOutputStream b = new ByteArrayOutputStream(content.size() + 6);
        b.write(type);
        b.write(0);
        // The length counts only the content, not the 6-byte header.
        writeInt(b, content.size());
        content.writeTo(b);
        b.writeTo(os);
        os.flush();
    }

    /**
     * ByteArrayOutputStream.write keeps the low 8 bits of its argument, so no masking is needed:
     * 0x00012345 is written as 00 01 23 45.
     */
    static void writeInt(ByteArrayOutputStream os, int v) {
        os.write(v >> 24);
        os.write(v >> 16);
        os.write(v >> 8);
        os.write(v);
    }

    static void writeShort(ByteArrayOutputStream os, int v) {
        os.write(v >> 8);
        os.write(v);
    }

    static int readShort(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static int readInt(byte[] b, int off) {
        // Each half is 0..65535, so the result holds all 32 bits; a value with its top bit set
        // comes out negative, and callers that need it unsigned mask it with 0xFFFFFFFFL.
        return (readShort(b, off) << 16) | readShort(b, off + 2);
    }

    /** An item: its type, a reserved byte, a 16-bit length and the content. */
    static void writeItem(ByteArrayOutputStream os, int type, byte[] content) {
        os.write(type);
        os.write(0);
        writeShort(os, content.length);
        os.write(content, 0, content.length);
    }

    static byte[] ascii(String s) {
        // One byte per char, keeping its low 8 bits.
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) s.charAt(i);
        return b;
    }

    static String ascii(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        // NUL bytes are dropped and the rest is trimmed, so a space-padded field such as "STORE"
        // followed by spaces reads back as "STORE".
        for (int i = 0; i < len; i++)
            if (b[off + i] != 0)
                sb.append((char) (b[off + i] & 0xFF));
        return sb.toString().trim();
    }

    /** A-ASSOCIATE-RQ (type 1) and A-ASSOCIATE-AC (type 2). */
    static final class AssociateRqAc extends PDU {
        private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

        final String calledAE;
        final String callingAE;
        final AbstractSyntax[] syntaxes;
        /** The longest P-DATA-TF PDU its sender receives; 0 for no limit. */
        final long maxLength;

        AssociateRqAc(byte type, String calledAE, String callingAE, AbstractSyntax[] syntaxes,
                      long maxLength) {
            super(type);
            this.calledAE = calledAE;
            this.callingAE = callingAE;
            this.syntaxes = syntaxes;
            this.maxLength = maxLength;
        }

        private AssociateRqAc(byte type, byte[] pdu, int length) throws DicomException {
            super(type);
            // The called AE title sits at content offsets 4..19 and the calling AE title at
            // 20..35.
            calledAE = ascii(pdu, 4, 16);
            callingAE = ascii(pdu, 20, 16);
            ArrayList list = new ArrayList();
            // Roles are collected by abstract syntax UID and attached only after all items are
            // read, because the user information item may come after the contexts.
            HashMap roles = new HashMap();
            long max = 0;
            // Items start at offset 68: 2 bytes of version, 2 reserved, 16 called, 16 calling and
            // 32 reserved.
            for (int i = 68; i + 4 <= length; ) {
                int itemType = pdu[i] & 0xFF;
                int itemLength = readShort(pdu, i + 2);
                int start = i + 4, end = start + itemLength;
                // A length that runs past the PDU fails here rather than reading into the data
                // that follows.
                if (end > length)
                    throw new DicomException("ProtocoleViolation", "Item past the end of the PDU");
                // 0x20 is a proposed context and 0x21 an answered one; both hold the id, a
                // reserved byte, the result, another reserved byte, then sub-items.
                if (itemType == 0x20 || itemType == 0x21) {
                    int id = pdu[start] & 0xFF;
                    int result = pdu[start + 2] & 0xFF;
                    String name = null;
                    ArrayList ts = new ArrayList();
                    for (int j = start + 4; j + 4 <= end; ) {
                        int subType = pdu[j] & 0xFF;
                        int subLength = readShort(pdu, j + 2);
                        String uid = ascii(pdu, j + 4, subLength);
                        // Sub-item 0x30 is the abstract syntax and 0x40 a transfer syntax; an
                        // answer's transfer syntax is kept only when its result is 0.
                        if (subType == 0x30)
                            name = uid;
                        else if (subType == 0x40 && (itemType == 0x20 || result == 0))
                            ts.add(uid);
                        j += 4 + subLength;
                    }
                    AbstractSyntax as = new AbstractSyntax(id, name, ts);
                    // Only an answered context has a result; proposed contexts get 0, the
                    // acceptance code of AbstractSyntax.REASONS.
                    as.reason = itemType == 0x21 ? result : 0;
                    list.add(as);
                } else if (itemType == 0x50) {
                    for (int j = start; j + 4 <= end; ) {
                        int subType = pdu[j] & 0xFF;
                        int subLength = readShort(pdu, j + 2);
                        if (subType == 0x51)
                            max = readInt(pdu, j + 4) & 0xFFFFFFFFL;
                        else if (subType == 0x54) {
                            // A role item holds a 2-byte UID length, the UID, then the SCU and SCP
                            // bytes: SCU 1 and SCP 0 give role 1, and both set give 3.
                            int uidLength = readShort(pdu, j + 4);
                            String uid = ascii(pdu, j + 6, uidLength);
                            int scu = pdu[j + 6 + uidLength];
                            int scp = pdu[j + 7 + uidLength];
                            roles.put(uid, new Integer((scu != 0 ? 1 : 0) | (scp != 0 ? 2 : 0)));
                        }
                        j += 4 + subLength;
                    }
                }
                i = end;
            }
            syntaxes = new AbstractSyntax[list.size()];
            list.toArray(syntaxes);
            for (int i = 0; i < syntaxes.length; i++) {
                // A context with no role item keeps role 0.
                Integer role = (Integer) roles.get(syntaxes[i].name);
                if (role != null)
                    syntaxes[i].role = role.intValue();
            }
            maxLength = max;
        }

        private static byte[] aeField(String ae) {
            // AE titles fill 16 bytes padded with spaces; a longer title is cut to its first 16
            // characters.
            byte[] b = new byte[16];
            java.util.Arrays.fill(b, (byte) ' ');
            byte[] a = ascii(ae == null ? "" : ae);
            System.arraycopy(a, 0, b, 0, Math.min(16, a.length));
            return b;
        }

        void encode(ByteArrayOutputStream os) throws IOException {
            // Version, reserved bytes, the two AE titles and 32 reserved bytes make the 68 bytes
            // that the parser skips.
            writeShort(os, 1); // protocol version
            writeShort(os, 0);
            os.write(aeField(calledAE));
            os.write(aeField(callingAE));
            os.write(new byte[32]);
            writeItem(os, 0x10, ascii(APPLICATION_CONTEXT));
            ByteArrayOutputStream roles = new ByteArrayOutputStream();
            for (int i = 0; i < syntaxes.length; i++) {
                AbstractSyntax as = syntaxes[i];
                ByteArrayOutputStream pc = new ByteArrayOutputStream();
                pc.write(as.id);
                pc.write(0);
                // A request writes 0 in the result byte; an answer writes the context's reason.
                pc.write(type == 1 ? 0 : as.reason);
                pc.write(0);
                if (type == 1) {
                    writeItem(pc, 0x30, ascii(as.name));
                    for (int j = 0; j < as.ts.size(); j++)
                        writeItem(pc, 0x40, ascii((String) as.ts.get(j)));
                } else {
                    // A rejected context still carries one transfer syntax, not significant.
                    String ts = as.selected_ts != null ? as.selected_ts.uid :
                        as.ts.isEmpty() ? TransferSyntax.IMPLICIT_LITTLEENDIAN.uid :
                        (String) as.ts.get(0);
                    writeItem(pc, 0x40, ascii(ts));
                }
                writeItem(os, type == 1 ? 0x20 : 0x21, pc.toByteArray());
                // Role items are written for every proposed context, but for answered contexts
                // only when accepted; they are gathered in roles and placed between the
                // implementation class UID and the version name.
                if (as.role != 0 && (type == 1 || as.reason == 0)) {
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    writeShort(r, as.name.length());
                    r.write(ascii(as.name));
                    r.write((as.role & 1) != 0 ? 1 : 0);
                    r.write((as.role & 2) != 0 ? 1 : 0);
                    writeItem(roles, 0x54, r.toByteArray());
                }
            }
            ByteArrayOutputStream ui = new ByteArrayOutputStream();
            ByteArrayOutputStream max = new ByteArrayOutputStream();
            // The cast keeps all 32 bits, so a length above Integer.MAX_VALUE is still written as
            // its unsigned value.
            writeInt(max, (int) maxLength);
            writeItem(ui, 0x51, max.toByteArray());
            writeItem(ui, 0x52, ascii(Plugin.IMPLEMENTATION_CLASS_UID));
            roles.writeTo(ui);
            writeItem(ui, 0x55, ascii(Plugin.IMPLEMENTATION_VERSION_NAME));
            writeItem(os, 0x50, ui.toByteArray());
        }
    }

    /**
     * A-ASSOCIATE-RJ (type 3), A-RELEASE-RQ (5), A-RELEASE-RP (6) and A-ABORT (7): four bytes,
     * the last three being result, source and reason where they apply.
     */
    static final class AssociateRjReleaseRqReleaseRpAbort extends PDU {
        final int result;
        final int source;
        final int reason;

        AssociateRjReleaseRqReleaseRpAbort(byte type, int result, int source, int reason) {
            super(type);
            this.result = result;
            this.source = source;
            this.reason = reason;
        }

        void encode(ByteArrayOutputStream os) {
            os.write(0);
            // Only A-ASSOCIATE-RJ carries a result, and only RJ and A-ABORT carry a source and a
            // reason; the release PDUs send four zero bytes.
            os.write(type == 3 ? result : 0);
            os.write(type == 3 || type == 7 ? source : 0);
            os.write(type == 3 || type == 7 ? reason : 0);
        }
    }

    /** P-DATA-TF (type 4): presentation data values, each a fragment of a command or data set. */
    static final class DataTf extends PDU {
        static final class PDV {
            final int id;
            final boolean command;
            final boolean last;
            final byte[] data;

            PDV(int id, boolean command, boolean last, byte[] data) {
                this.id = id;
                this.command = command;
                this.last = last;
                this.data = data;
            }
        }

        final ArrayList pdvs = new ArrayList();

        private DataTf(byte[] pdu, int length) throws DicomException {
            super((byte) 4);
            // Each PDV has a 4-byte length that counts the context id, the control byte and the
            // data, so l = 10 gives 8 data bytes; a length under 2 cannot hold those two bytes.
            for (int i = 0; i + 6 <= length; ) {
                int l = readInt(pdu, i);
                if (l < 2 || i + 4 + l > length)
                    throw new DicomException("ProtocoleViolation", "Invalid PDV length " + l);
                byte[] data = new byte[l - 2];
                System.arraycopy(pdu, i + 6, data, 0, data.length);
                // In the message control header, bit 0 marks a command fragment rather than data
                // set, and bit 1 marks the last fragment.
                int mch = pdu[i + 5];
                pdvs.add(new PDV(pdu[i + 4] & 0xFF, (mch & 1) != 0, (mch & 2) != 0, data));
                i += 4 + l;
            }
        }
    }
}

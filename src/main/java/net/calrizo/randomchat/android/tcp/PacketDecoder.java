package net.calrizo.randomchat.android.tcp;

import org.a.a.c.o;

/**
 * A frame is a 4-byte head length, a 4-byte body length, the head bytes, then the body bytes. For
 * example, head 3 and body 5 make a 16-byte frame.
 */
public class PacketDecoder extends org.a.a.d.a.a.a_2 {

    private int headLength = 0;
    private int bodyLength = 0;
    /**
     * Kept across calls, so a header already read is not read again while the body is still
     * incomplete.
     */
    private boolean headerRead;
    private final int prefixSize = 4;

    @Override
    protected Object a(o ctx, org.a.a.c.e_2 session, org.a.a.b.d_2 in) throws Exception {
        if (!headerRead) {
            if (in.d() < (prefixSize * 2)) {
                // null means wait for more bytes.
                return null;
            }
            int head = in.e();
            int body = in.e();
            if (head < 0 || body < 0) {
                throw new IllegalStateException("Invalid packet length: head=" + head + ", body=" + body);
            }
            headLength = head;
            bodyLength = body;
            headerRead = true;
        }

        // Summed as long so two large lengths cannot overflow int.
        if (in.d() < (long) headLength + (long) bodyLength) {
            return null;
        }

        byte[] head = new byte[headLength];
        byte[] body = new byte[bodyLength];
        head = in.e(headLength).o();
        body = in.e(bodyLength).o();

        Packet2 packet = new Packet2(head, body);
        // Reset for the next frame.
        headLength = 0;
        bodyLength = 0;
        headerRead = false;
        return packet;
    }
}

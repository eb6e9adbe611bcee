/*
 * Splits the incoming TCP byte stream into Packet objects. Each packet starts with two 4-byte
 * lengths (head, then body), followed by that many bytes of each. Returning null makes
 * FrameDecoder wait for more bytes, and the lengths already read stay in the fields across calls
 * until the whole packet has arrived.
 */
package net.calrizo.randomchat.android.tcp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class PacketDecoder extends FrameDecoder {

    private int headLength = 0;
    private int bodyLength = 0;
    private boolean headerRead;
    private final int prefixSize = 4;

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel session, ChannelBuffer in) throws Exception {
        if (!headerRead) {
            // Both lengths need 8 bytes; e.g. with 5 readable bytes nothing is consumed and
            // decoding waits.
            if (in.readableBytes() < (prefixSize * 2)) {
                return null;
            }
            int head = in.readInt();
            int body = in.readInt();
            // A negative length throws, and the exception reaches ClientHandler.exceptionCaught.
            if (head < 0 || body < 0) {
                throw new IllegalStateException("Invalid packet length: head=" + head + ", body=" + body);
            }
            headLength = head;
            bodyLength = body;
            headerRead = true;
        }

        // The sum is taken as long so large lengths cannot overflow; e.g. with head=3 and body=5
        // it waits until 8 payload bytes are readable.
        if (in.readableBytes() < (long) headLength + (long) bodyLength) {
            return null;
        }

        byte[] head = new byte[headLength];
        byte[] body = new byte[bodyLength];
        head = in.readBytes(headLength).array();
        body = in.readBytes(bodyLength).array();

        Packet packet = new Packet(head, body);
        // Cleared so that the next call starts by reading a new length prefix.
        headLength = 0;
        bodyLength = 0;
        headerRead = false;
        return packet;
    }
}

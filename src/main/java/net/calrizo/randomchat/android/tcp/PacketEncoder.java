/*
 * Turns each outgoing Packet into bytes: head length and body length as 4-byte ints, then the head
 * bytes, then the body bytes, which is the layout PacketDecoder reads. E.g. a 3-byte head and a
 * 5-byte body give a 16-byte buffer.
 */
package net.calrizo.randomchat.android.tcp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

public class PacketEncoder extends SimpleChannelDownstreamHandler {

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent event) throws Exception {
        // Any written message that is not a Packet fails this cast.
        Packet packet = (Packet) event.getMessage();
        ChannelBuffer buf = ChannelBuffers.buffer(8 + packet.getHeadLength() + packet.getBodyLength());
        buf.writeInt(packet.getHeadLength());
        buf.writeInt(packet.getBodyLength());
        buf.writeBytes(packet.getHead());
        // The body is written only when it has bytes, and this also covers a null body.
        if (packet.getBodyLength() > 0) {
            buf.writeBytes(packet.getBody());
        }
        Channels.write(ctx, event.getFuture(), buf);
    }
}

/*
 * Receives connection events from the Netty pipeline that TcpClient builds and passes them to the
 * TcpClient's listener. A connection maps to onActive, a close or any exception to onInactive, and
 * a decoded Packet to onMessage.
 */
package net.calrizo.randomchat.android.tcp;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ClientHandler extends SimpleChannelUpstreamHandler {

    private TcpClient client;

    public ClientHandler(TcpClient client) {
        this.client = client;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent event) throws Exception {
        // The listener hears onInactive before the base handler deals with the exception, whether
        // or not the channel then closes.
        client.getListener().onInactive(ctx);
        super.exceptionCaught(ctx, event);
    }

    // forwards decoded packets to the listener
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) throws Exception {
        // Messages that are not Packet are ignored.
        if (event.getMessage() instanceof Packet) {
            client.getListener().onMessage(ctx, event.getMessage());
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent event) throws Exception {
        // Called once the TCP connection is made, which can be well after TcpClient.connect has
        // returned.
        client.getListener().onActive(ctx);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent event) throws Exception {
        client.getListener().onInactive(ctx);
    }
}

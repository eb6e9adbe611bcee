package net.calrizo.randomchat.android.tcp;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Callbacks invoked by ClientHandler. onMessage always receives a Packet.
 */
public interface TcpListener {

    public void onActive(ChannelHandlerContext ctx);

    public void onMessage(ChannelHandlerContext ctx, Object obj);

    public void onInactive(ChannelHandlerContext ctx);
}

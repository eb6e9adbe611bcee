package net.calrizo.randomchat.android.tcp;

import org.a.a.c.o;

/**
 * Callbacks invoked by ClientHandler. onMessage always receives a Packet2.
 */
public interface TcpListener {

    public void onActive(o ctx);

    public void onMessage(o ctx, Object obj);

    public void onInactive(o ctx);
}

package net.calrizo.randomchat.android.tcp;

import org.a.a.c.ak;
import org.a.a.c.ao;
import org.a.a.c.as;
import org.a.a.c.o;
import org.a.a.c.v;

/**
 * Forwards connection events and decoded packets to the TcpClient's listener.
 */
public class ClientHandler extends as {

    private TcpClient client;

    public ClientHandler(TcpClient client) {
        this.client = client;
    }

    @Override
    public void a(o ctx, ak future) throws Exception {
        // The listener is told first, then default handling continues.
        client.getListener().onInactive(ctx);
        super.a(ctx, future);
    }

    // forwards decoded packets to the listener
    @Override
    public void a(o ctx, ao event) throws Exception {
        // Messages that are not Packet2 are ignored.
        if (event.c() instanceof Packet2) {
            client.getListener().onMessage(ctx, event.c());
        }
    }

    @Override
    public void a(o ctx, v future) throws Exception {
        client.getListener().onActive(ctx);
    }

    @Override
    public void b(o ctx, v cause) throws Exception {
        // This also reports onInactive, so a listener may get it more than once for one
        // connection.
        client.getListener().onInactive(ctx);
    }
}

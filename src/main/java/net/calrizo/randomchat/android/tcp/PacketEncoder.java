package net.calrizo.randomchat.android.tcp;

import org.a.a.c.ao;
import org.a.a.c.ar;
import org.a.a.c.o;
import org.a.a.c.x;

/**
 * Writes the frame PacketDecoder reads, with 8 bytes of lengths followed by the head and the body.
 */
public class PacketEncoder extends ar {

    @Override
    public void a(o ctx, ao event) throws Exception {
        Packet2 packet = (Packet2) event.c();
        org.a.a.b.d_2 buf = org.a.a.b.f.a(8 + packet.getHeadLength() + packet.getBodyLength());
        buf.f(packet.getHeadLength());
        buf.f(packet.getBodyLength());
        buf.a(packet.getHead());
        // An empty or null body writes only its zero length.
        if (packet.getBodyLength() > 0) {
            buf.a(packet.getBody());
        }
        x.a(ctx, event.b(), buf);
    }
}

/*
 * Keeps a single TCP client for the host and port that Xconf provides. connect starts a background
 * thread that builds a Netty bootstrap with encoder, decoder and ClientHandler, then starts the
 * connection and stores its channel. getStatus works out 0, 1 or 2 from that channel and the
 * connecting flag. send and disconnect act only on that state, and destroy clears the instance so
 * the next getInstance starts again.
 */
package net.calrizo.randomchat.android.tcp;

import android.app.Activity;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import net.calrizo.randomchat.android.common.Xconf;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Singleton TCP client connecting to the server configured in Xconf.
 */
public class TcpClient {

    /**
     * Set by the first successful getInstance and cleared by destroy; until then, later
     * getInstance calls ignore their listener argument.
     */
    private static TcpClient instance = null;

    private TcpListener listener;

    private ClientBootstrap connector;
    /**
     * Volatile because the connect thread writes it while send and getStatus read it on other
     * threads.
     */
    private volatile Channel session;
    private ChannelFuture connectFuture;
    /**
     * True from connect() until the connect thread stores a channel or fails; getStatus reports it
     * as 1.
     */
    private volatile boolean connecting = false;

    private String host;
    private int port;

    private TcpClient(String host, int port, TcpListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /**
     * Creates nothing and returns null when Xconf or its TCP server entry is missing, so a later
     * call tries again.
     */
    public static TcpClient getInstance(Activity activity, TcpListener listener) {
        if (TcpClient.instance == null) {
            Xconf xconf = Xconf.getInstance(activity);
            if (xconf == null || xconf.getTcpServer() == null) {
                return null;
            }
            String strHost = xconf.getTcpServer().getHost();
            int iPort = xconf.getTcpServer().getPort();
            TcpClient.instance = new TcpClient(strHost, iPort, listener);
        }

        return TcpClient.instance;
    }

    public void connect() {
        // 중복요청이면
        if (1 == getStatus()) {
            // A call made while connected (status 2) is not stopped here and goes on to replace
            // the session.
            return;
        }

        /**
         * start Connect ASYNC Thread for connect
         */
        synchronized (this) {
            // Set under the lock shared with the connect thread, so from here on getStatus sees 1
            // and no old channel.
            this.connecting = true;
            session = null;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Each connect builds a fresh bootstrap with its own two thread pools.
                connector = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
                connector.setPipelineFactory(new ChannelPipelineFactory() {
                    @Override
                    public ChannelPipeline getPipeline() throws Exception {
                        // A new decoder per channel keeps its partial-packet state per connection;
                        // the handler gets the static instance, so its listener is the one given
                        // when that instance was created.
                        return Channels.pipeline(new PacketEncoder(), new PacketDecoder(), new ClientHandler(TcpClient.instance));
                    }
                });

                // connect() returns a future without waiting, so the stored channel may not be
                // connected yet, and getStatus reports 2 only once it is.
                connectFuture = connector.connect(new  InetSocketAddress(host, port));
                synchronized (TcpClient.this) {
                    session = connectFuture.getChannel();
                    connecting = false;
                }
            }
        };
        Thread th = new Thread(r);
        // If building or starting the connection throws, the state goes back to 0 with no session
        // and no connect in progress.
        th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                synchronized (TcpClient.this) {
                    connecting = false;
                    session = null;
                }
            }
        });
        th.start();
    }

    public void send(Packet packet) {
        // Packets are dropped silently until a connect attempt has produced a channel.
        if (session == null) {
            return;
        }

        session.write(packet);
    }

    /**
     * @return 2 when connected, 1 while connecting, 0 when disconnected
     */
    public int getStatus() {
        if (session != null && session.isConnected()) {
            return 2;
        } else if (connecting) {
            return 1;
        } else {
            return 0;
        }
    }

    public void disconnect() {
        // Only a connected channel is closed; while connecting this does nothing.
        if (2 == getStatus()) {
            session.close();
        }
    }

    public void destroy() {
        disconnect();
        // Cleared so the next getInstance reads Xconf again and takes a new listener.
        instance = null;
    }

    public TcpListener getListener() {
        return listener;
    }
}

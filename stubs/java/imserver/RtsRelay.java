package imserver;

// Stand-in for the RTS data-tunnel server: a loopback relay (setting "stubs.rts.relay.host", default 127.0.0.1,
// port "stubs.rts.relay.port", default any free one) that checks each session token and passes tunnel bytes between members.

import com.netease.nimlib.rts.internal.RtsEngineImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RtsRelay {

    private static ServerSocket server;

    /** channel id → uid → its connection */
    private static final Map<Long, Map<Long, Conn>> rooms = new ConcurrentHashMap<>();

    private RtsRelay() {
    }

    static synchronized String address() {
        if (server == null || server.isClosed()) {
            try {
                String host = System.getProperty("stubs.rts.relay.host", "127.0.0.1");
                server = new ServerSocket(Integer.getInteger("stubs.rts.relay.port", 0), 50, InetAddress.getByName(host));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            final ServerSocket listening = server;
            Thread acceptor = new Thread("rts-relay") {
                @Override
                public void run() {
                    try {
                        while (true) {
                            new Conn(listening.accept()).start();
                        }
                    } catch (IOException ignored) {
                        // closed by shutdown
                    }
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
        }
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    static synchronized void shutdown() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        for (Map<Long, Conn> room : rooms.values()) {
            for (Conn conn : room.values()) {
                conn.kill();
            }
        }
        rooms.clear();
    }

    private static List<Conn> others(long channel, Conn self) {
        List<Conn> list = new ArrayList<>();
        Map<Long, Conn> room = rooms.get(channel);
        if (room != null) {
            for (Conn conn : room.values()) {
                if (conn != self) {
                    list.add(conn);
                }
            }
        }
        return list;
    }

    private static final class Conn extends Thread {
        private final Socket socket;
        private DataOutputStream out;
        private long channel, uid;

        Conn(Socket socket) {
            super("rts-relay-conn");
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            boolean registered = false;
            int reason = 1; // link lost
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (in.readUnsignedByte() != RtsEngineImpl.FRAME_AUTH) {
                    return;
                }
                channel = in.readLong();
                uid = in.readLong();
                String token = in.readUTF();
                Conn replaced = null;
                List<Conn> present;
                synchronized (this) {
                    if (!RtsServer.checkToken(channel, uid, token)) {
                        out.writeByte(RtsEngineImpl.FRAME_AUTH_RESULT);
                        out.writeInt(401);
                        out.writeUTF("token rejected");
                        out.flush();
                        return;
                    }
                    synchronized (rooms) {
                        Map<Long, Conn> room = rooms.get(channel);
                        if (room == null) {
                            room = new ConcurrentHashMap<>();
                            rooms.put(channel, room);
                        }
                        replaced = room.put(uid, this);
                        present = others(channel, this);
                    }
                    registered = true;
                    out.writeByte(RtsEngineImpl.FRAME_AUTH_RESULT);
                    out.writeInt(RtsEngineImpl.CODE_SUCCESS);
                    out.writeUTF("ok");
                    for (Conn conn : present) {
                        out.writeByte(RtsEngineImpl.FRAME_USER_JOIN);
                        out.writeLong(conn.uid);
                    }
                    out.flush();
                }
                if (replaced != null) {
                    replaced.kill(); // the same member came back (reconnect): the others keep it
                } else {
                    for (Conn conn : present) {
                        conn.send(RtsEngineImpl.FRAME_USER_JOIN, uid, null, 0);
                    }
                }
                while (true) {
                    int type = in.readUnsignedByte();
                    if (type == RtsEngineImpl.FRAME_BYE) {
                        reason = 0;
                        return;
                    }
                    if (type != RtsEngineImpl.FRAME_DATA) {
                        return;
                    }
                    long to = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    for (Conn conn : others(channel, this)) {
                        if (to == 0 || conn.uid == to) {
                            conn.send(RtsEngineImpl.FRAME_TUN_DATA, uid, data, 0);
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                kill();
                boolean removed = false;
                if (registered) {
                    synchronized (rooms) {
                        Map<Long, Conn> room = rooms.get(channel);
                        removed = room != null && room.remove(uid, this);
                    }
                }
                if (removed) {
                    for (Conn conn : others(channel, this)) {
                        conn.send(RtsEngineImpl.FRAME_USER_LEAVE, uid, null, reason);
                    }
                }
            }
        }

        synchronized void send(int type, long uid, byte[] data, int reason) {
            try {
                out.writeByte(type);
                out.writeLong(uid);
                if (type == RtsEngineImpl.FRAME_USER_LEAVE) {
                    out.writeInt(reason);
                } else if (type == RtsEngineImpl.FRAME_TUN_DATA) {
                    out.writeInt(data.length);
                    out.write(data);
                }
                out.flush();
            } catch (IOException e) {
                kill();
            }
        }

        void kill() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

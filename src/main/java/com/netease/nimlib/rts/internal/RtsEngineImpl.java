package com.netease.nimlib.rts.internal;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * 数据通道引擎：连到数据服务器 (host:port)，用会话令牌鉴权，收发通道数据；回调都在主线程。
 * 帧：一个类型字节，后接各类型的字段。
 */
public final class RtsEngineImpl implements RtsEngine {
    /** 客户端 → 服务器：AUTH(long channelId, long uid, UTF token)，DATA(long toUid, int len, bytes)，BYE */
    public static final int FRAME_AUTH = 1, FRAME_DATA = 2, FRAME_BYE = 3;
    /** 服务器 → 客户端：AUTH_RESULT(int code, UTF msg)，USER_JOIN(long uid)，USER_LEAVE(long uid, int reason)，TUN_DATA(long fromUid, int len, bytes) */
    public static final int FRAME_AUTH_RESULT = 11, FRAME_USER_JOIN = 12, FRAME_USER_LEAVE = 13, FRAME_TUN_DATA = 14;
    public static final int CODE_SUCCESS = 200, CODE_UNREACHABLE = 408;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Handler handler;
    private final RtsEngineListener listener;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rts-sender");
            thread.setDaemon(true);
            return thread;
        }
    });
    private RtsConnectParams params;
    private volatile Link link;
    private boolean disposed;

    public RtsEngineImpl(Context context, RtsEngineListener listener, String logDir) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    @Override
    public synchronized boolean start(RtsConnectParams params) {
        if (disposed || link != null || params == null || parseAddress(params.serverAddress) == null) {
            return false;
        }
        this.params = params;
        connect(null);
        return true;
    }

    @Override
    public synchronized void reconnect() {
        if (!disposed && params != null) {
            connect(link);
        }
    }

    @Override
    public synchronized void stop() {
        final Link old = link;
        link = null;
        params = null;
        if (old != null) {
            execute(new Runnable() {
                @Override
                public void run() {
                    old.close(true);
                }
            });
        }
    }

    @Override
    public synchronized void dispose() {
        stop();
        disposed = true;
        sender.shutdown();
    }

    @Override
    public boolean sendData(byte[] data, int length, final long toUid) {
        final Link current = link;
        if (current == null || !current.authed || data == null || length < 0 || length > data.length) {
            return false;
        }
        final byte[] copy = Arrays.copyOf(data, length);
        return execute(new Runnable() {
            @Override
            public void run() {
                current.sendData(toUid, copy);
            }
        });
    }

    private boolean execute(Runnable task) {
        try {
            sender.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void connect(Link previous) {
        link = new Link(params, previous);
        link.start();
    }

    private static InetSocketAddress parseAddress(String address) {
        if (address == null) {
            return null;
        }
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            return InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void post(final Link from, final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (from == link) {
                    event.run();
                }
            }
        });
    }

    private final class Link extends Thread {
        private final RtsConnectParams params;
        private final Link previous;
        private final Socket socket = new Socket();
        private DataOutputStream out;
        private volatile boolean authed;
        private volatile boolean closed;

        Link(RtsConnectParams params, Link previous) {
            super("rts-link-" + params.channelId);
            setDaemon(true);
            this.params = params;
            this.previous = previous;
        }

        @Override
        public void run() {
            DataInputStream in;
            try {
                InetSocketAddress address = parseAddress(params.serverAddress);
                socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), CONNECT_TIMEOUT_MS);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                synchronized (this) {
                    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                }
            } catch (IOException e) {
                if (!closed) {
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnectError(CODE_UNREACHABLE);
                        }
                    });
                }
                close(false);
                return;
            }
            post(this, new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
            try {
                synchronized (this) {
                    out.writeByte(FRAME_AUTH);
                    out.writeLong(params.channelId);
                    out.writeLong(Long.parseLong(params.userId));
                    out.writeUTF(params.token == null ? "" : params.token);
                    out.flush();
                }
                if (in.readUnsignedByte() != FRAME_AUTH_RESULT) {
                    throw new IOException("unexpected frame");
                }
                final int code = in.readInt();
                final String message = in.readUTF();
                authed = code == CODE_SUCCESS;
                if (authed && previous != null) {
                    previous.close(false);
                }
                post(this, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthResult(code, message);
                    }
                });
                if (!authed) {
                    close(false);
                    return;
                }
                while (true) {
                    int type = in.readUnsignedByte();
                    final long uid = in.readLong();
                    if (type == FRAME_USER_JOIN) {
                        post(this, new Runnable() {
                            @Override
                            public void run() {
                                listener.onUserJoin(uid);
                            }
                        });
                    } else if (type == FRAME_USER_LEAVE) {
                        final int reason = in.readInt();
                        post(this, new Runnable() {
                            @Override
                            public void run() {
                                listener.onUserLeave(uid, reason);
                            }
                        });
                    } else if (type == FRAME_TUN_DATA) {
                        final byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        post(this, new Runnable() {
                            @Override
                            public void run() {
                                listener.onTunData(data, data.length, uid);
                            }
                        });
                    } else {
                        throw new IOException("unknown frame " + type);
                    }
                }
            } catch (IOException | NumberFormatException e) {
                authed = false; // no data until a link is authorised again
                if (!closed) {
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisconnectServer();
                        }
                    });
                }
                close(false);
            }
        }

        synchronized void sendData(long toUid, byte[] data) {
            if (closed || out == null) {
                return;
            }
            try {
                out.writeByte(FRAME_DATA);
                out.writeLong(toUid);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close(); // the reader reports the lost link
                } catch (IOException ignored) {
                }
            }
        }

        synchronized void close(boolean bye) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (bye && out != null) {
                    out.writeByte(FRAME_BYE);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

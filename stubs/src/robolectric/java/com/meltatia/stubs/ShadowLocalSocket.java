// Stand-in for Android's LocalSocket, which Robolectric can't create: a Robolectric shadow that
// connects by name to an endpoint registered in this process, over in-memory pipes.
package com.meltatia.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    /**
     * The server side of a connection: it runs on a thread of its own until it returns.
     */
    public interface Endpoint {
        void accept(InputStream input, OutputStream output) throws IOException;
    }

    private static final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    private Pipe toServer;
    private Pipe toClient;

    public static void register(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        Endpoint endpoint = endpoints.get(address.getName());
        if (endpoint == null) {
            throw new IOException("Connection refused: " + address.getName());
        }
        toServer = new Pipe();
        toClient = new Pipe();
        Thread thread = new Thread(() -> {
            try {
                endpoint.accept(toServer.input, toClient.output);
            } catch (IOException e) {
                // The connection ended.
            } finally {
                toClient.close();
            }
        }, "LocalSocket " + address.getName());
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        connected();
        return toServer.output;
    }

    @Implementation
    protected void setReceiveBufferSize(int size) {
    }

    @Implementation
    protected void setSendBufferSize(int size) {
    }

    @Implementation
    protected void close() {
        if (toClient != null) {
            toServer.close();
            toClient.close();
        }
    }

    private Pipe connected() throws IOException {
        if (toClient == null) {
            throw new IOException("socket not connected");
        }
        return toClient;
    }

    /**
     * One direction of a connection: what the output takes, the input gives, in order.
     */
    private static class Pipe {

        private byte[] data = new byte[0];
        private boolean closed;

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Pipe.this) {
                    while (data.length == 0 && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (data.length == 0) {
                        return -1;
                    }
                    int count = Math.min(length, data.length);
                    System.arraycopy(data, 0, buffer, offset, count);
                    data = java.util.Arrays.copyOfRange(data, count, data.length);
                    return count;
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return data.length;
                }
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) {
                        throw new IOException("Broken pipe");
                    }
                    byte[] joined = java.util.Arrays.copyOf(data, data.length + length);
                    System.arraycopy(buffer, offset, joined, data.length, length);
                    data = joined;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}

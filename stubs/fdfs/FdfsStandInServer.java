/*
 * Stand-in for a FastDFS tracker and storage server, which can't be had here: one server on one
 * port that answers the part of the FastDFS protocol the served Java client (org.csource.fastdfs)
 * uses for FastDfsFactory: the tracker's query for a storage to store to and to fetch from, the
 * storage's upload and download of a file, and the quit a client sends when it closes. Uploaded
 * files are kept in memory. Run: java fdfs.FdfsStandInServer PORT
 */
package fdfs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FdfsStandInServer implements Closeable {
    private static final byte CMD_QUIT = 82;
    private static final byte CMD_QUERY_STORE = 101;
    private static final byte CMD_QUERY_FETCH = 102;
    private static final byte CMD_UPLOAD = 11;
    private static final byte CMD_DOWNLOAD = 14;
    private static final byte CMD_RESP = 100;
    private static final byte ENOENT = 2;
    private static final byte EINVAL = 22;
    private static final int GROUP_LEN = 16;
    private static final int IP_LEN = 15;
    private static final int EXT_LEN = 6;
    private static final String GROUP = "group1";

    private final ServerSocket server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong sequence = new AtomicLong();

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public FdfsStandInServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "fdfs-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        FdfsStandInServer server = new FdfsStandInServer(Integer.parseInt(args[0]));
        System.out.println("FastDFS stand-in listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "fdfs-stand-in-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Each package is an 8-byte big-endian body length, a command byte, a status byte and the body.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                long length = in.readLong();
                byte cmd = in.readByte();
                in.readByte();
                byte[] body = new byte[(int) length];
                in.readFully(body);
                switch (cmd) {
                    case CMD_QUIT:
                        return;
                    case CMD_QUERY_STORE:
                    case CMD_QUERY_FETCH:
                        reply(out, (byte) 0, storage(s, cmd == CMD_QUERY_STORE));
                        break;
                    case CMD_UPLOAD:
                        reply(out, (byte) 0, upload(body));
                        break;
                    case CMD_DOWNLOAD:
                        // offset (8), byte count (8), group (16), file name; the whole file is sent
                        String id = text(body, 16, GROUP_LEN) + "/" + new String(body, 16 + GROUP_LEN,
                                body.length - 16 - GROUP_LEN, StandardCharsets.UTF_8);
                        byte[] data = files.get(id);
                        reply(out, data == null ? ENOENT : 0, data);
                        break;
                    default:
                        reply(out, EINVAL, null);
                }
            }
        } catch (EOFException e) {
            // the client closed without quitting
        } catch (IOException e) {
            System.err.println("FastDFS stand-in: " + e);
        }
    }

    /**
     * Group, IP and port of this server; a store answer adds the store path index.
     */
    private byte[] storage(Socket s, boolean store) {
        ByteBuffer answer = ByteBuffer.allocate(GROUP_LEN + IP_LEN + 8 + (store ? 1 : 0));
        answer.put(fixed(GROUP, GROUP_LEN)).put(fixed(s.getLocalAddress().getHostAddress(), IP_LEN));
        answer.putLong(getPort());
        return answer.array();
    }

    /**
     * Body: store path index (1), file size (8), extension (6), the file. Answers group and name.
     */
    private byte[] upload(byte[] body) {
        int size = (int) ByteBuffer.wrap(body, 1, 8).getLong();
        String ext = text(body, 9, EXT_LEN);
        String name = String.format("M00/00/00/%016x", sequence.incrementAndGet()) + (ext.isEmpty() ? "" : "." + ext);
        int start = 9 + EXT_LEN;
        files.put(GROUP + "/" + name, Arrays.copyOfRange(body, start, start + size));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(GROUP_LEN + nameBytes.length).put(fixed(GROUP, GROUP_LEN)).put(nameBytes).array();
    }

    private static void reply(OutputStream out, byte status, byte[] body) throws IOException {
        int length = status == 0 ? body.length : 0;
        out.write(ByteBuffer.allocate(10).putLong(length).put(CMD_RESP).put(status).array());
        if (length > 0) {
            out.write(body);
        }
        out.flush();
    }

    private static byte[] fixed(String value, int length) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
    }

    private static String text(byte[] body, int offset, int length) {
        return new String(body, offset, length, StandardCharsets.UTF_8).trim();
    }
}

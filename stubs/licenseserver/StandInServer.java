/*
 * Stand-in for a licence server (no outside code is replaced; there is no real server here). It
 * speaks the project's own wire format (com.app.core.block, see DefaultCodec and SlashCodec), serves
 * the FEATURE/INCREMENT lines of a licence file and ALWAYS refuses a checkout: an unknown feature with
 * status -5, a known one with -4 (65552); before refusing a node-locked line it asks the client for that
 * host-id kind (65567). Loopback only: it binds 127.0.0.1 and its redirect names 127.0.0.1.
 *
 *   java -cp target/classes licenseserver.StandInServer 27000 file.lic
 */
package licenseserver;

import com.app.core.block.DefaultCodec;
import com.app.core.block.SlashCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StandInServer {
    private static final String LOOPBACK = "127.0.0.1";
    private static final int HEADER = 12;

    private final List lines = new ArrayList();      // FEATURE/INCREMENT lines, continuations joined
    private final List serverIds = new ArrayList();  // the host ids of the SERVER lines
    private final ServerSocket main;
    private final ServerSocket vendor;
    private final List clients = new ArrayList();
    private final int mode;

    /** What the stand-in has seen, for tests. */
    public volatile int redirects, secureHeaders, checkouts;
    public volatile String vendorReply;

    /**
     * @param port the first port (0: a free one); the vendor port is always a free one
     * @param licenceText the licence file's text
     * @param mode the codec mode the headers are answered with: 3 plain, 4 hybrid
     */
    public StandInServer(int port, String licenceText, int mode) throws IOException {
        this.mode = mode;
        for (String l : licenceText.replace("\\\r\n", " ").replace("\\\n", " ").split("\r?\n")) {
            String t = l.trim();
            if (t.regionMatches(true, 0, "FEATURE ", 0, 8) || t.regionMatches(true, 0, "INCREMENT ", 0, 10)) {
                lines.add(t);
            }
            else if (t.regionMatches(true, 0, "SERVER ", 0, 7)) {
                serverIds.add(t.split("\\s+")[2]);
            }
        }
        InetAddress lo = InetAddress.getByName(LOOPBACK);
        main = new ServerSocket(port, 50, lo);
        vendor = new ServerSocket(0, 50, lo);
        accept(main, true);
        accept(vendor, false);
    }

    public int getPort() {
        return main.getLocalPort();
    }

    public int getVendorPort() {
        return vendor.getLocalPort();
    }

    public void close() throws IOException {
        main.close();
        vendor.close();
        synchronized (clients) {
            for (Object c : clients) {
                ((Conn) c).socket.close();
            }
        }
    }

    /** Pushes a notification (65881) about a feature to every connected client. */
    public void notifyClients(String feature, String text) throws IOException {
        synchronized (clients) {
            for (Object c : clients) {
                ((Conn) c).send(65881, feature, text);
            }
        }
    }

    private void accept(ServerSocket ss, boolean redirect) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Conn c = new Conn(s);
                    if (!redirect) {
                        synchronized (clients) {
                            clients.add(c);
                        }
                    }
                    Thread w = new Thread(() -> c.serve(redirect), "stand-in client");
                    w.setDaemon(true);
                    w.start();
                }
                catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in accept " + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private static String name(String line) {
        return line.split("\\s+")[1];
    }

    // the host-id kind (HostId code) a HOSTID= field asks for, or 0 when the line is not node-locked
    private static int hostKind(String line) {
        int i = line.toUpperCase().indexOf(" HOSTID=");
        if (i < 0) {
            return 0;
        }
        String v = line.substring(i + 8).split("\\s+")[0].replace("\"", "").toUpperCase();
        String[] kinds = {"USER", "HOSTNAME", "DISPLAY", "INTERNET", "ETHER", "ID"};
        for (int k = 0; k < kinds.length; k++) {
            if (v.startsWith(kinds[k] + "=")) {
                return 4 + k;
            }
        }
        return v.matches("[0-9A-F]{12}") ? 1 : 0;
    }

    private final class Conn {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        byte mark = 0x2a;
        int key;
        final Set queried = new HashSet();

        Conn(Socket s) throws IOException {
            socket = s;
            s.setSoTimeout(60000);
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        void serve(boolean redirect) {
            try {
                while (true) {
                    byte[] head = new byte[HEADER];
                    new DataInputStream(in).readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head);
                    byte[] data = new byte[HEADER + h.getInt(6)];
                    System.arraycopy(head, 0, data, 0, HEADER);
                    new DataInputStream(in).readFully(data, HEADER, data.length - HEADER);
                    mark = head[0];
                    if (mark == 0x2f) {
                        ((SlashCodec) SlashCodec.getInstance()).scramble(data, key);
                    }
                    int type = h.getInt(2);
                    ByteBuffer b = ByteBuffer.wrap(data, HEADER, data.length - HEADER);
                    if (redirect) {
                        redirects++;
                        send(65553, LOOPBACK, vendor.getLocalPort());
                        break;
                    }
                    if (type == 3 || type == 4) {
                        if (mark == 0x2f) {
                            secureHeaders++;
                        }
                        send(65561, (byte) mode, 11, 0, "stand-in");
                    }
                    else if (!b.hasRemaining()) {
                        send(65557);  // heartbeat: keep-alive
                    }
                    else {
                        answer((char) b.get(), b);
                    }
                }
            }
            catch (IOException e) {
                // client gone
            }
            finally {
                synchronized (clients) {
                    clients.remove(this);
                }
                try {
                    socket.close();
                }
                catch (IOException ignore) {
                }
            }
        }

        void answer(char op, ByteBuffer b) throws IOException {
            switch (op) {
                case 'C': {   // challenge: unmix the words with the key, give them back as CodecUtil expects
                    int k = b.getInt();
                    b.getLong();
                    byte[][] r = new byte[4][];
                    int first = 0;
                    for (int i = 0; i < 4; i++) {
                        int w = com.app.core.block.CodecUtil.unmixWord(DefaultCodec.readBytes(b), k);
                        if (i == 0) {
                            first = w;
                        }
                        r[i] = new byte[8];
                        com.app.core.block.CodecUtil.fillBytes(r[i], 0, 8, w ^ 0x12ff210);
                        com.app.core.block.CodecUtil.rotateBytes(r[i], -k);
                    }
                    send(65537, r[0], r[1], r[2], r[3]);
                    key = first;
                    break;
                }
                case 'T': {
                    byte kind = b.get();
                    String name = DefaultCodec.readText(b);
                    String value = DefaultCodec.readText(b);
                    if (kind == 0x6c) {
                        Set names = new LinkedHashSet();
                        for (Object l : lines) {
                            names.add(name((String) l));
                        }
                        send(65562, String.join(" ", names).getBytes(StandardCharsets.ISO_8859_1));
                    }
                    else if (kind == 0x6b) {   // page n of the lines named so: "<next page>\n<line>", then NOMORE
                        int page = value.length() > 2 ? Integer.parseInt(value.substring(2), 16) : 0;
                        List named = named(name);
                        String t = page < named.size() ? Integer.toHexString(page + 1) + "\n" + named.get(page) + "\n" : "NOMORE";
                        send(65562, t.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    else {   // "<server host ids>\n<line>": counted lines are signed with their servers
                        for (Object l : named(name)) {
                            if (value.length() == 0 || ((String) l).contains(value)) {
                                send(65562, (String.join(" ", serverIds) + "\n" + l).getBytes(StandardCharsets.ISO_8859_1));
                                return;
                            }
                        }
                        send(65552, -5);
                    }
                    break;
                }
                case 'O': {
                    checkouts++;
                    List named = named(DefaultCodec.readText(b));
                    int kind = named.isEmpty() ? 0 : hostKind((String) named.get(0));
                    if (kind != 0 && queried.add(named.get(0))) {
                        send(65567, kind, 0);
                    }
                    else {
                        send(65552, named.isEmpty() ? -5 : -4);
                    }
                    break;
                }
                case 'V':
                    b.getInt();
                    vendorReply = DefaultCodec.readText(b);
                    send(65561);
                    break;
                default:   // check-in, project: acknowledged
                    send(65561);
            }
        }

        List named(String name) {
            List r = new ArrayList();
            for (Object l : lines) {
                if (name((String) l).equals(name)) {
                    r.add(l);
                }
            }
            return r;
        }

        // one frame in the codec the client last used, the body scrambled with the session key under mode 4
        synchronized void send(int type, Object... fields) throws IOException {
            byte[] body = DefaultCodec.fields(fields);
            byte[] data = new byte[HEADER + body.length];
            System.arraycopy(body, 0, data, HEADER, body.length);
            ByteBuffer.wrap(data).put(mark).put((byte) 1).putInt(type).putInt(body.length).putShort((short) DefaultCodec.checksum(data));
            if (mark == 0x2f) {
                ((SlashCodec) SlashCodec.getInstance()).scramble(data, key);
            }
            out.write(data);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <port> <licence file>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.ISO_8859_1);
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), text, 3);
        System.out.println("stand-in licence server on " + LOOPBACK + ":" + s.getPort() + ", vendor port " + s.getVendorPort());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }
}

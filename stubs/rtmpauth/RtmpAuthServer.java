/*
 * Stand-in for an RTMP server that asks for Adobe's authentication (authmod=adobe), which no
 * registry serves here. Start it with its port, the user name and the password it accepts:
 *
 *   java stubs/rtmpauth/RtmpAuthServer.java 1936 bob secret
 *
 * It does the RTMP handshake and refuses a connect without credentials ("authmod=adobe"), answers
 * "authmod=adobe&user=<name>" with "reason=needauth" and its own salt, challenge and opaque (or
 * "reason=nosuchuser"), and checks a response
 * base64(md5(base64(md5(user + salt + password)) + opaque + client challenge)) for real
 * ("reason=authfailed" when it does not match). An accepted client may create a stream and publish;
 * the audio and video messages it receives are counted and printed when the client leaves.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtmpAuthServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String user;
    private static String password;
    private static final String SALT = token();
    /** The opaque value last handed to the user name, which its response must be built on. */
    private static final Map<String, String> OPAQUES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("rtmp auth server listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static String token() {
        return String.format("%08x", RANDOM.nextInt());
    }

    // ---- one client ----

    private static void serve(Socket socket) {
        Connection connection = new Connection(socket);
        try (socket) {
            connection.run();
        } catch (IOException e) {
            // the client left
        }
        if (connection.published) {
            System.out.println("published: audio " + connection.audio + " video " + connection.video);
        }
    }

    static class Connection {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        int inChunkSize = 128;
        final Map<Integer, int[]> headers = new HashMap<>(); // csid -> {timestamp, length, type, streamId}
        final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        boolean accepted = false, published = false;
        int audio = 0, video = 0;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            handshake();
            while (true) {
                readChunk();
            }
        }

        void handshake() throws IOException {
            in.readUnsignedByte();
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            byte[] s1 = new byte[1536];
            RANDOM.nextBytes(s1);
            System.arraycopy(new byte[8], 0, s1, 0, 8);
            out.write(3);
            out.write(s1);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
        }

        void readChunk() throws IOException {
            int first = in.readUnsignedByte();
            int fmt = first >> 6;
            int csid = first & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            int[] header = headers.computeIfAbsent(csid, k -> new int[4]);
            // Type-3 chunks reuse the stored header, as the RTMP specification says. But the
            // extended timestamp that the specification repeats on them, after a header that
            // carried one, is not read here.
            if (fmt <= 2) {
                int timestamp = read24();
                if (fmt <= 1) {
                    header[1] = read24();
                    header[2] = in.readUnsignedByte();
                    if (fmt == 0) {
                        header[3] = Integer.reverseBytes(in.readInt());
                    }
                }
                if (timestamp == 0xffffff) {
                    timestamp = in.readInt();
                }
                header[0] = fmt == 0 ? timestamp : header[0] + timestamp;
            }
            ByteArrayOutputStream body = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
            byte[] piece = new byte[Math.min(inChunkSize, header[1] - body.size())];
            in.readFully(piece);
            body.write(piece);
            if (body.size() == header[1]) {
                partial.remove(csid);
                onMessage(header[2], body.toByteArray());
            }
        }

        int read24() throws IOException {
            return in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        }

        /**
         * Only set-chunk-size, audio, video and AMF0 commands are handled. Acknowledgements,
         * window size, user control messages and AMF3 commands (type 17) are ignored, unlike a
         * full RTMP server.
         */
        void onMessage(int type, byte[] body) throws IOException {
            if (type == 1) {
                inChunkSize = (body[0] & 0x7f) << 24 | (body[1] & 0xff) << 16 | (body[2] & 0xff) << 8 | body[3] & 0xff;
            } else if (type == 8 && published) {
                audio++;
            } else if (type == 9 && published) {
                video++;
            } else if (type == 20) {
                List<Object> command = new Amf(body).readAll();
                onCommand((String) command.get(0), (Double) command.get(1), command);
            }
        }

        @SuppressWarnings("unchecked")
        void onCommand(String name, double transaction, List<Object> command) throws IOException {
            if (name.equals("connect")) {
                String app = String.valueOf(((Map<String, Object>) command.get(2)).get("app"));
                String refusal = authenticate(app);
                if (refusal != null) {
                    send(3, 0, "_error", transaction, null, status("error", "NetConnection.Connect.Rejected", refusal));
                    socket.close();
                    return;
                }
                accepted = true;
                // The RTMP specification's connect sequence has the server also send Window
                // Acknowledgement Size, Set Peer Bandwidth and Stream Begin, which this stub never
                // sends. createStream always answers stream 1, and commands other than connect,
                // createStream and publish get no reply.
                send(3, 0, "_result", transaction, null, status("status", "NetConnection.Connect.Success", "Connection succeeded."));
            } else if (!accepted) {
                socket.close();
            } else if (name.equals("createStream")) {
                send(3, 0, "_result", transaction, null, 1.0);
            } else if (name.equals("publish")) {
                published = true;
                send(5, 1, "onStatus", 0.0, null, status("status", "NetStream.Publish.Start", "Publishing."));
            }
        }

        /** null when the connect's app query proves the credentials, else the refusal's description. */
        String authenticate(String app) {
            Map<String, String> query = new HashMap<>();
            int mark = app.indexOf('?');
            if (mark >= 0) {
                for (String pair : app.substring(mark + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            String reject = "[ AccessManager.Reject ] : [ authmod=adobe ] : ";
            if (!"adobe".equals(query.get("authmod")) || query.get("user") == null) {
                return "[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ";
            }
            String name = query.get("user");
            if (!name.equals(user)) {
                return reject + "?reason=nosuchuser&opaque=";
            }
            if (query.get("response") == null) {
                String challenge = token();
                String opaque = token();
                synchronized (OPAQUES) {
                    OPAQUES.put(name, opaque);
                }
                return reject + "?reason=needauth&user=" + name + "&salt=" + SALT + "&challenge=" + challenge + "&opaque=" + opaque;
            }
            String opaque;
            synchronized (OPAQUES) {
                opaque = OPAQUES.remove(name);
            }
            String expected = base64Md5(base64Md5(name + SALT + password) + opaque + query.get("challenge"));
            return opaque != null && expected.equals(query.get("response")) ? null : reject + "?reason=authfailed&opaque=";
        }

        Map<String, Object> status(String level, String code, String description) {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("level", level);
            status.put("code", code);
            status.put("description", description);
            return status;
        }

        /** Sends an AMF0 command message on the chunk stream, in chunks of 128 bytes. */
        void send(int csid, int streamId, Object... values) throws IOException {
            ByteArrayOutputStream amf = new ByteArrayOutputStream();
            for (Object value : values) {
                Amf.write(amf, value);
            }
            byte[] body = amf.toByteArray();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(csid);
            message.write(new byte[] {0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, 20,
                    (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)});
            for (int pos = 0; pos < body.length; pos += 128) {
                if (pos > 0) {
                    message.write(0xc0 | csid);
                }
                message.write(body, pos, Math.min(128, body.length - pos));
            }
            out.write(message.toByteArray());
            out.flush();
        }
    }

    static String base64Md5(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- AMF0 ----

    static class Amf {
        final byte[] data;
        int pos = 0;

        Amf(byte[] data) {
            this.data = data;
        }

        List<Object> readAll() {
            List<Object> values = new ArrayList<>();
            while (pos < data.length) {
                values.add(read());
            }
            return values;
        }

        Object read() {
            int type = data[pos++];
            // Only number, boolean, string, object and ECMA array markers are decoded. Any other
            // marker gives null without skipping its payload, so only payload-free markers such as
            // null (5) and undefined (6) keep the rest of the body aligned, unlike a full AMF0
            // decoder.
            switch (type) {
                case 0:
                    long bits = 0;
                    for (int i = 0; i < 8; i++) {
                        bits = bits << 8 | (data[pos++] & 0xff);
                    }
                    return Double.longBitsToDouble(bits);
                case 1:
                    return data[pos++] != 0;
                case 2:
                    return string();
                case 3:
                    return object();
                case 8:
                    pos += 4;
                    return object();
                default:
                    return null;
            }
        }

        String string() {
            int length = (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
            String text = new String(data, pos + 2, length, StandardCharsets.UTF_8);
            pos += 2 + length;
            return text;
        }

        Map<String, Object> object() {
            Map<String, Object> object = new LinkedHashMap<>();
            while (!(data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 9)) {
                String key = string();
                object.put(key, read());
            }
            pos += 3;
            return object;
        }

        @SuppressWarnings("unchecked")
        static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(5);
            } else if (value instanceof Double) {
                out.write(0);
                long bits = Double.doubleToLongBits((Double) value);
                for (int i = 7; i >= 0; i--) {
                    out.write((int) (bits >> (8 * i)));
                }
            } else if (value instanceof String) {
                out.write(2);
                writeString(out, (String) value);
            } else {
                out.write(3);
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    writeString(out, entry.getKey());
                    write(out, entry.getValue());
                }
                out.write(new byte[] {0, 0, 9}, 0, 3);
            }
        }

        static void writeString(ByteArrayOutputStream out, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length >> 8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
    }
}

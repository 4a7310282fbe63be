/*
 * Opens a unix-socket connection to the D-Bus session bus and makes blocking method calls with
 * string arguments over it. openSessionBus gets candidate addresses from sessionBusAddresses and
 * tries them in order. For each it creates a socket, connects, authenticates, then sends Hello
 * through call; the first endpoint where all of these succeed is returned. call encodes a request
 * with methodCall, sends it, and reads messages until it finds the reply carrying its serial.
 * Reading goes through fill and take over the shared buffer in/inLength, then through parseMessage
 * and Reader. The handshake must finish before any call, and the serial and buffer fields are
 * changed without locking.
 */
package com.daltador.media;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small slice of the D-Bus wire protocol the Linux source needs. Only the
 * <em>socket</em> calls go through libc ({@link LibC}); encoding messages, the
 * authentication handshake and parsing replies are written out by hand.
 */
final class DbusConnection implements Closeable {

    /** Minimal libc view: the socket syscalls, and the calling user's id. */
    public interface LibC extends Library {
        int socket(int domain, int type, int protocol);
        int connect(int fd, Pointer addr, int addrlen);
        NativeLong send(int fd, Pointer buf, NativeLong len, int flags);
        NativeLong recv(int fd, Pointer buf, NativeLong len, int flags);
        /**
         * Takes an array of struct pollfd; this class always passes the single 8-byte entry held
         * in pollFd.
         */
        int poll(Pointer fds, NativeLong nfds, int timeoutMillis);
        int close(int fd);
        /**
         * Returns the unsigned uid_t in a Java int; openSessionBus masks it back to its unsigned
         * value.
         */
        int getuid();
    }

    /**
     * Used both as the destination and as the interface name of the Hello call.
     */
    static final String BUS_NAME = "org.freedesktop.DBus";
    static final String BUS_PATH = "/org/freedesktop/DBus";

    private static final int AF_UNIX = 1, SOCK_STREAM = 1;
    /** Linux's "set close-on-exec when creating" flag, folded into the type. */
    private static final int SOCK_CLOEXEC = 0x80000;
    /**
     * Makes send on a connection the peer has closed fail with an error instead of raising
     * SIGPIPE.
     */
    private static final int MSG_NOSIGNAL = 0x4000;
    private static final short POLLIN = 0x1;
    /**
     * Interrupted-syscall errno: send and fill retry the call instead of failing.
     */
    private static final int EINTR = 4;
    /**
     * Size of sun_path in struct sockaddr_un, which bounds the address connect can pass.
     */
    private static final int SUN_PATH_SIZE = 108;

    // D-Bus message constants.
    private static final byte METHOD_CALL = 1, METHOD_RETURN = 2, ERROR = 3;
    private static final byte FLAG_NO_AUTO_START = 0x2;
    /**
     * Header-field codes from the D-Bus spec; parseMessage ignores any code not named here.
     */
    private static final int FIELD_PATH = 1, FIELD_INTERFACE = 2, FIELD_MEMBER = 3,
                             FIELD_ERROR_NAME = 4, FIELD_REPLY_SERIAL = 5,
                             FIELD_DESTINATION = 6, FIELD_SIGNATURE = 8;

    /** Guards against a runaway length field exhausting memory. */
    private static final int MAX_MESSAGE_BYTES = 8 * 1024 * 1024;
    /** Deepest nesting the decoder allows. */
    private static final int MAX_DEPTH = 64;

    /**
     * Size of the native staging buffer io and the starting size of the input buffer in.
     */
    private static final int IO_CHUNK = 65536;
    private final LibC libc;
    private final int fd;
    /**
     * Native staging buffer: send copies outgoing bytes into it, and recv fills it before the
     * bytes are copied into in.
     */
    private final Memory io = new Memory(IO_CHUNK);
    /** One reusable pollFd: int fd; short events; short revents. */
    private final Memory pollFd = new Memory(8);

    /**
     * Received bytes not yet consumed occupy in[0, inLength); fill grows the array and never
     * shrinks it, and take shifts the remainder to the front.
     */
    private byte[] in = new byte[IO_CHUNK];
    private int inLength;
    /**
     * Last serial sent; pre-incremented in call, so Hello goes out with serial 1 and no message
     * ever uses 0.
     */
    private int serial;
    /**
     * Makes close idempotent, so the descriptor is released only once.
     */
    private boolean closed;

    private DbusConnection(LibC libc, int fd) {
        this.libc = libc;
        this.fd = fd;
    }

    /**
     * Connects to the user's session bus and authenticates, ready to call. Throws
     * when no candidate address yields a working connection.
     */
    static DbusConnection openSessionBus(long timeoutMillis) throws IOException {
        LibC libc = Native.loadLibrary("c", LibC.class);
        // Masking keeps large uids positive: a raw int of -2 becomes 4294967294.
        long uid = libc.getuid() & 0xFFFFFFFFL;
        List<UnixAddress> addresses = sessionBusAddresses(
                System.getenv("DBUS_SESSION_BUS_ADDRESS"),
                System.getenv("XDG_RUNTIME_DIR"), uid);
        if (addresses.isEmpty()) {
            throw new IOException("no usable session bus address (DBUS_SESSION_BUS_ADDRESS="
                    + System.getenv("DBUS_SESSION_BUS_ADDRESS") + ")");
        }

        // Each loop pass either returns, throws on a socket() failure, or sets last, and the list
        // is non-empty, so last is set when the loop ends.
        IOException last = null;
        for (UnixAddress address : addresses) {
            // Close-on-exec keeps child processes from inheriting the bus socket.
            int fd = libc.socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
            // A socket() failure ends the whole search instead of moving to the next address.
            if (fd < 0) throw new IOException("socket() failed, errno " + Native.getLastError());
            DbusConnection connection = new DbusConnection(libc, fd);
            try {
                connection.connect(address);
                // This deadline covers only the handshake; Hello gets its own timeout inside call.
                long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
                connection.authenticate(uid, deadline);
                // A failed Hello means this endpoint is useless, which is the
                // same as not having connected to it.
                connection.call(BUS_NAME, BUS_PATH, BUS_NAME, "Hello", timeoutMillis);
                return connection;
            } catch (IOException | DbusError failed) {
                // Releases this descriptor before the next candidate opens another.
                connection.close();
                // An error reply is converted to an IOException that keeps only its message.
                last = failed instanceof IOException io ? io : new IOException(failed.getMessage());
                // Fall through to the next candidate.
            }
        }
        throw last;
    }

    /** Calls {@code member} and returns the reply's body, as the spec's
     *  nested-list model; an error reply is thrown as a {@link DbusError}. */
    List<Object> call(String destination, String path, String iface, String member,
                      long timeoutMillis, String... stringArgs) throws IOException, DbusError {
        int mine = ++serial;
        // Sending has no deadline; the timeout only limits the wait for the reply.
        send(methodCall(mine, destination, path, iface, member, stringArgs));

        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        // The loop ends only on the matching reply, or when readMessage throws on timeout, closure
        // or a malformed message.
        while (true) {
            Message message = readMessage(deadline);
            // The bus may interleave signals and replies to other callers' calls;
            // skip anything that is not our reply.
            if ((message.type == METHOD_RETURN || message.type == ERROR)
                    && message.replySerial == mine) {
                if (message.type == ERROR) {
                    // The first body value, usually the error text, becomes the detail; an empty
                    // body gives an empty detail.
                    Object detail = message.body.isEmpty() ? "" : message.body.get(0);
                    throw new DbusError(message.errorName, String.valueOf(detail));
                }
                return message.body;
            }
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            libc.close(fd);
        }
    }

    // ---- transport -------------------------------------------------------

    private void connect(UnixAddress address) throws IOException {
        byte[] name = address.name.getBytes(StandardCharsets.UTF_8);
        // struct sockaddr_un: a short family, then the path. The abstract form
        // starts sun_path with NUL and is NOT null-terminated.
        int length = address.isAbstract ? 3 + name.length : 2 + name.length + 1;
        // length - 2 is the part that lands in sun_path, which must fit its 108 bytes.
        if (length - 2 > SUN_PATH_SIZE) {
            throw new IOException("socket address too long: " + address);
        }
        Memory sockaddr = new Memory(2 + SUN_PATH_SIZE);
        // Zeroing supplies the path's NUL terminator and the abstract form's leading NUL, since
        // neither is written explicitly.
        sockaddr.clear();
        sockaddr.setShort(0, (short) AF_UNIX);
        // Offset 3 leaves sun_path[0] as the zero that marks an abstract name.
        sockaddr.write(address.isAbstract ? 3 : 2, name, 0, name.length);
        // The exact length is passed rather than the full struct, because for an abstract address
        // the length is what delimits the name.
        if (libc.connect(fd, sockaddr, length) != 0) {
            throw new IOException("connect(" + address + ") failed, errno "
                    + Native.getLastError());
        }
    }

    private void authenticate(long uid, long deadline) throws IOException {
        // EXTERNAL auth sends the decimal uid as hex-encoded ASCII: uid 1000 becomes "31303030".
        StringBuilder hexUid = new StringBuilder();
        for (byte b : Long.toString(uid).getBytes(StandardCharsets.US_ASCII)) {
            hexUid.append(String.format("%02x", b));
        }
        // The protocol requires one NUL byte before the first auth command.
        send(("\0AUTH EXTERNAL " + hexUid + "\r\n").getBytes(StandardCharsets.US_ASCII));
        String reply = readLine(deadline);
        // A successful reply is "OK" followed by the server's id; anything else, such as REJECTED,
        // aborts this endpoint.
        if (!reply.startsWith("OK ")) {
            throw new IOException("bus refused authentication: " + reply);
        }
        // BEGIN has no reply and switches the stream to binary messages; bytes already buffered
        // past the OK line stay in in for readMessage.
        send("BEGIN\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private void send(byte[] data) throws IOException {
        // Partial sends advance written, so a 100000-byte message goes as a 65536-byte chunk and
        // then the rest, starting wherever the previous send stopped.
        for (int written = 0; written < data.length;) {
            int chunk = Math.min(IO_CHUNK, data.length - written);
            io.write(0, data, written, chunk);
            long sent = libc.send(fd, io, new NativeLong(chunk), MSG_NOSIGNAL).longValue();
            if (sent < 0) {
                // On EINTR written is unchanged, so the same chunk is copied and sent again.
                if (Native.getLastError() == EINTR) continue;
                throw new IOException("send() failed, errno " + Native.getLastError());
            }
            written += (int) sent;
        }
    }

    private void fill(int need, long deadline) throws IOException {
        // Grows to at least need and at least double: 65536 bytes growing for 70000 becomes
        // 131072, and for 200000 becomes 200000.
        if (need > in.length) in = Arrays.copyOf(in, Math.max(need, in.length * 2));
        while (inLength < need) {
            // Recomputed on each pass so retries and empty polls never extend the deadline; less
            // than 1 ms left counts as timed out.
            long waitMs = (deadline - System.nanoTime()) / 1_000_000L;
            if (waitMs <= 0) throw new IOException("timed out waiting for the bus");
            // The pollfd is rewritten each pass so that a stale revents is cleared.
            pollFd.setInt(0, fd);
            pollFd.setShort(4, POLLIN);
            pollFd.setShort(6, (short) 0);
            int ready = libc.poll(pollFd, new NativeLong(1), (int) Math.min(waitMs, Integer.MAX_VALUE));
            if (ready < 0) {
                if (Native.getLastError() == EINTR) continue;
                throw new IOException("poll() failed, errno " + Native.getLastError());
            }
            // Poll timed out; the next pass recomputes the wait and throws once the deadline has
            // passed.
            if (ready == 0) continue;
            // Because need is at most in.length and inLength is below need, room is at least 1.
            int room = Math.min(IO_CHUNK, in.length - inLength);
            long got = libc.recv(fd, io, new NativeLong(room), 0).longValue();
            if (got < 0) {
                if (Native.getLastError() == EINTR) continue;
                throw new IOException("recv() failed, errno " + Native.getLastError());
            }
            // recv returning 0 means the peer shut down in an orderly way.
            if (got == 0) throw new IOException("the bus closed the connection");
            // A single recv may return more than need; the extra bytes stay buffered for the next
            // read.
            io.read(0, in, inLength, (int) got);
            inLength += (int) got;
        }
    }

    /**
     * Requires count to be at most inLength; returns a copy of the first count bytes and moves the
     * remainder to the front.
     */
    private byte[] take(int count) {
        byte[] taken = Arrays.copyOf(in, count);
        System.arraycopy(in, count, in, 0, inLength - count);
        inLength -= count;
        return taken;
    }

    private String readLine(long deadline) throws IOException {
        for (int scanned = 0; ; ) {
            // scanned lets the search skip bytes already checked, restarting at the last byte,
            // which could be a CR still waiting for its LF.
            for (int i = scanned; i + 1 < inLength; i++) {
                if (in[i] == '\r' && in[i + 1] == '\n') {
                    // Consumes the line including its CRLF but returns only the i bytes before it.
                    return new String(take(i + 2), 0, i, StandardCharsets.US_ASCII);
                }
            }
            scanned = Math.max(0, inLength - 1);
            if (inLength >= 4096) throw new IOException("bus sent an overlong line");
            // Asks for at least one byte more than is buffered, then scans again.
            fill(inLength + 1, deadline);
        }
    }

    private Message readMessage(long deadline) throws IOException {
        // The 16-byte fixed header holds the endianness, type, flags and version, then the body
        // length at offset 4, the serial at 8 and the header-field array length at 12.
        fill(16, deadline);
        ByteOrder order = byteOrder(in[0]);
        ByteBuffer fixed = ByteBuffer.wrap(in, 0, 16).order(order);
        // uint32 masks: a 3 GiB length field would wrap an int negative.
        long bodyLength = fixed.getInt(4) & 0xFFFFFFFFL;
        long fieldsLength = fixed.getInt(12) & 0xFFFFFFFFL;
        // Header fields are padded to 8 before the body: fieldsLength 100 gives align(116, 8) =
        // 120, and a 12-byte body makes a total of 132.
        long total = align(16 + fieldsLength, 8) + bodyLength;
        if (total > MAX_MESSAGE_BYTES) {
            throw new IOException("message of " + total + " bytes is over the limit");
        }
        // The cast is exact because total is at most 8 MiB here.
        fill((int) total, deadline);
        return parseMessage(take((int) total));
    }

    // ---- encoding --------------------------------------------------------

    /** One method call with string arguments — the only shape this client needs. */
    static byte[] methodCall(int serial, String destination, String path, String iface,
                             String member, String... stringArgs) {
        // The body is encoded first so its size can go into the fixed header; it starts 8-aligned
        // in the message, so its own 4-byte alignment from zero still holds.
        Writer body = new Writer();
        StringBuilder signature = new StringBuilder();
        for (String arg : stringArgs) {
            body.string(arg);
            signature.append('s');
        }

        Writer out = new Writer();
        out.u8('l'); // little-endian
        out.u8(METHOD_CALL);
        out.u8(FLAG_NO_AUTO_START); // never start a service just to answer this call
        // Protocol version.
        out.u8(1);
        out.u32(body.size());
        out.u32(serial);

        int lengthAt = out.size();
        // Lands at offset 12, because the four u8 calls and two u32 calls leave the writer
        // 4-aligned.
        out.u32(0); // the header fields' own length, patched in once known
        out.align(8);
        int fieldsStart = out.size();
        out.field(FIELD_PATH, "o", path);
        out.field(FIELD_INTERFACE, "s", iface);
        out.field(FIELD_MEMBER, "s", member);
        out.field(FIELD_DESTINATION, "s", destination);
        if (signature.length() > 0) out.field(FIELD_SIGNATURE, "g", signature.toString());
        // The array length counts from the first field to the end of the last, excluding the
        // padding before the body.
        out.patchU32(lengthAt, out.size() - fieldsStart);

        // readMessage finds the body by aligning 16 + fieldsLength the same way.
        out.align(8); // body starts on an 8-byte boundary
        out.bytes(body.toByteArray());
        return out.toByteArray();
    }

    // ---- decoding ---------------------------------------------------------

    static final class Message {
        byte type;
        /**
         * -1 marks a message with no reply-serial field; call only ever waits for positive
         * serials, so -1 never matches.
         */
        int replySerial = -1;
        String errorName;
        /**
         * Stays empty when the message has no signature field.
         */
        List<Object> body = Collections.emptyList();
    }

    static Message parseMessage(byte[] data) throws IOException {
        try {
            // Reading data[0] inside the try means an empty array is reported as malformed as
            // well.
            Reader reader = new Reader(data, byteOrder(data[0]));
            Message message = new Message();
            message.type = data[1];
            long bodyLength = reader.buffer.getInt(4) & 0xFFFFFFFFL;

            // At 12 the reader meets the array length, then the fields aligned to 8 from offset
            // 16.
            reader.position = 12;
            String signature = "";
            // Each field decodes as [Integer code, variant value]; a value of an unexpected type
            // fails its cast and is reported as malformed.
            for (Object entry : (List<?>) reader.read("a(yv)", 0)) {
                List<?> field = (List<?>) entry;
                int code = (Integer) field.get(0);
                Object value = field.get(1);
                // The reply serial is decoded as an unsigned 'u' (a Long) and narrowed to match
                // the int serial kept by call.
                if (code == FIELD_REPLY_SERIAL) message.replySerial = (int) ((Long) value).longValue();
                else if (code == FIELD_ERROR_NAME) message.errorName = (String) value;
                else if (code == FIELD_SIGNATURE) signature = (String) value;
            }
            reader.align(8); // the body starts on an 8-byte boundary
            // The bytes after the header padding must be exactly the body length, or the message
            // is rejected.
            if (reader.position + bodyLength != data.length) {
                throw new IOException("body length does not match the message");
            }
            message.body = reader.readAll(signature);
            return message;
        } catch (RuntimeException malformed) {
            throw new IOException("malformed message: " + malformed, malformed);
        }
    }

    private static ByteOrder byteOrder(byte marker) throws IOException {
        if (marker == 'l') return ByteOrder.LITTLE_ENDIAN;
        if (marker == 'B') return ByteOrder.BIG_ENDIAN;
        throw new IOException("not a D-Bus message (endianness byte " + marker + ")");
    }

    private static long align(long value, int to) {
        // Rounds up to a multiple: align(13, 8) = 16 and align(16, 8) = 16.
        return (value + to - 1) / to * to;
    }

    /** Growable little-endian builder, the mirror of {@link Reader}. */
    static final class Writer {
        /**
         * Starts at 256 bytes and doubles in u8 when full.
         */
        private byte[] data = new byte[256];
        private int size;

        int size() { return size; }

        byte[] toByteArray() { return Arrays.copyOf(data, size); }

        void align(int to) { while (size % to != 0) u8(0); }

        void u8(int value) {
            if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = (byte) value;
        }

        /**
         * Always little-endian, matching the 'l' marker written by methodCall.
         */
        void u32(int value) { align(4); for (int i = 0; i < 4; i++) u8(value >>> (i * 8)); }

        void patchU32(int at, int value) {
            // Writes into bytes already emitted, without aligning or growing the buffer.
            for (int i = 0; i < 4; i++) data[at + i] = (byte) (value >>> (i * 8));
        }

        void bytes(byte[] bytes) { for (byte b : bytes) u8(b); }

        /** A string: uint32 length, the bytes, then a NUL. */
        void string(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // The length excludes the trailing NUL.
            u32(bytes.length);
            bytes(bytes);
            u8(0);
        }

        /** A signature: a single length byte, the bytes, then a NUL. */
        void signature(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
            u8(bytes.length);
            bytes(bytes);
            u8(0);
        }

        void field(int code, String type, String value) {
            // Each header field is a (yv) struct: 8-aligned code byte, the variant's signature,
            // then the value. Example: field(1, "o", "/a") gives code 1, signature 01 'o' 00,
            // padding to 4, length 2, "/a", NUL.
            align(8);
            u8(code);
            signature(type);
            if (type.equals("g")) signature(value);
            else string(value);
        }
    }

    /** A cursor over a message's bytes, in the message's byte order. */
    static final class Reader {
        /**
         * Wraps the whole message, so positions and alignment count from the message start, as
         * D-Bus requires.
         */
        final ByteBuffer buffer;
        int position;

        Reader(byte[] data, ByteOrder order) {
            this.buffer = ByteBuffer.wrap(data).order(order);
        }

        void align(int to) {
            position = (int) DbusConnection.align(position, to);
            // Padding may reach the limit exactly but not pass it.
            if (position > buffer.limit()) throw new IndexOutOfBoundsException("padding runs past the end");
        }

        /** Decodes as many values as the signature holds — a message body. */
        List<Object> readAll(String signature) {
            List<Object> values = new ArrayList<>();
            // at is a shared cursor into the signature, and each value call consumes one complete
            // type; an empty signature yields an empty list.
            for (int[] at = {0}; at[0] < signature.length();) {
                values.add(value(signature, at, 0));
            }
            return values;
        }

        /** Decodes exactly one value. */
        Object read(String signature, int depth) {
            int[] at = {0};
            Object value = value(signature, at, depth);
            // Rejects trailing signature text, so a variant must hold exactly one complete type.
            if (at[0] != signature.length()) {
                throw new IllegalArgumentException("not a single complete type: " + signature);
            }
            return value;
        }

        private Object value(String sig, int[] at, int depth) {
            // Each struct, variant and array level adds one depth, which bounds recursion on
            // hostile nesting.
            if (depth > MAX_DEPTH) throw new IllegalArgumentException("nested too deeply");
            switch (sig.charAt(at[0]++)) {
                // Bytes and signature lengths need no alignment.
                case 'y': return buffer.get(position++) & 0xFF;
                // Any nonzero uint32 reads as true.
                case 'b': align(4); return int32() != 0;
                // 'n' is a signed short widened to int; 'q' masks it to unsigned.
                case 'n': align(2); return (int) int16();
                case 'q': align(2); return int16() & 0xFFFF;
                case 'i': case 'h': align(4); return int32();
                // Unsigned 32-bit values become Long so they stay non-negative.
                case 'u': align(4); return int32() & 0xFFFFFFFFL;
                case 'x': case 't': align(8); return int64();
                case 'd': align(8); return Double.longBitsToDouble(int64());
                // The uint32 length excludes the NUL, which text skips.
                case 's': case 'o': { align(4); int length = int32(); return text(length, 1); }
                // A signature has a one-byte length and no alignment.
                case 'g': { int length = buffer.get(position++) & 0xFF; return text(length, 1); }
                case 'v': {
                    int length = buffer.get(position++) & 0xFF;
                    String inner = text(length, 1);
                    // The variant's own signature is decoded with read, which requires a single
                    // complete type.
                    return read(inner, depth + 1);
                }
                case '(': {
                    // Structs always start 8-aligned; members are decoded until the closing
                    // parenthesis, which is then consumed.
                    align(8);
                    List<Object> fields = new ArrayList<>();
                    while (sig.charAt(at[0]) != ')') fields.add(value(sig, at, depth + 1));
                    at[0]++;
                    return fields;
                }
                case 'a': return array(sig, at, depth);
                default: throw new IllegalArgumentException("unknown type code " + sig.charAt(at[0] - 1));
            }
        }

        private Object array(String sig, int[] at, int depth) {
            align(4);
            // Byte length of the element data, not counting the padding before the first element.
            long length = int32() & 0xFFFFFFFFL;
            int elementStart = at[0];
            int elementEnd = skip(sig, elementStart);
            // The element padding comes even before an empty array.
            align(alignment(sig.charAt(elementStart)));
            // end is taken after the element padding, so the length covers only the elements.
            long end = position + length;
            if (end > buffer.limit()) throw new IndexOutOfBoundsException("array runs past the end");
            // The cursor moves past the element type even when the array is empty, so its
            // signature is still consumed.
            at[0] = elementEnd;
            if (sig.charAt(elementStart) == '{') {
                Map<Object, Object> map = new LinkedHashMap<>();
                // Key type is the single type after '{' and the value type is the rest up to '}':
                // "a{sv}" gives "s" and "v".
                String keyType = sig.substring(elementStart + 1, skip(sig, elementStart + 1));
                String valueType = sig.substring(elementStart + 1 + keyType.length(), elementEnd - 1);
                while (position < end) {
                    align(8); // a dict entry is a struct
                    Object key = read(keyType, depth + 1);
                    // A LinkedHashMap keeps wire order; a repeated key keeps the later value.
                    map.put(key, read(valueType, depth + 1));
                }
                return map;
            }
            String elementType = sig.substring(elementStart, elementEnd);
            List<Object> items = new ArrayList<>();
            while (position < end) items.add(read(elementType, depth + 1));
            return items;
        }

        private String text(int length, int terminator) {
            // A uint32 length of 2^31 or more arrives as a negative int and is rejected here.
            if (length < 0 || position + length + terminator > buffer.limit()) {
                throw new IndexOutOfBoundsException("string runs past the end");
            }
            String value = new String(buffer.array(), position, length, StandardCharsets.UTF_8);
            // Skips the terminator byte along with the text.
            position += length + terminator;
            return value;
        }

        private short int16() { short v = buffer.getShort(position); position += 2; return v; }
        /**
         * Absolute reads in the message's byte order; reading past the limit throws
         * IndexOutOfBoundsException.
         */
        private int int32() { int v = buffer.getInt(position); position += 4; return v; }
        private long int64() { long v = buffer.getLong(position); position += 8; return v; }

        /** Index just past the type starting at {@code from}. */
        static int skip(String sig, int from) {
            char type = sig.charAt(from);
            // An array type spans 'a' plus its element type.
            if (type == 'a') return skip(sig, from + 1);
            if (type == '(' || type == '{') {
                char close = type == '(' ? ')' : '}';
                // Worked example: skip("a(yv)", 0) recurses to 1, steps over 'y' and 'v', and
                // returns 5.
                int at = from + 1;
                while (sig.charAt(at) != close) at = skip(sig, at);
                return at + 1;
            }
            return from + 1; // every basic type is one code
        }

        /** The alignment a type's encoding starts at. */
        static int alignment(char type) {
            switch (type) {
                // Alignments as the D-Bus spec tabulates them; a dict entry is aligned as a
                // struct.
                case 'y': case 'g': case 'v': return 1;
                case 'n': case 'q': return 2;
                case 'x': case 't': case 'd': case '(': case '{': return 8;
                default: return 4; // b, i, u, h, s, o, a
            }
        }
    }

    // ---- addresses --------------------------------------------------------

    /** One unix socket address from a {@code DBUS_SESSION_BUS_ADDRESS}. */
    static final class UnixAddress {
        /**
         * The socket path or abstract name, already unescaped.
         */
        final String name;
        final boolean isAbstract;

        UnixAddress(String name, boolean isAbstract) {
            this.name = name;
            this.isAbstract = isAbstract;
        }

        @Override
        public String toString() {
            return (isAbstract ? "abstract:" : "path:") + name;
        }
    }

    /**
     * The unix-socket addresses to try, in order, from the environment: transport
     * {@code unix:}, keys {@code path=} and {@code abstract=}, each joined by
     * commas, listed by semicolons. Without an address, falls back to the
     * runtime directory's {@code bus} socket.
     */
    static List<UnixAddress> sessionBusAddresses(String env, String runtimeDir, long uid) {
        List<UnixAddress> addresses = new ArrayList<>();
        // The fallback applies only when the variable is unset or blank; it yields the bus socket
        // in the runtime directory, or /run/user/<uid>, and nothing if that file does not exist.
        if (env == null || env.trim().isEmpty()) {
            String dir = runtimeDir != null && !runtimeDir.isEmpty()
                    ? runtimeDir : "/run/user/" + uid;
            if (new File(dir, "bus").exists()) {
                addresses.add(new UnixAddress(dir + "/bus", false));
            }
            return addresses;
        }
        for (String entry : env.split(";")) {
            int colon = entry.indexOf(':');
            // Non-unix transports are skipped: "unix:path=/run/user/1000/bus;tcp:host=h" yields
            // one path address.
            if (colon < 0 || !entry.substring(0, colon).equals("unix")) continue;
            for (String pair : entry.substring(colon + 1).split(",")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' and keys other than path and abstract, such as guid, are
                // ignored; several addresses in one entry are all added.
                if (eq < 0) continue;
                String key = pair.substring(0, eq);
                String value = unescape(pair.substring(eq + 1));
                if (key.equals("path")) addresses.add(new UnixAddress(value, false));
                else if (key.equals("abstract")) addresses.add(new UnixAddress(value, true));
            }
        }
        return addresses;
    }

    private static String unescape(String value) {
        if (value.indexOf('%') < 0) return value;
        // Each input char produces at most one byte, so value.length() bytes are enough.
        byte[] out = new byte[value.length()];
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A '%' needs two following chars to be decoded, otherwise it is copied as is; non-hex
            // digits throw NumberFormatException.
            if (c == '%' && i + 2 < value.length()) {
                out[length++] = (byte) Integer.parseInt(value.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                out[length++] = (byte) c;
            }
        }
        // The decoded bytes are read as UTF-8, so a multibyte character escaped as %xx triples is
        // rebuilt.
        return new String(out, 0, length, StandardCharsets.UTF_8);
    }

    /** A D-Bus error reply — a refused call, not a broken connection. */
    static final class DbusError extends Exception {
        final String name;

        DbusError(String name, String detail) {
            // A false writableStackTrace means no stack trace is captured; a null name still
            // appears as "null" in the message.
            super(name + ": " + detail, null, false, false);
            this.name = name == null ? "" : name;
        }
    }

}

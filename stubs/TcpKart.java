// TcpKart: a plain stand-in for a kart reachable over TCP/IP, for trying the app's TCP transport
// (TcpDiscovery, TcpTransport, KartV1Protocol) on this machine. It is NOT the kart's firmware. It
// only imitates the wire behaviour well enough for the app to find it, connect, and see plausible
// status values. Everything stays on loopback (127.0.0.1).
//
// Run:  java stubs/TcpKart.java [name] [--seconds N]    (Java 17, standard library only)
//
//  - Once a second, sends a UDP datagram holding the name (UTF-8) to 127.0.0.1:1092, which is
//    where TcpDiscovery listens. The app then connects by TCP to the sender's address on port 1092.
//  - Accepts one TCP client at a time on 127.0.0.1:1092. Control frames (0x55, address, 16-bit
//    big-endian value, 0xAA) are stored in 16 control registers. Bytes other than 0x55 where a
//    frame should start are skipped, and a frame whose end byte is wrong is dropped.
//  - Every 100 ms while a client is connected, it sends status frames (same framing) in one write:
//    0/1 hall counters advance by |speed| (control 1, signed 16-bit) and wrap at 16 bits,
//    3 steering position moves toward control 3 by at most 15 per tick,
//    2 steering status: bit 0 = position is 0, bit 1 = position equals target,
//    5 battery = 25000 - 50 * |speed| (the app's range is 22000 empty .. 26000 full),
//    7 sequence status = 0 (no sequencer here).
//  - Stops on a "stop" or "quit" line on stdin, on stdin EOF, on SIGTERM/Ctrl-C, or after N seconds
//    with --seconds N. With --seconds, stdin EOF is ignored, so the stub can run in the background
//    with stdin at /dev/null.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpKart {
    static final int PORT = 1092;
    static final InetAddress LOOPBACK = loopback();

    final String name;
    final int[] control = new int[16];  // control registers, unsigned 16-bit; guarded by this
    int steering, hall1, hall2;         // simulated state; guarded by this

    final AtomicBoolean stopped = new AtomicBoolean();
    volatile boolean running = true;
    volatile Socket client;
    ServerSocket server;
    DatagramSocket beacon;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "TcpKart-timer");
        t.setDaemon(true);
        return t;
    });

    TcpKart(String name) {
        this.name = name;
    }

    public static void main(String[] args) throws IOException {
        String name = "Kart#TCP";
        long seconds = 0;
        boolean named = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seconds") && i + 1 < args.length && args[i + 1].matches("\\d+")) {
                seconds = Long.parseLong(args[++i]);
            } else if (!args[i].startsWith("--") && !named) {
                name = args[i];
                named = true;
            } else {
                System.err.println("usage: java stubs/TcpKart.java [name] [--seconds N]");
                System.exit(2);
            }
        }
        new TcpKart(name).run(seconds);
    }

    void run(long seconds) throws IOException {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(LOOPBACK, PORT));
            beacon = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
        } catch (IOException e) {
            System.err.println("TcpKart: cannot listen on 127.0.0.1:" + PORT + ": " + e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        timer.scheduleAtFixedRate(this::sendBeacon, 0, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        if (seconds > 0) {
            timer.schedule(this::stop, seconds, TimeUnit.SECONDS);
        }
        Thread stdin = new Thread(() -> watchStdin(seconds > 0), "TcpKart-stdin");
        stdin.setDaemon(true);
        stdin.start();

        System.out.println("TcpKart " + name + " listening on 127.0.0.1:" + PORT);
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                break;  // server socket closed by stop()
            }
            serve(s);
        }
        stop();
    }

    /** Reads control frames from one client until it leaves or the stub stops. */
    void serve(Socket s) {
        client = s;
        if (!running) {  // stop() may have run just before client was set
            closeQuietly(s);
            return;
        }
        System.out.println("TcpKart " + name + " client connected from " + s.getRemoteSocketAddress());
        try (s; InputStream in = s.getInputStream()) {
            byte[] buf = new byte[256];
            int state = 0, address = 0, value = 0;
            for (int n; (n = in.read(buf)) != -1; ) {
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xFF;
                    switch (state) {
                        case 0 -> state = (b == 0x55) ? 1 : 0;  // resynchronise on anything else
                        case 1 -> { address = b; state = 2; }
                        case 2 -> { value = b << 8; state = 3; }
                        case 3 -> { value |= b; state = 4; }
                        default -> {
                            if (b == 0xAA) setControl(address, value);  // else drop the frame
                            state = 0;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // connection reset or closed by stop()/tick(): treated like a normal disconnect
        } finally {
            client = null;
        }
        System.out.println("TcpKart " + name + " client disconnected");
    }

    synchronized void setControl(int address, int value) {
        if (address < control.length) {
            control[address] = value & 0xFFFF;
        }
    }

    /** One 100 ms step: updates the simulation and sends all status frames in one write. */
    void tick() {
        Socket s = client;
        if (s == null) {
            return;
        }
        byte[] frames;
        synchronized (this) {
            int speed = Math.abs((short) control[1]);
            int target = control[3];
            steering += Math.max(-15, Math.min(15, target - steering));
            hall1 = (hall1 + speed) & 0xFFFF;
            hall2 = (hall2 + speed) & 0xFFFF;
            int steeringStatus = (steering == 0 ? 1 : 0) | (steering == target ? 2 : 0);
            int battery = Math.max(22000, 25000 - 50 * speed);
            frames = frames(0, hall1, 1, hall2, 2, steeringStatus, 3, steering, 5, battery, 7, 0);
        }
        try {
            s.getOutputStream().write(frames);
        } catch (IOException e) {
            closeQuietly(s);  // serve() then sees the closed socket and reports the disconnect
        }
    }

    /** Builds frames 0x55, address, value high byte, value low byte, 0xAA from address/value pairs. */
    static byte[] frames(int... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            out.write(0x55);
            out.write(pairs[i]);
            out.write(pairs[i + 1] >> 8);
            out.write(pairs[i + 1]);
            out.write(0xAA);
        }
        return out.toByteArray();
    }

    void sendBeacon() {
        byte[] payload = name.getBytes(StandardCharsets.UTF_8);
        try {
            beacon.send(new DatagramPacket(payload, payload.length, LOOPBACK, PORT));
        } catch (IOException e) {
            // nobody listening, or stopping: try again next second
        }
    }

    void watchStdin(boolean ignoreEof) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = reader.readLine()) != null; ) {
                String command = line.trim();
                if (command.equals("stop") || command.equals("quit")) {
                    stop();
                    return;
                }
            }
        } catch (IOException e) {
            // unreadable stdin counts as EOF
        }
        if (!ignoreEof) {
            stop();
        }
    }

    /** Closes all sockets; safe to call more than once and from any thread (also the JVM shutdown hook). */
    void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        running = false;
        closeQuietly(server);
        closeQuietly(client);
        closeQuietly(beacon);
        timer.shutdownNow();
        System.out.println("TcpKart " + name + " stopped");
    }

    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }

    static InetAddress loopback() {
        try {
            return InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

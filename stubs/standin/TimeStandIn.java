package standin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the NIST daytime server (port 13) that CRMS/DateUtils reads the time from: a TCP server
 * on 127.0.0.1 that answers each connection with this machine's UTC time in the daytime line format
 * ("JJJJJ YY-MM-DD HH:MM:SS TT L H msADV UTC(NIST) *") and closes. start() points the app's setting
 * (system property atomictime.port; surefire sets atomictime.server to 127.0.0.1) at it.
 */
public class TimeStandIn {
    private static ServerSocket server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("atomictime.port", String.valueOf(server.getLocalPort()));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    SimpleDateFormat f = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long mjd = System.currentTimeMillis() / 86400000L + 40587;
                    // TT, L, H and msADV are fixed at 00, 0, 0 and 0.0 here; the NIST server sends
                    // its real daylight-saving, leap-second, health and advance values.
                    out.write(("\n" + mjd + " " + f.format(new Date()) + " 00 0 0 0.0 UTC(NIST) *\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    return;
                }
            }
        }, "time-standin");
        t.setDaemon(true);
        t.start();
    }
}

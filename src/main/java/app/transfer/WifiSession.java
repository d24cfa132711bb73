package app.transfer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Watches the link to the peer: a probe goes every 3 s to the peer's UdpResponder (UDP 45639),
 * which answers "1". After three probes in a row go unanswered, the listener hears
 * onConnectionChanged(false) on the main thread and probing stops; restart() clears the count so a
 * later start() watches a new link.
 */
public class WifiSession {
    public interface WifiSessionListener {
        void onConnectionChanged(boolean connected);
    }

    private static final int PORT = 45639;
    private static final int INTERVAL_MS = 3000;
    private static final int MAX_MISSES = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WifiSessionListener listener;
    private volatile String ip;
    private volatile boolean running;
    private volatile int misses;
    private Thread thread;
    private volatile DatagramSocket socket;

    public void setListener(WifiSessionListener listener) {
        this.listener = listener;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public synchronized void start() {
        if (running || ip == null) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                probeLoop();
            }
        }, "WifiSession");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) socket.close();
        if (thread != null) thread.interrupt();
        thread = null;
    }

    public void restart() {
        misses = 0;
    }

    private void probeLoop() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            this.socket = socket;
            socket.setSoTimeout(INTERVAL_MS);
            InetAddress address = InetAddress.getByName(ip);
            byte[] probe = "1".getBytes();
            byte[] buf = new byte[2];
            while (running) {
                long sent = System.currentTimeMillis();
                try {
                    socket.send(new DatagramPacket(probe, probe.length, address, PORT));
                    socket.receive(new DatagramPacket(buf, buf.length));
                    misses = 0;
                    long rest = INTERVAL_MS - (System.currentTimeMillis() - sent);
                    if (rest > 0) Thread.sleep(rest);
                } catch (SocketTimeoutException e) {
                    if (++misses >= MAX_MISSES) {
                        reportLost();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // stopped, or the link failed while still running
            if (running) {
                reportLost();
            }
        } finally {
            if (socket != null) socket.close();
        }
    }

    /** Ends the loop and tells the listener, on the main thread, that the link is lost. */
    private void reportLost() {
        running = false;
        final WifiSessionListener currentListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentListener != null) currentListener.onConnectionChanged(false);
            }
        });
    }
}

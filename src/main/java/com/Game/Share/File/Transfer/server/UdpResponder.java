/*
 * Answers discovery probes on a fixed UDP port from its own thread until stopped. start2 clears
 * the stop flag and launches run, which binds the port and replies to each datagram with the
 * string "1", sent from a new socket to the probe's source address. stop can be called from any
 * thread: it sets the flag and closes the socket. Both sides lock on this, so a stop that arrives
 * before the bind is still seen, and the new socket is closed at once.
 */
package com.Game.Share.File.Transfer.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpResponder implements Runnable {
    private DatagramSocket  socket;
    private boolean stopped;

    public void start2() {
        synchronized (this) {
            stopped = false;
        }
        new Thread(this).start();
    }

    public void stop() {
        // Closing the socket is what makes a blocked receive throw and end run(); the calling
        // thread (the UI thread for SendActivity) is not interrupted.
        synchronized (this) {
            stopped = true;
            if (null != socket) {
                socket.close();
            }
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                socket = new DatagramSocket(45639);
                if (stopped) {
                    socket.close();
                    return;
                }
            }
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Only two bytes are kept and their content is never checked; any datagram
                    // gets a reply.
                    DatagramPacket packet = new DatagramPacket(new byte[2], 2);
                    socket.receive(packet);
                    // answer every probe so the sender can discover this device
                    byte[] data = "1".getBytes();
                    DatagramSocket replySocket = new DatagramSocket();
                    try {
                        replySocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    } finally {
                        replySocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    stop();
                    return;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            stop();
        }
    }
}

/*
 * Streams the device log over UDP to a remote collector. activate opens a datagram socket and
 * starts two endless threads: one sends "ping" every 10 to 20 seconds, the other listens on that
 * socket for "start" and "stop" commands. start launches a thread that reads logcat and sends each
 * line as one datagram, optionally also writing logcat to a file. activate must succeed first,
 * since sending uses its address and socket.
 */
package com.velvilor.playerTV.utils;

import android.util.Log;

import com.velvilor.playerTV.PlayerApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogStreamer implements Runnable {

    private static LogStreamer instance = new LogStreamer();

    public static LogStreamer getInstance() {
        return instance;
    }

    private boolean alsoToFile;

    /**
     * Replaced on every stop, so each streaming thread watches the flag object that was current
     * when it began.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    private InetSocketAddress address;
    private DatagramSocket socket;

    private LogStreamer() {}

    public void activate(String server, int port) {
        try {
            this.address = new InetSocketAddress(server, port);
            // Bound to a free local port; datagrams sent back to that port are read by Receiver.
            this.socket = new DatagramSocket();

            new Thread(new Pinger()).start();
            new Thread(new Receiver()).start();
        } catch (SocketException e) {
            Log.e(TAG.TAG, "Failed to create datagram socket to [" + server + "]:[" + port + "]");
            // The exception comes before the helper threads are started, so clearing address and
            // socket leaves nothing half open.
            this.address = null;
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
    }

    /**
     * Each call starts another thread; Receiver checks the flag first so a repeated "start" does
     * not add a second one.
     */
    public void start(boolean andToFile) {
        this.started.set(true);
        this.alsoToFile = andToFile;
        new Thread(this).start();
    }

    private Process logToFile() {
        try {
            String logFileName = "logcat_player_" + System.currentTimeMillis() + ".txt";
            File logDir = new File(PlayerApp.getContext().getExternalCacheDir(), "logs");
            logDir.mkdirs();
            File logFile = new File(logDir, logFileName);
            Log.e(TAG.TAG, "Outputting log to: [" + logFile.getAbsolutePath() + "]");

            return Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
        } catch (Exception ex) {
            Log.e(TAG.TAG, "Error creating log process.", ex);
        }

        return null;
    }

    public void stop() {
        // The old flag must be cleared before it is swapped, or the loop holding it would never
        // see false.
        this.started.set(false);
        this.started = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        Process logcat = null;
        try {
            logcat = Runtime.getRuntime().exec("logcat *:V");
        } catch (IOException e) {
            Log.e(TAG.TAG, "Log streamer failed to start.");
            stop();
            return;
        }

        Process fileLogcat = this.alsoToFile ? logToFile() : null;

        LineNumberReader in = null;
        try {
            in = new LineNumberReader(new InputStreamReader(logcat.getInputStream()));

            // Keep this run's flag, so stop() ends this thread even if streaming is started again.
            AtomicBoolean running = this.started;
            while(running.get()) {
                String line = null;
                try {
                    // readLine blocks until logcat yields a line, so stop takes effect only after
                    // the next line or end of stream.
                    line = in.readLine();
                } catch (IOException e) {
                    Log.e(TAG.TAG, e.getClass() + ": " + e.getMessage());
                }
                if (line == null) {
                    // Null means end of stream or a read error; waiting 100 to 200 ms keeps the
                    // loop from spinning while the flag stays set.
                    VelviLorUtils.sleep((long)(Math.random() * 100 + 100));
                    continue;
                }
                sendLine(line);
            }
        } finally {
            VelviLorUtils.close(in);
            Log.i(TAG.TAG, "Log streamer exiting...");
            logcat.destroy();
            if (fileLogcat != null) {
                fileLogcat.destroy();
            }
        }
    }

    private void sendLine(String line) {
        try {
            // Uses the platform default charset; a line that fails to send is logged and dropped.
            byte buff[] = line.getBytes();
            DatagramPacket packet = new DatagramPacket(buff, buff.length, this.address);
            this.socket.send(packet);
        } catch (IOException e) {
            Log.e(TAG.TAG, "Failed to send packet: [" + line + "]");
        }
    }

    private class Pinger implements Runnable {

        @Override
        public void run() {
            for(;;) {
                byte buff[] = "ping".getBytes();
                DatagramPacket packet = new DatagramPacket(buff, buff.length);
                packet.setSocketAddress(LogStreamer.this.address);
                try {
                    LogStreamer.this.socket.send(packet);
                } catch (IOException e) {
                    Log.e(TAG.TAG, "Error sending ping.", e);
                }
                VelviLorUtils.sleep((long)(Math.random() * 10000 + 10000));
            }
        }
    }

    private class Receiver implements Runnable {

        @Override
        public void run() {

            //noinspection InfiniteLoopStatement
            for(;;) {
                byte buffer[] = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    LogStreamer.this.socket.receive(packet);
                } catch (IOException e) {
                    Log.e(TAG.TAG, "Error receiving data.", e);
                }

                // After a failed receive the packet still spans its whole empty buffer, which
                // matches no command, so the loop simply waits again.
                String data = new String(packet.getData(), 0, packet.getLength());

                // Commands must match exactly and datagrams over 1024 bytes are cut to the buffer;
                // anything else is ignored.
                switch (data) {
                    case "start":
                        if (!LogStreamer.this.started.get()) {
                            LogStreamer.this.start(false);
                        }
                        break;
                    case "stop":
                        LogStreamer.this.stop();
                        break;
                }
            }
        }
    }
}

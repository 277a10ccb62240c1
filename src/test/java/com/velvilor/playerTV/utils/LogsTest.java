/*
 * Tests the two log channels through their singletons. LogUploader is driven by reflection: step
 * runs one of its private methods or a named inner Runnable at once, and model() and model(name)
 * read and write the fields of its private Model object, so the test can age a log file and
 * inspect the current process and file. The upload test runs the web server and an FTP server,
 * started with WebServer.startFtp on the debug FTP port, that writes into a temporary folder.
 * LogStreamer is tested with a loopback UDP socket playing the remote side: it receives a ping,
 * sends start and stop, and reads the lines.
 */
package com.velvilor.playerTV.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvilor.playerTV.R;
import com.velvilor.playerTV.Stub;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /** Runs one of LogUploader's own scheduled steps now, rather than waiting for its timer. */
    private static void step(String name) throws Exception {
        LogUploader uploader = LogUploader.getInstance();
        if (name.startsWith("$")) {
            // Names that start with "$" are inner classes, LogUploader$Name, built with the outer
            // instance as their only constructor argument, as a non-static inner class needs.
            Constructor<?> c = Class.forName(LogUploader.class.getName() + name).getDeclaredConstructor(LogUploader.class);
            c.setAccessible(true);
            ((Runnable) c.newInstance(uploader)).run();
        } else {
            // Any other name must be a private LogUploader method that takes no arguments.
            Method m = LogUploader.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(uploader);
        }
    }

    private static Field model(String name) throws Exception {
        Field f = Class.forName(LogUploader.class.getName() + "$Model").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object model() throws Exception {
        Field f = LogUploader.class.getDeclaredField("model");
        f.setAccessible(true);
        return f.get(LogUploader.getInstance());
    }

    @Test
    public void listedUidLogsAndUploadsUnlistedStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Stub.server();
        File received = Files.createTempDirectory("ftp").toFile();
        FtpServer ftp = WebServer.startFtp(app.getResources().getInteger(R.integer.ftpServerDebugPort), received);
        try {
            // Uid 42 is listed for logging, so checkForUploadStart starts writing a log file under
            // externalCacheDir/logs.
            VelviLorUtils.setUid(42);
            step("checkForUploadStart");
            File log = new File((String) model("currentFileLog").get(model()));
            assertEquals(new File(app.getExternalCacheDir(), "logs"), log.getParentFile());
            Stub.await(() -> log.length() > 0);

            // Five minutes on, the file is closed and a new one started.
            model("logStartTime").set(model(), System.currentTimeMillis() - 301_000);
            step("$RollOverRunnable");
            assertNotNull(model("currentFileLog").get(model()));
            assertFalse(log.getPath().equals(model("currentFileLog").get(model())));

            // The server refuses the first transfer, as a folder stands where the file would go:
            // the log is kept and sent again.
            File uploaded = new File(received, log.getName());
            // A folder at the upload's target name makes the FTP transfer fail.
            assertTrue(uploaded.mkdir());
            step("$UploadCheckerRunnable");
            // Either outcome's log line ends the wait; only the next check shows that the file was
            // kept.
            Stub.await(() -> ShadowLog.getLogsForTag(TAG.TAG).stream().anyMatch(l ->
                    l.msg.startsWith("Uploaded [" + log.getPath()) || l.msg.startsWith("Error uploading [" + log.getPath())));
            assertTrue(uploaded.delete());
            // Each poll runs the checker again and sleeps, until the local log is deleted, which
            // happens once its upload succeeds.
            Stub.await(() -> {
                try {
                    step("$UploadCheckerRunnable");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                VelviLorUtils.sleep(100);
                return !log.exists();
            });
            assertTrue(uploaded.length() > 0);

            // Uid 1 is not listed, so the same check stops the logging process and drops the
            // current file.
            VelviLorUtils.setUid(1);
            step("checkForUploadStart");
            assertNull(model("currentProcess").get(model()));
            assertNull(model("currentFileLog").get(model()));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void streamsLogLinesFromStartToStop() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With the five-second timeout, a missing ping fails the test instead of blocking it.
            server.setSoTimeout(5000);
            LogStreamer.getInstance().activate("127.0.0.1", server.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            server.receive(packet);
            assertEquals("ping", text(packet));
            // The ping's source address is where the streamer listens for commands.
            SocketAddress streamer = packet.getSocketAddress();

            send(server, "start", streamer);
            // Other packets may come first, so the loop reads until one holds "logcat: line".
            do {
                server.receive(packet);
            } while (!text(packet).contains("logcat: line"));

            send(server, "stop", streamer);
            server.setSoTimeout(1000);
            // Lines already on their way may still arrive after stop; a second without one ends
            // the loop, while reaching 20 would mean the streaming went on.
            int late = 0;
            try {
                for (; late < 20; late++) {
                    server.receive(packet);
                }
            } catch (SocketTimeoutException stopped) {
                // a second without a line: the streaming has ended
            }
            assertTrue(late < 20);
        }
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength());
    }

    private static void send(DatagramSocket socket, String text, SocketAddress to) throws Exception {
        // text.length() counts chars, which equals the byte count here only because the commands
        // are ASCII.
        socket.send(new DatagramPacket(text.getBytes(), text.length(), to));
    }
}

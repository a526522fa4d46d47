/*
 * Copies every line written to System.out and System.err into a per-session log file or into UDP
 * packets, depending on the mode. start opens the chosen sink and then replaces both standard
 * streams with PrintStreams over LineCopy, which wraps the previous stream. LineCopy passes each
 * byte on to the real console and hands each completed line to writeLine. writeLine and flush lock
 * the logger, so lines from the two streams never interleave inside the file. If the sink fails to
 * open, the standard streams are left as they were.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Copies what the app writes to its console (System.out and System.err) for the collector: in
 * FILE mode into nmscrash/console_current/(session id).log, which the next start uploads; in
 * REALTIME mode line by line over UDP to the host:port of console_udp.
 */
class ConsoleLogger {
    private final Context context;
    private final CrashReportComponent settings;
    private final ConsoleOptions.ConsoleMode mode;
    private final String hostPort;

    /**
     * A single daemon thread sends packets in the order lines were queued, keeps network I/O off
     * the writing thread and never keeps the process alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CrashConsoleSender");
            thread.setDaemon(true);
            return thread;
        }
    });
    private DatagramSocket socket;
    private InetSocketAddress target;
    private Writer file;

    ConsoleLogger(Context context, CrashReportComponent settings, ConsoleOptions.ConsoleMode mode, String hostPort) {
        this.context = context;
        this.settings = settings;
        this.mode = mode;
        this.hostPort = hostPort;
    }

    void start() {
        try {
            if (mode == ConsoleOptions.ConsoleMode.REALTIME) {
                int colon = hostPort.lastIndexOf(':');
                target = new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
                socket = new DatagramSocket();
            } else {
                // The file opens in append mode, so a second start in the same session keeps
                // earlier lines. A missing directory gives an IOException, caught below.
                File log = new File(context.getFilesDir(), "/nmscrash/console_current/" + settings.getSessionId() + ".log");
                file = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn("Console log not started : " + e.getMessage());
            // Returning here, before setOut and setErr, leaves the console unchanged when no sink
            // could open.
            return;
        }
        // The current stream becomes the wrapped console, so output still reaches it; autoflush
        // pushes each println through at once.
        System.setOut(new PrintStream(new LineCopy(System.out), true));
        System.setErr(new PrintStream(new LineCopy(System.err), true));
        Logger.info("Console log started : " + mode);
    }

    synchronized void flush() {
        if (file != null) {
            try {
                file.flush();
            } catch (IOException e) {
                Logger.warn("Failed to flush the console log : " + e.getMessage());
            }
        }
    }

    private synchronized void writeLine(String line) {
        // file stays null in REALTIME mode, so this test alone picks the sink.
        if (file != null) {
            try {
                file.write(line + "\n");
                // Flushing every line keeps the file complete up to the last line if the process
                // dies.
                file.flush();
            } catch (IOException e) {
                Logger.warn("Failed to write the console log : " + e.getMessage());
            }
        } else {
            final byte[] data = line.getBytes();
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.send(new DatagramPacket(data, data.length, target));
                    } catch (IOException e) {
                        Logger.warn("Failed to send the console log : " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Passes the bytes on to the console, and each whole line to writeLine.
     */
    private class LineCopy extends OutputStream {
        private final OutputStream console;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineCopy(OutputStream console) {
            this.console = console;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
            console.write(bytes, offset, length);
            for (int i = offset; i < offset + length; i++) {
                if (bytes[i] == '\n') {
                    writeLine(line.toString("UTF-8"));
                    line.reset();
                } else {
                    line.write(bytes[i]);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            console.flush();
        }
    }
}

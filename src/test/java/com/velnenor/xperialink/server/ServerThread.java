/*
 * Runs one phone server on a daemon thread at a port that was free when the thread was built;
 * subclasses supply the blocking start call and the stop call. start returns only after the port
 * accepts a TCP connection. stop calls the server's stop and joins the thread. If the thread is
 * still alive after 1 s, stop connects to the port once and waits up to 5 s more.
 */
package com.velnenor.xperialink.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs one of the phone's blocking servers (start(port, callback) ... stop()) on 127.0.0.1.
 */
public abstract class ServerThread {
    public final int mPort;
    private final Thread mThread;

    /** Runs the server's start(mPort, ...), which blocks until stop(). */
    protected abstract void runServer();

    /** Calls the server's stop(). */
    protected abstract void stopServer();

    public ServerThread() throws IOException {
        // Binding port 0 and closing the socket yields a port that is free at that moment; the
        // server binds that port later.
        ServerSocket free = new ServerSocket(0);
        mPort = free.getLocalPort();
        free.close();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runServer();
            }
        });
        // As a daemon, a server left running does not keep the JVM alive after the tests.
        mThread.setDaemon(true);
    }

    /** Starts the server and returns once it listens. */
    public void start() throws Exception {
        mThread.start();
        // Retries the connection every 20 ms for up to 5 s and rethrows the last IOException at
        // the deadline.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // The server drops this empty connection and listens again.
                new Socket("127.0.0.1", mPort).close();
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        // Gives the server time to drop the probe connection and listen again before a test
        // connects.
        Thread.sleep(200);
    }

    public void stop() throws Exception {
        stopServer();
        mThread.join(1000);
        if (mThread.isAlive()) {
            // stop() came while the next listening socket was being opened: one connection lets
            // the loop see it.
            try {
                new Socket("127.0.0.1", mPort).close();
            } catch (IOException e) {
                // already gone
            }
            mThread.join(5000);
        }
    }
}

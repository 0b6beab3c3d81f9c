/*
 * Wraps a connection so that its heartbeatLoop runs on its own named thread, which the connection
 * creates, starts and interrupts.
 */
package com.velmelio.client;

/**
 * Runs the connection's heartbeat loop on a separate, named thread.
 */
final class HeartbeatThread extends Thread {

    HeartbeatThread(VelmeLioConnection source, String name) {
        super(name);
        this.target = source;
    }

    @Override
    public final void run() {
        this.target.heartbeatLoop();
    }

    private VelmeLioConnection target;

}

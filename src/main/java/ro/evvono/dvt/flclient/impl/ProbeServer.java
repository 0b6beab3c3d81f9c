/*
 * ensureStarted is the remapping function PortChecker passes to Map.compute. It keeps a live
 * server, or starts a new one when there is none or the old thread has ended, and returns null if
 * binding or starting fails. The constructor binds at once and closes the socket on failure, so an
 * unbound server never starts. run answers connections one at a time until accept fails, then
 * closes the socket and ends, which lets the next ensureStarted replace it.
 */
package ro.evvono.dvt.flclient.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import strings.lookup.StringResolver;

/**
 * Daemon thread bound to RuntimeConfig.loopbackAddress on one port. It writes probeReply to each
 * connection, then closes it.
 */
final class ProbeServer extends Thread {
	
	static ProbeServer ensureStarted(final int port, final ProbeServer server) {	
		if (server == null || !server.isAlive()) {
			try {
				final ProbeServer newServer = new ProbeServer(port);
				newServer.start();
				return newServer;
			} catch (final Exception exc) {
				return null;
			}
		}

		return server;
	}
	

	private final ServerSocket serverSocket;

	private ProbeServer(final int port) throws IOException {
		setName(StringResolver.INSTANCE.resolveString(9164411834808661380L)  + port);
		setDaemon(true);

		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		try {
			serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(RuntimeConfig.loopbackAddress), port));
		} catch (final IOException exc) {
			serverSocket.close();
			throw exc;
		}
	}

	@Override
	public final void run() {
		while (true) {
			try (final Socket socket = serverSocket.accept()) {
				try (final OutputStream out = socket.getOutputStream()) {
					out.write(RuntimeConfig.probeReply);
					out.flush();
				} catch (final IOException e) {
					// Only this connection failed; the server keeps listening.
				}
			} catch (final IOException e) {
				try {
					serverSocket.close();
				} catch (final IOException e1) {
				}

				return;
			}
		}
	}
	
}

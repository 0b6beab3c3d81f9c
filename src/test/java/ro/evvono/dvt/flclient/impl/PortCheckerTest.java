/*
 * Tests PortChecker.ensureServer. On a free loopback port it starts a probe server that answers
 * every connection with RuntimeConfig.probeReply, and it keeps that server in its private servers
 * map. On a port already held by another program, the call passes only if the holder answers with
 * those same bytes. freePort, holdPort and readFrom find a free port, hold a port with a fixed
 * answer, and read everything a port sends.
 */
package ro.evvono.dvt.flclient.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PortCheckerTest {

	private static int freePort() throws IOException {
		// The socket closes on return, so the port is only likely to be free; another process
		// could bind it before the caller does.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A port held by the test that answers every connection with reply (null: says nothing). */
	private static ServerSocket holdPort(final byte[] reply) throws IOException {
		final ServerSocket socket = new ServerSocket(freePort(), 50, InetAddress.getLoopbackAddress());
		// The 10-second accept timeout ends the holder's loop through the IOException when no
		// connection arrives.
		socket.setSoTimeout(10000);
		final Thread t = new Thread(() -> {
			try {
				while (true) {
					try (Socket c = socket.accept(); OutputStream out = c.getOutputStream()) {
						if (reply != null) {
							out.write(reply);
						}
					}
				}
			} catch (IOException e) {
			}
		});
		// The thread is a daemon, so a holder still waiting does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return socket;
	}

	private static byte[] readFrom(final int port) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			try (InputStream in = s.getInputStream()) {
				// readAllBytes returns once the peer closes the connection, and the 5-second read
				// timeout bounds a peer that never does.
				return in.readAllBytes();
			}
		}
	}

	/** A free port gets a probe server that writes the seed bytes; a second call keeps it. */
	@Test
	void startsAndReusesProbeServer() throws Exception {
		final int port = freePort();
		assertTrue(PortChecker.INSTANCE.ensureServer(port));
		assertArrayEquals(RuntimeConfig.probeReply, readFrom(port));
		// A second read gets the same bytes, so the probe server serves more than one connection.
		assertArrayEquals(RuntimeConfig.probeReply, readFrom(port));

		final Field f = PortChecker.class.getDeclaredField("servers");
		f.setAccessible(true);
		final Map servers = (Map) f.get(PortChecker.INSTANCE);
		final Object first = servers.get(port);
		// The map's values are Threads, and the one for this port is still running.
		assertTrue(((Thread) first).isAlive());
		assertTrue(PortChecker.INSTANCE.ensureServer(port));
		// A second ensureServer call on the same port keeps the same thread instead of starting
		// another.
		assertSame(first, servers.get(port));
	}

	/** A port held by another program passes only if that program answers with the seed bytes. */
	@Test
	void heldPortMustAnswerWithSeed() throws Exception {
		try (ServerSocket same = holdPort(RuntimeConfig.probeReply);
				ServerSocket other = holdPort("something else".getBytes());
				ServerSocket silent = holdPort(null)) {
			assertTrue(PortChecker.INSTANCE.ensureServer(same.getLocalPort()));
			assertFalse(PortChecker.INSTANCE.ensureServer(other.getLocalPort()));
			// A holder that closes without writing anything fails just like one that sends the
			// wrong bytes.
			assertFalse(PortChecker.INSTANCE.ensureServer(silent.getLocalPort()));
		}
	}
}

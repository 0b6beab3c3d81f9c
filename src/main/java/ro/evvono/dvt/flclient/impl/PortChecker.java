package ro.evvono.dvt.flclient.impl;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one ProbeServer per port.
 */
public enum PortChecker {

	INSTANCE;
		
	private final Map<Integer, ProbeServer> servers = new HashMap<Integer, ProbeServer>();
	
	/**
	 * True if a probe server runs here for the port, or if something else on the port answers with
	 * probeReply. compute replaces a dead server; storing null when binding fails removes the key.
	 */
	public final synchronized boolean ensureServer(final int port) {
		final ProbeServer server = servers.compute(port, ProbeServer::ensureStarted);
		if(server != null) {
			return true;
		}
		
		if(!probePort(port)) {		
			return false;
		}
		
		return true;
	}
	
	/**
	 * Succeeds only if one read within the 5 second timeout returns exactly probeReply.
	 */
	private static boolean probePort(final int port) {
		try (final Socket socket = new Socket(InetAddress.getByAddress(RuntimeConfig.loopbackAddress), port)) {
			socket.setSoTimeout(5000);
			try (final InputStream in = socket.getInputStream()) {
				final byte[] buffer = new byte[RuntimeConfig.probeReply.length];
				final int count = in.read(buffer);
				return count == RuntimeConfig.probeReply.length && Arrays.equals(buffer, RuntimeConfig.probeReply);
			}
		} catch (final Exception exc) {
			return false;
		} 
	}
	
}

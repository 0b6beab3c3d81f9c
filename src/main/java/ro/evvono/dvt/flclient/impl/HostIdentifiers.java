/*
 * Collects the six-byte hardware addresses of all network interfaces once, as lowercase hex
 * strings in a sorted set. Every later call returns that same unmodifiable set. The method is
 * synchronized on the class, so two threads never build the set at the same time.
 */
package ro.evvono.dvt.flclient.impl;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

/**
 * This machine's host ids, read once and then kept.
 */
final class HostIdentifiers {

	private static Set<String> cachedHostIds;

	private HostIdentifiers() {
	}

	/**
	 * The hardware addresses of the network interfaces as 12 hex digits. Null when the interfaces
	 * cannot be read; empty when none has an address.
	 */
	static synchronized Set<String> getCachedHostIds() {
		if (cachedHostIds == null) {
			try {
				final Set<String> ids = new TreeSet<String>();
				final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces != null && interfaces.hasMoreElements()) {
					final byte[] address = interfaces.nextElement().getHardwareAddress();
					// Interfaces without an address, or with an address that is not six bytes
					// long, are skipped.
					if (address != null && address.length == 6) {
						final StringBuilder id = new StringBuilder();
						for (final byte b : address) {
							// b & 0xff turns a signed byte such as -1 into 255, so it prints as
							// "ff" and not as a sign-extended value.
							id.append(String.format("%02x", b & 0xff));
						}
						ids.add(id.toString());
					}
				}
				cachedHostIds = Collections.unmodifiableSet(ids);
			} catch (final SocketException e) {
				// A failed read is not cached, so the next call tries the interfaces again.
				return null;
			}
		}

		return cachedHostIds;
	}
}

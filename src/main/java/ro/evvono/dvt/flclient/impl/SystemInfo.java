/*
 * One shared instance is created when the class initialises and is handed out by getInstance; the
 * private constructor keeps it the only one.
 */
package ro.evvono.dvt.flclient.impl;

import com.app.core.DefaultClientEnvironment;

/**
 * The ClientEnvironment of this machine: the default one, with the display taken from the DISPLAY
 * environment variable when it is set.
 */
public final class SystemInfo extends DefaultClientEnvironment {
	private static final SystemInfo INSTANCE = new SystemInfo();

	private SystemInfo() {
	}

	public static SystemInfo getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDisplayName() {
		final String display = System.getenv("DISPLAY");
		// A DISPLAY set to the empty string is returned as it is, not replaced by the default.
		return display != null ? display : super.getDisplayName();
	}
}

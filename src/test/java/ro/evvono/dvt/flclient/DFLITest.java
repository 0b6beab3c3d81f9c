/*
 * Checks the fallback when no run-time client can be loaded. FlclientLoader.loadImplementation
 * prints the failure's cause to System.err and returns NullFlclient.I, and calls through DFLI.I
 * then return null or do nothing. System.err is swapped for a buffer only around the load and is
 * restored in finally.
 */
package ro.evvono.dvt.flclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DFLITest {

    /** No run-time client can be loaded here: the cause is printed and calls reach NullFlclient. */
    @Test
    void fallsBackToNullFlclient() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            assertSame(NullFlclient.I, FlclientLoader.loadImplementation());
        } finally {
            System.setErr(err);
        }
        // The captured text is also the assertion message, so a failure shows what was printed.
        assertTrue(captured.toString().contains("Exception"), captured.toString());

        assertNull(DFLI.I.getVersion());
        assertNull(DFLI.I.getSettings());
        assertNull(DFLI.I.loadResource("any"));
        assertNull(DFLI.I.createProvider(null));
        DFLI.I.log("ignored");
    }
}

/*
 * Runs a line-based command loop over standard input against DFLI.I, echoing each input line and
 * each result with a timestamp on standard output. A matching first argument turns on debug mode
 * and sends listener output to standard error. An error handler is registered before any input is
 * read. Each line is matched by prefix to check permission, write a log entry or look up a
 * setting, an exact match ends the loop, and unmatched lines are only echoed.
 */
package ro.evvono.dvt.flclient.test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;
import java.util.function.Consumer;

import ro.evvono.dvt.flclient.DFLI;

import strings.lookup.StringResolver;

public class Main {
  private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern(StringResolver.INSTANCE.resolveString(-4962768465676381896L));

  public static void main(String[] args) {
    if (args != null && args.length > 0 && StringResolver.INSTANCE.resolveString(4437113781045784766L).equals(args[0])) {
      DFLI.I.setDebug(true);
      DFLI.I.addListener(System.err::println);
    }
    // The handler reads indexes 0 to 2, so each error array it receives must hold at least three
    // elements.
    DFLI.I.addErrorHandler((Consumer<Object[]>) (arr) -> logLine(StringResolver.INSTANCE.resolveString(-6688467811848818630L) + arr[0] + StringResolver.INSTANCE.resolveString(-8292973307042192125L) + arr[1] + StringResolver.INSTANCE.resolveString(-7423979211207825555L) + arr[2]));
    // Closing the Scanner at the end of the block also closes System.in.
    try (Scanner s = new Scanner(System.in)) {
      while (s.hasNextLine()) {
        String line = s.nextLine();
        logLine(StringResolver.INSTANCE.resolveString(6146794652083548235L) + line);
        if (line.startsWith(StringResolver.INSTANCE.resolveString(7105486291024734541L))) {
          String payload = extractPayload(line);
          boolean result = DFLI.I.isAllowed(payload);
          logLine(StringResolver.INSTANCE.resolveString(-279624296851435688L) + payload + StringResolver.INSTANCE.resolveString(-2228689144322150137L) + result);
        } else if (line.startsWith(StringResolver.INSTANCE.resolveString(-1083761183081836303L))) {
          String payload = extractPayload(line);
          DFLI.I.log(payload);
          logLine(StringResolver.INSTANCE.resolveString(5072005423257391728L) + payload);
        } else if (line.startsWith(StringResolver.INSTANCE.resolveString(2377732757510138102L))) {
          String payload = extractPayload(line);
          // The cast requires setting values to be Strings; an absent key gives null, which is
          // replaced with the default text below.
          String value = (String) DFLI.I.getSettings().get(payload);
          if (value == null) {
            value = StringResolver.INSTANCE.resolveString(2704323167362897208L);
          }
          logLine(StringResolver.INSTANCE.resolveString(428667830982598836L) + payload + StringResolver.INSTANCE.resolveString(-8361175665883705505L) + value);
        } else if (line.equals(StringResolver.INSTANCE.resolveString(-655101936082782086L))) {
          logLine(StringResolver.INSTANCE.resolveString(1927512926176735975L));
          break;
        }
      }
    }
  }

  /**
   * Returns a fixed fallback string instead of null when the line has no payload.
   */
  private static String extractPayload(String line) {
    String result = splitPayload(line);
    if (result == null) {
      return StringResolver.INSTANCE.resolveString(-6914829020992303508L);
    }
    return result;
  }

  private static String splitPayload(String line) {
    // split treats the separator as a regular expression; only the second piece is returned, so
    // text after any further separator is dropped, and a line without a separator gives one piece
    // and null.
    String[] pieces = line.split(StringResolver.INSTANCE.resolveString(7577852396602278602L));
    if (pieces.length > 1) {
      return pieces[1];
    }
    return null;
  }

  private static void logLine(String line) {
    System.out.println(LocalDateTime.now().format(timeFormat) + " " + line);
  }
}

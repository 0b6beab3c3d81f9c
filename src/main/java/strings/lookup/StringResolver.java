/*
 * Resolves numeric keys to constants by reading a static field from a holder class that one enum
 * instance loads lazily through CodeClassLoader. The typed getters cast the result, so a missing
 * field gives null and the boolean, int and long getters then throw on unboxing.
 */
package strings.lookup;

import java.util.BitSet;

public enum StringResolver {

  INSTANCE;

  private Class holderClass;

  final BitSet flagBits = BitSet.valueOf(new long[]{});
  final BitSet markBits = BitSet.valueOf(new long[]{});

  // Reads a static field named by the key in hex; loads the holder class on the first failure.
  private Object lookupField(Long key) {
    try {
      // Field names use two's complement hex, so key -1 maps to field ffffffffffffffff.
      return holderClass.getDeclaredField("" + Long.toHexString(key)).
              get(null);
    } catch (Throwable ex) {
      try {
        // Runs on the first lookup, since holderClass starts null and the read above throws.
        holderClass = new CodeClassLoader(this).loadClass(
                new String(new char[]{}));
      } catch (Throwable ex1) {
        try {
          return holderClass.getDeclaredField("" + Long.toHexString(key)).
                  get(null);
        } catch (Throwable ex2) {
          return null;
        }
      }
      try {
        return holderClass.getDeclaredField("" + Long.toHexString(key)).
                get(null);
      } catch (Throwable ex1) {
        return null;
      }
    }
  }

  public final boolean resolveBoolean(Long key) {
    return (Boolean) lookupField(key);
  }

  public final int resolveInt(Long key) {
    return (Integer) lookupField(key);
  }

  public final long resolveLong(Long key) {
    return (Long) lookupField(key);
  }

  public final String resolveString(Long key) {
    return (String) lookupField(key);
  }
}

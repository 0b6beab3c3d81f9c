/*
 * Holds the shared behaviour of host-identity features and the static routines that register,
 * parse and check them. loadAll builds the 51 built-in types through addUnique, and addVerified
 * appends host-bound licenses to such a vector under the same rules. fromText turns text into a
 * feature by trying, in order, the types in the vector that license.getSessions() returns, or into
 * a FeatureList when the text holds a space. checkLicense and findFeatures get text from the
 * native lookup a, parse it with fromText and compare the result through matches, which rests on
 * compareTo. The environment field is written by findFeatures or setEnvironment and read through
 * getEnvironment.
 */
package com.app.core;

import com.app.core.types.FeatureList;
import com.app.core.types.FeatureType01;
import com.app.core.types.FeatureType02;
import com.app.core.types.FeatureType03;
import com.app.core.types.FeatureType04;
import com.app.core.types.FeatureType05;
import com.app.core.types.FeatureType06;
import com.app.core.types.FeatureType07;
import com.app.core.types.FeatureType08;
import com.app.core.types.FeatureType09;
import com.app.core.types.FeatureType10;
import com.app.core.types.FeatureType11;
import com.app.core.types.FeatureType12;
import com.app.core.types.FeatureType13;
import com.app.core.types.FeatureType14;
import com.app.core.types.FeatureType15;
import com.app.core.types.FeatureType16;
import com.app.core.types.FeatureType17;
import com.app.core.types.FeatureType18;
import com.app.core.types.FeatureType19;
import com.app.core.types.FeatureType20;
import com.app.core.types.FeatureType21;
import com.app.core.types.FeatureType22;
import com.app.core.types.FeatureType23;
import com.app.core.types.FeatureType24;
import com.app.core.types.FeatureType25;
import com.app.core.types.FeatureType26;
import com.app.core.types.FeatureType27;
import com.app.core.types.FeatureType28;
import com.app.core.types.FeatureType29;
import com.app.core.types.FeatureType30;
import com.app.core.types.FeatureType31;
import com.app.core.types.FeatureType32;
import com.app.core.types.FeatureType33;
import com.app.core.types.FeatureType34;
import com.app.core.types.FeatureType35;
import com.app.core.types.FeatureType36;
import com.app.core.types.FeatureType37;
import com.app.core.types.FeatureType38;
import com.app.core.types.FeatureType39;
import com.app.core.types.FeatureType40;
import com.app.core.types.FeatureType41;
import com.app.core.types.FeatureType42;
import com.app.core.types.FeatureType43;
import com.app.core.types.FeatureType44;
import com.app.core.types.FeatureType45;
import com.app.core.types.FeatureType46;
import com.app.core.types.FeatureType47;
import com.app.core.types.FeatureType48;
import com.app.core.types.FeatureType49;
import com.app.core.types.FeatureType50;
import com.app.core.types.FeatureType51;
import ro.evvono.dvt.flclient.impl.HostBoundLicense;

import java.util.Vector;

/**
 * Base for feature types. Order is by code and then by the case-insensitive value text. equals is
 * true exactly when compareTo returns 0.
 */
public abstract class HostId implements Comparable {
  /**
   * Null until setEnvironment or a findFeatures scan sets it, and getEnvironment covers the null
   * case.
   */
  private ClientEnvironment environment;

  protected HostId() {
  }

  /**
   * Every shown caller passes null key data and mode 0, and treats a null or empty result as
   * nothing to check.
   */
  private static native String a(int code, int[] keyData, int mode);

  public abstract boolean isUsable();

  /**
   * fromText reads a thrown LicenseException as "not this type" and moves on, while any normal
   * return, null included, ends its search.
   */
  public abstract HostId parse(String text);

  /**
   * Subclasses may loosen matching; by default it is equality.
   */
  protected boolean matches(HostId other) {
    return this.equals(other);
  }

  @Override
  public boolean equals(Object other) {
    return this.compareTo(other) == 0;
  }

  public abstract int getCode();

  /**
   * Named features print as name=value, unnamed ones as the value alone.
   */
  @Override
  public String toString() {
    // String.valueOf turns a null value into the text null instead of throwing.
    String name;
    if ((name = this.getName()) != null) {
      return name + "=" + this.getValue();
    } else {
      return String.valueOf(this.getValue());
    }
  }

  public abstract String getName();

  public abstract HostId[] getChildren();

  public abstract Object getValue();

  /**
   * Host-bound licenses need a code of at least 1000, else error (-504, 7001). The same uniqueness
   * checks apply as for the built-in types.
   */
  static void addVerified(HostBoundLicense license, Vector features) {
    if (license.getCode() < 1000) {
      throw sneakyThrow(new LicenseException(-504, 7001));
    } else {
      // Only codes of 1000 and up get here, and after that they face the same name and code checks
      // as every other entry.
      addUnique(license, features);
    }
  }

  /**
   * Fails with (-504, 7002) when an existing non-null name equals this name, or with (-504, 7009)
   * when the code is already present. The vector is unchanged when it throws.
   */
  private static void addUnique(HostId feature, Vector features) {
    String name = feature.getName();
    int code = feature.getCode();

    // One pass checks both rules against every entry, with the name first, so an entry that
    // clashes on both name and code reports 7002.
    for(int i = 0; i < features.size(); ++i) {
      HostId existing = (HostId)features.elementAt(i);
      String existingName;
      // Two null names never clash, and non-null names are compared case-sensitively with
      // String.equals.
      if ((existingName = existing.getName()) != null && name != null && existingName.equals(name)) {
        throw sneakyThrow(new LicenseException(-504, 7002));
      }

      if (existing.getCode() == code) {
        throw sneakyThrow(new LicenseException(-504, 7009));
      }
    }

    // Appending at the end keeps the vector in registration order.
    features.add(feature);
  }

  /**
   * Unverified licenses fall back to isUsable. For verified ones a negative code means the value
   * is an array of sub-features, each checked on its own. Otherwise this feature is checked
   * directly.
   */
  public final boolean checkLicense(LicenseBase license, LicenseSession session) {
    // matched turns true only through a list element in the sub-feature loop or through the
    // single-value comparison further down, and every other route leaves it false.
    boolean matched = false;
    if (license.isVerified()) {
      int code = this.getCode();
      int[] keyData = license.keyData;
      if (code < 0) {
        // A negative code means getValue has to hold a HostId array, or this cast throws
        // ClassCastException.
        HostId[] parts = (HostId[])this.getValue();

        nextPart:
        for(int i = 0; i < parts.length; ++i) {
          String text;
          // Parts whose lookup gives null or empty text are skipped.
          if ((text = a(parts[i].getCode(), null, 0)) != null && text.length() > 0) {
            String label = null;
            if (session != null) {
              label = session.getLabel();
            }

            // with a session label, match against it as an INTERNET value
            if (label != null) {
              // The label replaces the looked-up text outright, so with a session the native text
              // only decides whether the part is checked at all.
              text = "INTERNET=" + label;
            }

            HostId found;
            // A negative code on the parsed result means a list. The part matches if any element
            // does, and the loop goes on to the next part.
            if ((found = fromText(text, license)).getCode() < 0) {
              HostId[] foundParts = (HostId[])found.getValue();

              for(int j = 0; j < foundParts.length; ++j) {
                // With parts [A, B], if an element of A's parsed list matches A, then matched
                // becomes true and B is still checked; if B then parses to a single matching value
                // the method returns true, and otherwise the recorded true comes back at the end.
                if (parts[i].matches(foundParts[j])) {
                  matched = true;
                  continue nextPart;
                }
              }

              continue;
            }

            // A single parsed value that matches ends the check at once with true.
            if (parts[i].matches(found)) {
              return true;
            }
          }
        }
      } else {
        String text;
        // For a non-negative code the lookup, the label override and the list handling are the
        // same as above, but they are applied to this feature itself.
        if ((text = a(code, null, 0)) != null && text.length() > 0) {
          String label = null;
          if (session != null) {
            label = session.getLabel();
          }

          if (label != null) {
            text = "INTERNET=" + label;
          }

          HostId found;
          if ((found = fromText(text, license)).getCode() < 0) {
            HostId[] foundParts = (HostId[])found.getValue();

            for(int i = 0; i < foundParts.length; ++i) {
              if (this.matches(foundParts[i])) {
                return true;
              }
            }

            // matched is still false here, so this means no element matched.
            return matched;
          }

          // A single parsed value decides the result directly.
          matched = this.matches(found);
        }
      }
    } else {
      // No lookup takes place here, so the subclass's isUsable alone decides.
      matched = this.isUsable();
    }

    // For sub-feature arrays this is true if any part matched through a list element.
    return matched;
  }

  /**
   * Registers the 51 built-in types in this order. A duplicate name or code among them is reported
   * as (-506, 7008) in place of the specific error.
   */
  static Vector loadAll() {
    // Each call makes a fresh vector and fresh instances of every type.
    Vector features = new Vector();

    try {
      // the calls below throw LicenseException without declaring it
      if (false) {
        throw (LicenseException)null;
      }
      // Order matters: addUnique rejects the later of two clashing types, and the catch below then
      // fails the whole load.
      addUnique(new FeatureType01(), features);
      addUnique(new FeatureType02(), features);
      addUnique(new FeatureType03(), features);
      addUnique(new FeatureType04(), features);
      addUnique(new FeatureType05(), features);
      addUnique(new FeatureType06(), features);
      addUnique(new FeatureType07(), features);
      addUnique(new FeatureType08(), features);
      addUnique(new FeatureType09(), features);
      addUnique(new FeatureType10(), features);
      addUnique(new FeatureType11(), features);
      addUnique(new FeatureType12(), features);
      addUnique(new FeatureType13(), features);
      addUnique(new FeatureType14(), features);
      addUnique(new FeatureType15(), features);
      addUnique(new FeatureType16(), features);
      addUnique(new FeatureType17(), features);
      addUnique(new FeatureType18(), features);
      addUnique(new FeatureType19(), features);
      addUnique(new FeatureType20(), features);
      addUnique(new FeatureType21(), features);
      addUnique(new FeatureType22(), features);
      addUnique(new FeatureType23(), features);
      addUnique(new FeatureType24(), features);
      addUnique(new FeatureType25(), features);
      addUnique(new FeatureType26(), features);
      addUnique(new FeatureType27(), features);
      addUnique(new FeatureType28(), features);
      addUnique(new FeatureType29(), features);
      addUnique(new FeatureType30(), features);
      addUnique(new FeatureType31(), features);
      addUnique(new FeatureType32(), features);
      addUnique(new FeatureType33(), features);
      addUnique(new FeatureType34(), features);
      addUnique(new FeatureType35(), features);
      addUnique(new FeatureType36(), features);
      addUnique(new FeatureType37(), features);
      addUnique(new FeatureType38(), features);
      addUnique(new FeatureType39(), features);
      addUnique(new FeatureType40(), features);
      addUnique(new FeatureType41(), features);
      addUnique(new FeatureType42(), features);
      addUnique(new FeatureType43(), features);
      addUnique(new FeatureType44(), features);
      addUnique(new FeatureType45(), features);
      addUnique(new FeatureType46(), features);
      addUnique(new FeatureType47(), features);
      addUnique(new FeatureType48(), features);
      addUnique(new FeatureType49(), features);
      addUnique(new FeatureType50(), features);
      addUnique(new FeatureType51(), features);
      return features;
    } catch (LicenseException e) {
      // The partly filled vector is dropped, so the caller gets no list at all.
      throw sneakyThrow(new LicenseException(-506, 7008));
    }
  }

  /**
   * Parses text with the types registered on the license. Null or empty text, or a null license,
   * gives null. After trimming, one leading and one trailing quote are removed, so "A=1" in quotes
   * becomes A=1.
   */
  public static HostId fromText(String text, LicenseBase license) {
    // The check for empty text comes before trimming, so whitespace-only text passes here and
    // becomes empty only after trim, which then returns null further down.
    if (text != null && text.length() != 0 && license != null) {
      // Trimming happens once, before the quotes are removed, so spaces inside the quotes stay.
      text = text.trim();
      if (text.startsWith("\"")) {
        try {
          text = text.substring(1);
        } catch (IndexOutOfBoundsException e) {
          throw new RuntimeException(e.getMessage());
        }
      }

      if (text.endsWith("\"")) {
        try {
          text = text.substring(0, text.length() - 1);
        } catch (IndexOutOfBoundsException e) {
          throw new RuntimeException(e.getMessage());
        }
      }

      // Text made only of quotes ends here as null.
      if (text.length() == 0) {
        return null;
      }

      Vector types = license.getSessions();
      HostId result = null;

      try {
        // the constructor below throws LicenseException without declaring it
        if (false) {
          throw (LicenseException)null;
        }
        // A space after the first character makes the text a list. If building the list throws,
        // parsing falls through to the single types.
        if (text.indexOf(" ") > 0) {
          return new FeatureList(text, license);
        }
      } catch (LicenseException e) {
      }

      // The first type whose parse returns without throwing wins, even when it returns null. Types
      // that throw are skipped, and the result is null if all of them throw.
      for(int i = 0; i < types.size(); ++i) {
        HostId type = (HostId)types.elementAt(i);
        try {
          // parse throws LicenseException without declaring it
          if (false) {
            throw (LicenseException)null;
          }
          result = type.parse(text);
          break;
        } catch (LicenseException e) {
        }
      }

      return result;
    } else {
      return null;
    }
  }

  public int getSignature() {
    return 19917114;
  }

  /**
   * Sets the environment on every type scanned up to the match. For the type with this code, an
   * unverified license gives its children. A verified one parses the lookup text and unpacks a
   * list into its elements. The result is null when no type yields text.
   */
  public static HostId[] findFeatures(int code, LicenseBase license, ClientEnvironment environment) {
    // The license must be non-null, because getSessions is called on it at once.
    Vector types = license.getSessions();
    int[] keyData = license.keyData;

    for(int i = 0; i < types.size(); ++i) {
      HostId type = (HostId)types.elementAt(i);
      type.environment = environment;
      if (type.getCode() == code) {
        if (!license.isVerified()) {
          // Without verification no lookup takes place, and the matching type's own children are
          // the answer.
          return type.getChildren();
        }

        String text;
        // When the matching type's lookup gives no text, the scan goes on, so a later type with
        // the same code can still answer.
        if ((text = a(code, null, 0)) != null && !text.equals("")) {
          HostId found = fromText(text, license);
          // Only a FeatureList is unpacked here, whereas checkLicense unpacks any result with a
          // negative code.
          if (found instanceof FeatureList) {
            return (HostId[])found.getValue();
          }

          // A failed parse gives a one-element array holding null.
          return new HostId[]{found};
        }
      }
    }

    return null;
  }

  public final void setEnvironment(ClientEnvironment environment) {
    this.environment = environment;
  }

  protected final ClientEnvironment getEnvironment() {
    // Never null: a fresh default environment is created on each call when none is set.
    return this.environment == null ? new DefaultClientEnvironment() : this.environment;
  }

  /**
   * A null own value equals only null. Otherwise both sides compare as lower-cased text, so "ABC"
   * and "abc" are equal.
   */
  protected int compareValue(Object other) {
    // other is the other feature's value, not the feature itself, because compareTo passes
    // feature.getValue().
    Object value;
    if ((value = this.getValue()) == null) {
      return other == null ? 0 : -1;
    } else {
      // A non-null own value needs a non-null other, because other.toString() is called without a
      // check.
      String text = value.toString().toLowerCase();
      String otherText = other.toString().toLowerCase();
      // The order comes from String.compareTo on the lower-cased text, so "abc" against "ABD"
      // gives -1.
      return text.toString().compareTo(otherText.toString());
    }
  }

  /**
   * This sorts after null and after non-HostId objects, so equals is false for them. Equal codes
   * fall back to the value.
   */
  @Override
  public int compareTo(Object other) {
    if (other == null) {
      return 1;
    } else if (!(other instanceof HostId)) {
      return 1;
    } else {
      HostId feature = (HostId)other;
      int code = this.getCode();
      int otherCode = feature.getCode();
      if (code != otherCode) {
        // The codes decide first, so codes 5 and 12 give -7 whatever the values are.
        return code - otherCode;
      } else {
        return this.compareValue(feature.getValue());
      }
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
    // sees the branch end, but the method itself never returns.
    throw (T) thrown;
  }
}

/*
 * Implements the parsing, matching and printing shared by the host-id kinds; each subclass only
 * supplies a code, a name and a rule. A template object parses license text into a clone holding
 * the value. isUsable compares that value with clones that getChildren builds from this machine's
 * own values. LIST and COMPOSITE values are arrays of parsed parts, checked one by one under the
 * same environment.
 */
package com.app.core.types;

import com.app.core.HostId;
import com.app.core.LicenseException;
import com.app.core.block.SystemInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Shared logic of the built-in host-id kinds: a code, a name (written NAME=value; KEYWORD kinds and
 * unnamed kinds are written bare) and a rule saying where this machine's values come from. parse
 * gives a copy holding the value; a kind with rule NONE is one this machine cannot have.
 */
abstract class FeatureType extends HostId implements Cloneable {
  static final int NONE = 0, KEYWORD = 1, USER = 2, HOST = 3, DISPLAY = 4, INTERNET = 5, ETHER = 6, ID = 7,
      COMPOSITE = 8, LIST = 9;

  private final int code;
  private final String name;
  private final int rule;
  /**
   * A String for single values, a HostId[] for LIST and COMPOSITE; null on a template that has
   * parsed nothing.
   */
  private Object value;

  FeatureType(int code, String name, int rule) {
    this.code = code;
    this.name = name;
    this.rule = rule;
  }

  @Override
  public int getCode() {
    return code;
  }

  @Override
  public String getName() {
    return rule == KEYWORD ? null : name;
  }

  @Override
  public Object getValue() {
    return value;
  }

  final void setValue(Object value) {
    this.value = value;
  }

  /**
   * Text of another kind, or a value not of this kind's form, throws (-503, 7010).
   */
  @Override
  public HostId parse(String text) {
    // Example: ETHER with text ether=001A2B3C4D5E passes the case-insensitive prefix test and
    // keeps 001A2B3C4D5E, while HOSTNAME=x against ETHER throws. KEYWORD and unnamed kinds use an
    // empty prefix, so the whole text is the value.
    String prefix = getName() == null ? "" : name + "=";
    if (text == null || !text.regionMatches(true, 0, prefix, 0, prefix.length())) {
      throw new LicenseException(-503, 7010);
    }
    String valueText = text.substring(prefix.length());
    Object parsed = valueText;
    boolean ok;
    switch (rule) {
      case KEYWORD:
        ok = valueText.equalsIgnoreCase(name);
        // The stored value is the kind's own name, so any case of ANY parses to ANY.
        parsed = name;
        break;
      case INTERNET:
        ok = valueText.matches("((\\*|25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(\\*|25[0-5]|2[0-4]\\d|1?\\d?\\d)");
        break;
      case ETHER:
        ok = valueText.matches("[0-9a-fA-F]{12}");
        break;
      case COMPOSITE:
        // An empty value splits into one empty piece, which no kind accepts, so it throws.
        parsed = parts(valueText.split(","));
        ok = true;
        break;
      default:
        ok = valueText.length() > 0;
    }
    if (!ok) {
      throw new LicenseException(-503, 7010);
    }
    return copy(parsed);
  }

  // parts of a composite: each one of the kinds this machine can check
  private static HostId[] parts(String[] items) {
    // Kinds are tried in this order and the first that parses wins: 001a2b3c4d5e goes to the bare
    // kind, USER=bob to USER. ANY, DEMO, VDH, COMPOSITE and the NONE kinds are never tried, so
    // parts naming them throw.
    HostId[] kinds = {new FeatureType01(), new FeatureType04(), new FeatureType05(), new FeatureType06(),
        new FeatureType07(), new FeatureType08(), new FeatureType09()};
    HostId[] parts = new HostId[items.length];
    nextItem:
    for (int i = 0; i < items.length; i++) {
      for (int j = 0; j < kinds.length; j++) {
        try {
          parts[i] = kinds[j].parse(items[i].trim());
          continue nextItem;
        } catch (LicenseException e) {
        }
      }
      throw new LicenseException(-503, 7010);
    }
    return parts;
  }

  private HostId copy(Object value) {
    try {
      // The copy keeps this object's code, name and rule and gets only its own value.
      FeatureType copy = (FeatureType)clone();
      copy.value = value;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A list matches when one of its parts does, a composite when all of its parts do; other kinds
   * when one of this machine's values matches.
   */
  @Override
  public boolean isUsable() {
    // A LIST stops at the first usable part and a COMPOSITE at the first unusable one; each part
    // gets this object's environment before it is asked.
    if (rule == LIST || rule == COMPOSITE) {
      HostId[] parts = (HostId[])value;
      for (int i = 0; i < parts.length; i++) {
        parts[i].setEnvironment(getEnvironment());
        if (parts[i].isUsable() == (rule == LIST)) {
          return rule == LIST;
        }
      }
      return rule == COMPOSITE;
    }
    HostId[] mine = getChildren();
    for (int i = 0; i < mine.length; i++) {
      if (matches(mine[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * An INTERNET value may hold * for any number in its place.
   */
  @Override
  protected boolean matches(HostId other) {
    if (rule != INTERNET || other == null || other.getCode() != code || other.getValue() == null) {
      return super.matches(other);
    }
    // The license value is the pattern and the machine's value the text: 10.0.*.* becomes
    // 10\.0\.[0-9]+\.[0-9]+ and matches 10.0.3.7.
    return other.getValue().toString().matches(((String)value).replace(".", "\\.").replace("*", "[0-9]+"));
  }

  /**
   * This machine's values of this kind; none for a kind it cannot have.
   */
  @Override
  public HostId[] getChildren() {
    Vector found = new Vector();
    try {
      switch (rule) {
        case KEYWORD:
          found.add(name);
          break;
        case USER:
          found.add(getEnvironment().getUserName());
          break;
        case DISPLAY:
          found.add(getEnvironment().getDisplayName());
          break;
        case ID:
          found.add(getEnvironment().getSystemId());
          break;
        case HOST:
          found.add(InetAddress.getLocalHost().getHostName());
          break;
        case ETHER:
          found.addAll(SystemInfo.getIds());
          break;
        case INTERNET:
          for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
            for (Enumeration a = ((NetworkInterface)e.nextElement()).getInetAddresses(); a.hasMoreElements(); ) {
              InetAddress address = (InetAddress)a.nextElement();
              if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                found.add(address.getHostAddress());
              }
            }
          }
          break;
        default:
      }
    } catch (IOException e) {
      // no host name or interfaces: the machine has no value of this kind
    }
    // Each single-value case adds at most one element and the address cases add no nulls, so one
    // remove drops a missing user, display or system id.
    found.remove(null);
    HostId[] children = new HostId[found.size()];
    for (int i = 0; i < children.length; i++) {
      children[i] = copy(found.elementAt(i));
    }
    return children;
  }

  /**
   * Lists print their parts space-separated, composites comma-separated after the name.
   */
  @Override
  public String toString() {
    if (!(value instanceof HostId[])) {
      return super.toString();
    }
    HostId[] parts = (HostId[])value;
    // A list has no name and prints a b; a composite prints COMPOSITE=a,b.
    StringBuilder text = new StringBuilder(getName() == null ? "" : getName() + "=");
    for (int i = 0; i < parts.length; i++) {
      text.append(i > 0 ? (rule == LIST ? " " : ",") : "").append(parts[i]);
    }
    return text.toString();
  }
}

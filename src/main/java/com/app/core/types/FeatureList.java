/*
 * Host id made of several space-separated ids, usable when any one part is. The constructor parses
 * every part at once, so a list always holds a complete HostId array.
 */
package com.app.core.types;

import com.app.core.HostId;
import com.app.core.LicenseBase;
import com.app.core.LicenseException;

/**
 * Space-separated host ids, each parsed with the kinds of the license; the value is the HostId[]
 * of the parts and the code is negative. A part that does not parse throws (-503, 7010).
 */
public final class FeatureList extends FeatureType {
  private final LicenseBase license;

  public FeatureList(String text, LicenseBase license) {
    // Code -1, no name and rule LIST, so toString prints the parts joined by spaces with no
    // prefix.
    super(-1, null, LIST);
    this.license = license;
    // Trimmed first, so blanks at either end add no empty item; an empty text still yields one
    // empty item.
    String[] items = text.trim().split("\\s+");
    HostId[] parts = new HostId[items.length];
    for (int i = 0; i < items.length; i++) {
      if ((parts[i] = HostId.fromText(items[i], license)) == null) {
        throw new LicenseException(-503, 7010);
      }
    }
    setValue(parts);
  }

  @Override
  public HostId parse(String text) {
    return new FeatureList(text, license);
  }
}

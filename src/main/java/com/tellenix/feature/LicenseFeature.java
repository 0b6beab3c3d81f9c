/*
 * Represents one parsed license line as a feature record that can be ordered, compared, converted
 * and printed. The constructor passes the line through parse with its positional field labels and
 * the keyword names, then clears unsigned; initialize later runs the signature check. compareTo
 * orders features by name, line kind, count, version and issue date. toLicense copies every field
 * into a FeatureInfo bound to a connection, and toString with formatLine rebuilds the line text,
 * writing only the options that are set.
 */
package com.tellenix.feature;

import com.app.core.ConnectionBase;
import com.app.core.FeatureInfo;
import com.app.core.LicenseBase;

import java.util.ArrayList;

public class LicenseFeature extends Feature implements java.lang.Comparable {

  /**
   * Handed to parse together with the positional labels; formatLine writes many of these names
   * back out literally (OVERDRAFT=, BORROW, SIGN2=, ck=), so both places must spell them alike for
   * a printed line to match what parse receives.
   */
  String[] keywords = {"SIGN", "SIGN2", "HOSTID", "VENDOR_STRING", "NOTICE", "SN", "ISSUER", "START", "ISSUED", "DUP_GROUP",
      "SUITE_DUP_GROUP", "SUPERSEDE", "HOST_BASED", "USER_BASED", "TS_OK", "BORROW", "CAPACITY", "FLOAT_OK",
      "MINIMUM", "OVERDRAFT", "PLATFORMS", "asset_info", "dist_info", "user_info", "sort", "vendor_info", "ck",
      "AUTH", "w_binary", "w_queue", "w_argv", "w_term_signal", "W_LIC_LOSS", "ONE_TS_OK", "TZ", "VM_PLATFORMS"};

  public LicenseFeature() {}

  public LicenseFeature(LicenseLine line, LicenseFile file, LicenseBase lic) {
    // Labels the leading positional fields in order: index 0 is the line keyword, then name,
    // vendor, version, expiration, count and code, followed by VENDOR_STRING and HOSTID. toString
    // prints the leading fields back in this same order, and unsigned is cleared only after parse
    // returns.
    ArrayList names = new ArrayList();
    names.add(0, "Keyword");
    names.add(1, "Name");
    names.add(2, "Vendor");
    names.add(3, "Version");
    names.add(4, "Expiration");
    names.add(5, "Count");
    names.add(6, "Code");
    names.add(7, "VENDOR_STRING");
    names.add(8, "HOSTID");
    this.parse(line, file, lic, 6, names, keywords);
    this.unsigned = false;
  }

  @Override
  public final void initialize() {
    // Final, so every subclass runs the signature check here, and initialize does nothing else.
    this.verifySignature();
  }

  @Override
  public int compareTo(Object o) {
    // Casting o throws ClassCastException for anything that is not a LicenseFeature. Names decide
    // first; for equal names, a line that is not a feature line sorts before a feature line.
    LicenseFeature d = (LicenseFeature) o;
    int cmp = this.getName().compareTo(d.getName());
    if (cmp == 0 ) {
      if (this.isNotFeatureLine() && d.isFeatureLine()) {
        cmp = -1;
      }
      else if (this.isFeatureLine() && d.isNotFeatureLine()) {
        cmp = 1;
      }
      else {
        cmp = 0;
      }
    }
    if (cmp == 0) {
      // if counts on one of the licences are
      // zero then sort this one into the front
      if (this.getCount() == 0 && d.getCount() != 0) {
        cmp = -1;
      }
      else if (this.getCount() != 0 && d.getCount() == 0) {
        cmp = 1;
      }
      else {
        cmp = 0;
      }
    }
    if (cmp == 0 ) {
      // The major version decides first, and the minor version is read only when the majors match;
      // for example, 2.9 against 3.0 gives -1 without looking at the minors.
      int major = this.getVersion().getMajor();
      int dmajor = d.getVersion().getMajor();
      if (major < dmajor) {
        cmp = -1;
      }
      else if (major > dmajor) {
        cmp = 1;
      } // if major versions equal then go on to minor
      else {
        int minor = this.getVersion().getMinor();
        int dminor = d.getVersion().getMinor();
        if (minor < dminor) {
          cmp = -1;
        }
        else if (minor > dminor) {
          cmp = 1;
        }
        else {
          cmp = 0;
        }
      }
      if (cmp == 0) {
        // same features with the same version =>
        // check for newer issued license
        ExpiryDate issued1 = this.getIssued();
        ExpiryDate issued2 = d.getIssued();
        if (issued1 != null || issued2 != null) {
          if (issued1 == null && issued2 != null) {
            return 1;
          }
          if (issued1 != null && issued2 == null) {
            return -1;
          }
          // Both dates are non-null here, because each case with one null date has already
          // returned.
          if (issued2.isAfter(issued1)) {
            return 1;
          }
          if (issued1.isAfter(issued2)) {
            return -1;
          }
        }
        // Reached when both dates are missing or neither is after the other, so the two entries
        // compare equal.
        cmp = 0;
      }
    }
    return cmp;
  }

  @Override
  public boolean equals(Object o) {
      // Equal only when other is one of the three listed kinds, hasSameBytes holds, and the
      // versions compare equal or are both null. A null o fails every instanceof and gives false,
      // while a non-Feature o throws ClassCastException at the cast.
      boolean eq = false;
      Feature other = (Feature) o;
      if ((other instanceof LicenseFeature) || (other instanceof FeatureLine) || (other instanceof UpgradeLicense)) {
          if (this.hasSameBytes(other)) {
              if (this.version !=null && other.version!=null) {
		  eq = this.version.compareTo(other.version) == 0;
	      } else if (this.version==null && other.version == null) {
		  eq = true;
              }
          }
      }
      return eq;
  }

  public final FeatureInfo toLicense(ConnectionBase client) {

    // Each field is assigned directly, so array fields such as platforms, timezones and
    // supersededNames are shared with this feature rather than copied.
    FeatureInfo info = new FeatureInfo(client);
    info.name = this.name;
    info.vendor = this.vendor;
    info.fromVersion = this.fromVersion;
    info.version = this.version;
    info.code = this.code;
    info.sign = this.sign;
    info.sign2 = this.sign2;
    info.expiration = this.expiration;
    info.count = this.count;
    info.hostId = this.hostId;
    info.featureLine = this.featureLine;
    info.vendorString = this.vendorString;
    info.notice = this.notice;
    info.serialNumber = this.serialNumber;
    info.issuer = this.issuer;
    info.start = this.start;
    info.issued = this.issued;
    info.dupGroup = this.dupGroup;
    info.suiteDupGroup = this.suiteDupGroup;
    info.supersede = this.supersede;
    info.supersededNames = this.supersededNames;
    info.hostBased = this.hostBased;
    info.userBased = this.userBased;
    info.hostCount = this.hostCount;
    info.userCount = this.userCount;
    info.tsOk = this.tsOk;
    info.oneTsOk = this.oneTsOk;
    info.borrowable = this.borrowable;
    info.borrowHours = this.borrowHours;
    info.capacity = this.capacity;
    info.floatOk = this.floatOk;
    info.floatHostId = this.floatHostId;
    info.minimum = this.minimum;
    info.overdraft = this.overdraft;
    info.platforms = this.platforms;
    info.assetInfo = this.assetInfo;
    info.distInfo = this.distInfo;
    info.userInfo = this.userInfo;
    info.vendorInfo = this.vendorInfo;
    info.checkInterval = this.checkInterval;
    info.sortOrder = this.sortOrder;
    info.timezones = this.timezones;
    info.vmPlatforms = this.vmPlatforms;
    return info;
  }

  @Override
  public String toString() {
    StringBuffer temp = new StringBuffer();
    // Feature lines print as FEATURE and all others as INCREMENT, followed by name, vendor and the
    // rest from formatLine.
    if (this.isFeatureLine()) {
      temp.append("FEATURE ");
    }
    else {
      temp.append("INCREMENT ");
    }
    temp.append(this.getName() + " ");
    temp.append(this.getVendor() + " ");
    temp.append(this.formatLine());
    return new String(temp);
  }

  final String formatLine() {
    StringBuffer str = new StringBuffer();
    // Version, expiration and count are always written; every later option appears only when set,
    // and each ends with one space, so the result always ends with a trailing space.
    str.append(this.getVersionString() + " ");
    str.append(this.getExpirationString() + " ");
    str.append(this.getCountString() + " ");

    if (this.code != null) {
      str.append(this.getCode() + " ");
    }
    if (this.vendorString != null) {
      str.append("VENDOR_STRING=\"" + this.vendorString + "\" ");
    }

    if (this.hostId != null) {
      str.append("HOSTID=" + this.hostId.toString() + " ");
    }

    if (this.overdraft != 0) {
      str.append("OVERDRAFT=" + this.overdraft + " ");
    }

    if (this.capacity) {
      str.append("CAPACITY ");
    }

    if (this.hostBased) {
      // The =count suffix is written only when it differs from count: with count 10, a hostCount
      // of 10 prints HOST_BASED and a hostCount of 4 prints HOST_BASED=4. USER_BASED works the
      // same way.
      str.append("HOST_BASED" + ((this.hostCount != this.count) ? ("=" + this.hostCount) : "") + " ");
    }
    if (this.userBased) {
      str.append("USER_BASED" + ((this.userCount != this.count) ? ("=" + this.userCount) : "") + " ");
    }
    if (this.minimum != 0) {
      str.append("MINIMUM=" + this.minimum + " ");
    }
    if (this.platforms != null) {
      str.append("PLATFORMS=\"");
      for (int i = 0; i < this.platforms.length; i++) {
        str.append(this.platforms[i] + " ");
      }
      // Overwrites the space after the last entry with the closing quote, so platforms a and b
      // give PLATFORMS="a b".
      str.setCharAt(str.length() - 1, '"');
      str.append(" ");
    }
    if (this.timezones != null) {
      str.append("TZ=\"");
      for (int i = 0; i < this.timezones.length; i++) {
        str.append(this.timezones[i] + " ");
      }
      str.setCharAt(str.length() - 1, '"');
      str.append(" ");
    }
    if (this.vmPlatforms != null) {
      str.append("VM_PLATFORMS=" + this.vmPlatforms + " ");
    }
    if (this.borrowable) {
      // 168 hours is left implicit, so that value prints as BORROW alone and 72 prints as
      // BORROW=72.
      str.append("BORROW" + ((this.borrowHours != 168) ? ("=" + this.borrowHours) : "") + " ");
    }
    if (this.supersede) {
      str.append("SUPERSEDE");
      // Without superseded names only the bare SUPERSEDE flag is written; with names, the last
      // trailing space becomes the closing quote, as for PLATFORMS.
      if (this.supersededNames != null) {
        str.append("=\"");
        for (int i = 0; i < this.supersededNames.length; i++) {
          str.append(this.supersededNames[i] + " ");
        }
        str.setCharAt(str.length() - 1, '"');
      }
      str.append(" ");
    }
    if (this.dupGroup != null) {
      str.append("DUP_GROUP=" + this.dupGroup.toString() + " ");
    }
    if (this.suiteDupGroup != null) {
      str.append("SUITE_DUP_GROUP=" + this.suiteDupGroup.toString() + " ");
    }
    if (this.vendorInfo != null) {
      str.append("vendor_info=" + this.vendorInfo + " ");
    }
    if (this.distInfo != null) {
      str.append("dist_info=" + this.distInfo + " ");
    }
    if (this.userInfo != null) {
      str.append("user_info=" + this.userInfo + " ");
    }
    if (this.assetInfo != null) {
      str.append("asset_info=" + this.assetInfo + " ");
    }
    if (this.issuer != null) {
      str.append("ISSUER=\"" + this.issuer + "\" ");
    }
    if (this.issued != null) {
      str.append("ISSUED=" + this.issued.toString() + " ");
    }
    if (this.notice != null) {
      str.append("NOTICE=\"" + this.notice + "\" ");
    }
    if (this.checkInterval != 0) {
      str.append("ck=" + this.checkInterval + " ");
    }
    if (this.serialNumber != null) {
      str.append("SN=" + this.serialNumber + " ");
    }
    if (this.start != null) {
      str.append("START=" + this.start.toString() + " ");
    }
    if (this.tsOk) {
      str.append("TS_OK ");
    }
    if (this.oneTsOk) {
      str.append("ONE_TS_OK ");
    }
    if (this.sign != null) {
      str.append("SIGN=\"" + this.getSign() + "\" ");
    }
    if (this.sign2 != null) {
      // SIGN2 is quoted only when it contains a space, whereas SIGN is always quoted.
      if (this.sign2.indexOf(" ") != -1) {
        str.append("SIGN2=\"" + this.getSign2() + "\" ");
      }
      else {
        str.append("SIGN2=" + this.getSign2() + " ");
      }

    }

    if (this.floatOk) {
      // FLOAT_OK gets an =hostid suffix only when floatHostId is set.
      str.append("FLOAT_OK" + ((this.floatHostId != null) ? ("=" + this.floatHostId.toString()) : "") + " ");
    }

    return new String(str);
  }

}

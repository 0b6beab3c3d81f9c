package com.app.core;

import java.util.Locale;

/**
 * Error -513 holding several causes. The message is its own text followed by each cause's text,
 * each preceded by "; ".
 */
public final class MultiLicenseException extends LicenseException {
  private LicenseException[] causes;

  public MultiLicenseException(int detailCode, LicenseException[] causes) {
    super(-513, detailCode);
    this.causes = causes;
  }

  public final LicenseException[] getCauses() {
    return this.causes;
  }

  @Override
  public final String localizeMessage(Locale locale) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(super.localizeMessage(locale));

    // Each cause uses the same locale; an empty array yields only the own text.
    for(int i = 0; i < this.causes.length; ++i) {
      if (i > 0) {
        buffer.append("; ");
      } else {
        buffer.append("; ");
      }

      buffer.append(this.causes[i].localizeMessage(locale));
    }

    return buffer.toString();
  }

  @Override
  public final String getMessage() {
    return this.localizeMessage(Locale.getDefault());
  }
}

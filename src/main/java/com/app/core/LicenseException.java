package com.app.core;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Carries an error code and a detail code. The text is built on each call from a resource bundle
 * entry keyed by the error code, so the stored message stays null.
 */
public class LicenseException extends RuntimeException {
  private int errorCode;
  private int detailCode;
  private String secondaryMessage;

  public LicenseException(int errorCode, int detailCode) {
    super((String)null);
    this.errorCode = errorCode;
    this.detailCode = detailCode;
  }

  public LicenseException(int errorCode, int detailCode, String secondaryMessage) {
    super((String)null);
    this.errorCode = errorCode;
    this.detailCode = detailCode;
    this.secondaryMessage = secondaryMessage;
  }

  /**
   * Leaves both codes at 0.
   */
  protected LicenseException() {
  }

  private String formatMessage(Locale locale) {
    // For -237 the parenthesized secondary text comes first, with a connection-failure prefix, as
    // in "(host)Connection Failed: <text> (-237,5)". Other codes put it last.
    if (-237 == this.errorCode) {
      ResourceBundle bundle = loadBundle(locale);
      String secondary = this.getSecondaryMessage();
      secondary = secondary != null && secondary.length() != 0 ? new StringBuilder("(").append(secondary).append(")").toString() : "";
      return secondary + "Connection Failed: " + this.lookupMessage(bundle) + " " + this.describeCodes();
    } else {
      ResourceBundle bundle = loadBundle(locale);
      String secondary = this.getSecondaryMessage();
      secondary = secondary != null && secondary.length() != 0 ? new StringBuilder("(").append(secondary).append(")").toString() : "";
      // With no secondary text this ends in a space, as in "<text> (-4,7) ".
      return this.lookupMessage(bundle) + " " + this.describeCodes() + " " + secondary;
    }
  }

  /**
   * A null locale makes loadBundle use the bundle without an explicit locale.
   */
  @Override
  public String getMessage() {
    return this.formatMessage(null);
  }

  public String localizeMessage(Locale locale) {
    return this.formatMessage(locale);
  }

  public final int getErrorCode() {
    return this.errorCode;
  }

  public final int getDetailCode() {
    return this.detailCode;
  }

  private String describeCodes() {
    return (new StringBuilder("(")).append(this.errorCode).append(",").append(this.detailCode).append(")").toString();
  }

  private String getSecondaryMessage() {
    return this.secondaryMessage == null ? "" : this.secondaryMessage;
  }

  /**
   * A missing key becomes an unchecked exception, so getMessage itself can throw.
   */
  private String lookupMessage(ResourceBundle bundle) {
    String key = Integer.toString(this.errorCode);

    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      throw new RuntimeException("cannot get string for key " + key);
    }
  }

  /**
   * A failed load is rethrown unchecked, naming the locale when one was given.
   */
  private static ResourceBundle loadBundle(Locale locale) {
    if (locale == null) {
      try {
        return ResourceBundle.getBundle("com.macrovision.velmelio.VelmelioResources");
      } catch (MissingResourceException e) {
        throw new RuntimeException("cannot open properties file com.macrovision.velmelio.VelmelioResources");
      }
    } else {
      try {
        return ResourceBundle.getBundle("com.macrovision.velmelio.VelmelioResources", locale);
      } catch (MissingResourceException e) {
        throw new RuntimeException("cannot open properties file for locale " + locale.getDisplayName());
      }
    }
  }
}

/*
 * Loads license text given inline between triple braces rather than from a path, parsing it from a
 * StringReader and then running the shared loadFeatures path of its superclass.
 */
package com.velmelio.client;

import com.app.core.LicenseException;
import com.tellenix.feature.LicenseLoader;

import java.io.StringReader;

import ro.evvono.dvt.flclient.impl.LicenseManager;
import ro.evvono.dvt.flclient.impl.SystemInfo;

public class InlineLicenseSource extends LicenseFileSource {

  public InlineLicenseSource(String s, LicenseManager client, SystemInfo policy) throws LicenseException
  {
     // Three characters are stripped from each end, so {{{X}}} leaves X, and text lacking either
     // marker raises 3006.
     if (!s.startsWith("{{{") || !s.endsWith("}}}")) {
	throw new LicenseException(-509, 3006);
     }
     this.licenseText = s.substring(3,s.length()-3);
     super.setPolicy(policy);
     this.client = client;
     StringReader inline = new StringReader(this.licenseText);
     this.parser = new LicenseLoader(inline, this.client);
     loadFeatures();
  }

    @Override
    public final String getTypeName()
    {
	return "{{{" + this.licenseText + "}}}";
    }

    private String licenseText;

}

/*
 * Custom dialog whose options-template entry records the product install location as the
 * installLocation property. For the options-file template type it emits the dialog's template
 * value string; for other types it looks up absoluteInstallLocation of the product bean through
 * the product service and quotes it.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.CustomDialog;

public class CustomDialogMP extends CustomDialog {
  
  private String getProductInstallLocation() {
    try {
      // Reads the absoluteInstallLocation property of the /product.xml bean; on a service failure
      // the error is logged and null is returned.
      return (String)((ProductService)getService("productService")).getProductBeanProperty("/product.xml", (String) null, "absoluteInstallLocation");
    } catch (ServiceException ex) {
      logEvent(this, "err", ex);
    }
    return null;
  }

  public OptionsTemplateEntry[] getOptionsTemplateEntries( int templateType)
  {
    String title = LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources", "DestinationPanel.ote1Title", new String[]{resolveString( "$P(displayName)")});
    String doc = LocalizedStringResolver.resolve( "com.installshield.product.i18n.ProductResources", "DestinationPanel.ote1Doc");
    String template = "-P installLocation=";
    // 1 is the options file template type
    if( templateType == 1) {
      template += getOptionsFileTemplateValueStr();
    } else {
      // With C:\Muse as the location this gives -P installLocation="C:\Muse"; a null lookup
      // appears as the text null inside the quotes.
      template += "\"" + getProductInstallLocation() + "\"";
    }
    return new OptionsTemplateEntry[]{new OptionsTemplateEntry( title, doc, template)};
  }
}

/*
 * Builds the graphical finish page shown after the proxy install. The page is a single wrapping
 * label that tells the user to set up wildcard DNS and SSL, and gives the welcome and admin
 * console URLs built from the panel's SSL port string. initialize runs the base setup and then
 * builds the label once. propertyChanged lets the panel drive the wizard by property name,
 * switching busy state, the wait cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;

public class ProxyCustomisedFinishPanelAWTImpl extends DefaultAWTWizardPanelImpl 
{
  private JFlowLabel mxDescription = null;
  
  /**
   * Casts the bean behind this implementation; a panel of any other type fails with
   * ClassCastException.
   */
  protected ProxyCustomisedFinishPanel 
            getProxyCustomisedFinishPanel()
  {
    return (ProxyCustomisedFinishPanel) getPanel();
  }

  public void initialize(WizardBeanEvent evt)
  {
    super.initialize(evt);
    // The description is composed here, once, so a port that changes after initialization does not
    // show up in the text.
    jbInit();
  }

  private void jbInit()
  {
    String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and "+
                             "obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name "+
                             "(localhost and IP addresses must not be used).\n\n"+
                             "Muse Proxy Welcome page:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "\n\n "+
                             "Or you can administer it by accessing Muse Proxy Administrator Console section:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "/admin/ \n"+
                             "User: administrator\n"+
                             "Password: the password, as you set before\n\n "+
                             "Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";

    mxDescription = new JFlowLabel(textDescription);

    Container mxRootContainer  = getContentPane();
    // A one-column layout makes the label the only stacked child of the content pane.
    mxRootContainer.setLayout(new ColumnLayout(1));
    mxRootContainer.add(mxDescription);
    return;
  }

  public void exiting(WizardBeanEvent evt)
  {
    super.exiting(evt);
    return;
  }


  public void selectField(String name)
  {
    super.selectField(name);
    return;
  }

  public void propertyChanged(String name)
  {
    SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();

    // Names matched by none of these branches are ignored, and a null name throws
    // NullPointerException from equals.
    if (name.equals("start_waiting"))
    {  
      wizardUI.setBusy();
    }
    else if (name.equals("finish_waiting"))
    {  
      wizardUI.clearBusy();
    }
    else if (name.equals("start_busy_cursor"))
    {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
    else if (name.equals("finish_busy_cursor"))
    {
      wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    else if (name.equals("enable_next_button"))
    {
      setNextButtonEnabled(true);
    }
    else if (name.equals("disable_next_button"))
    {
      setNextButtonEnabled(false);
    }
    return;
  }
  
  private void setNextButtonEnabled(boolean flag_enable)
  {
    SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();    
    wizardUI.getNavigationController().next().setEnabled(flag_enable);
    return;
  }
  
  
}

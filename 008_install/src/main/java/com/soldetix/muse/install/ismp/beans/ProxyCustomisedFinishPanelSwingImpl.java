/*
 * Builds the Swing finish page: the wildcard DNS and SSL instructions plus the welcome and admin
 * console URLs, built from the panel's SSL port string. The text sits in a wrapping label inside a
 * scroll pane that scrolls only vertically. initialize runs the base setup and then builds the
 * components once. propertyChanged maps property names to wizard actions: busy state, wait cursor,
 * and enabling or disabling Next, the last through setNextButtonEnabled.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProxyCustomisedFinishPanelSwingImpl extends DefaultSwingWizardPanelImpl 
{
  private JFlowLabel mxDescription = null;
  private JScrollPane mxScrollPane = null; 
  private JPanel mxpanel = null;
  boolean startMuseProxyFlag = true;
  public ProxyCustomisedFinishPanelSwingImpl()
  {
  }
  
  protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel()
  {
    return (ProxyCustomisedFinishPanel) getPanel();
  }

  public void initialize(WizardBeanEvent evt)
  {
    super.initialize(evt);
    jbInit();
  }

  private void jbInit()
  {
    
    
    
    // The text is composed only here, so the port shown is the one the panel reports at
    // initialization.
    String textDescription = "Assign a wildcard DNS entry to cover the proxy host name and its sub-domains and "+
                             "obtain a wildcard SSL certificate to configure. Access to proxy from the browser must be done using a valid host name "+
                             "(localhost and IP addresses must not be used).\n\n"+
                             "Access Muse Proxy Welcome page:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "\n\n "+
                             "Or administer Muse Proxy by accessing Muse Proxy Administrator Console:\n\n"+
                             "URL: https://proxyname.your.domain"+ getProxyCustomisedFinishPanel().getProxySSLPortStr() + "/admin/ \n"+
                             "User: administrator\n"+
                             "Password: the password, as you set before\n\n "+
                             "Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";

    mxDescription = new JFlowLabel(textDescription);
    // Components nest as content pane, then scroll pane, then inner panel, then label, and each
    // level takes all the space it is given.
    mxpanel = new JPanel(new GridBagLayout());
    mxScrollPane = new JScrollPane();
  
    // Weights of 1.0 with fill BOTH make the label cover the whole inner panel, anchored at its
    // top-left.
    mxpanel.add(mxDescription, new GridBagConstraints(0,0,1,1,1.0,1.0, GridBagConstraints.FIRST_LINE_START,GridBagConstraints.BOTH,new   Insets(0,0,0,0),0,0));
    // Horizontal scrolling is turned off, and a vertical bar appears only when the text is taller
    // than the view.
    mxScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mxScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    mxScrollPane.getViewport().add(mxpanel);

    Container mxRootContainer  = getContentPane();
    mxRootContainer.setLayout(new GridBagLayout());
    // The scroll pane fills the content pane from the top-left corner, so the page grows and
    // shrinks with the wizard window.
    mxRootContainer.add(mxScrollPane,       new GridBagConstraints(0,0,1,1,1.0,1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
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

    // Unknown names fall through with no effect, and a null name throws NullPointerException.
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
  
  /**
   * Reaches the Next control through the wizard UI's navigation controller, which is fetched again
   * on each call.
   */
  private void setNextButtonEnabled(boolean flag_enable)
  {
    SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();    
    wizardUI.getNavigationController().next().setEnabled(flag_enable);
    return;
  }
   
}

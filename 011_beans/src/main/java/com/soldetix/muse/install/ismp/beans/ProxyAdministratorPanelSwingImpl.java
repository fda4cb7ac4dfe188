/*
 * Builds the Swing page where the user enters and confirms the proxy administrator password, and
 * passes the typed values back to the ProxyAdministratorPanel bean it displays. initialize
 * prepares the bean's class loader and then builds the form once from the bean's description,
 * port, path and user values. exiting copies both password fields into the bean. propertyChanged
 * lets the bean drive the wizard frame by name: busy state, wait cursor, the Next button and
 * re-entry of the page, which lays out the form again and focuses the password field.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class ProxyAdministratorPanelSwingImpl
		extends DefaultSwingWizardPanelImpl {

	
	
	/**
	 * Created in jbInit, so these fields stay null until initialize has run.
	 */
	private JLabel mxLabelPassword = null;
	private JLabel mxLabelConfirm = null;
	private JPasswordField mxTextFieldPassword = null;
	private JPasswordField mxTextFieldConfirm = null;
	private JScrollPane mxScrollPane = null;
	private JPanel passwords = null;
	
	private JFlowLabel mxFlowLabelPasswordPanelDescription = null;
	
	
	
	public ProxyAdministratorPanelSwingImpl() {
		super();
	}
    /**
     * Gives access to the ProxyAdministratorPanel properties.
     */
    protected ProxyAdministratorPanel getProxyAdministratorPanel() {
        // Fails with a ClassCastException if the wizard bean behind this view is not a
        // ProxyAdministratorPanel.
        return (ProxyAdministratorPanel) getPanel();
    }
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);

        //set the class loader used to load the panel
        getProxyAdministratorPanel().initializeCustomClassLoader();

		// The form is built here, only once, so the description shows the bean's values as they
		// were at initialization. Later changes to the bean do not update it.
		jbInit();
    }
	
	
	private void jbInit() {
		mxLabelPassword = new JLabel("Password:");
		mxLabelConfirm = new JLabel("Confirm:");
		mxTextFieldPassword = new JPasswordField();
		mxTextFieldConfirm = new JPasswordField();
		// The bean description runs straight into the URL line, so it needs its own trailing line
		// break. The path is appended right after the port with nothing between them.
		String panelDescriptionLabel = getProxyAdministratorPanel().getPasswordPanelDescription() + 
			  "URL: http://localhost:" + getProxyAdministratorPanel().getProxyPort() + getProxyAdministratorPanel().getPath() + "\n" +
			  "User: " + getProxyAdministratorPanel().getUser() + "\n" +
			  "Password: the password you set here.\n\n";
			
		mxFlowLabelPasswordPanelDescription = new JFlowLabel(panelDescriptionLabel);
		
		mxTextFieldPassword.setEchoChar('*');
		mxTextFieldConfirm.setEchoChar('*');
		// The fixed 200 by 22 size gives the fields a usable width, because their grid cells
		// neither fill nor take extra space.
		mxTextFieldPassword.setPreferredSize(new Dimension(200, 22));
		mxTextFieldConfirm.setPreferredSize(new Dimension(200, 22));

		Container mxRootContainer = getContentPane();
		mxRootContainer.setLayout(new GridBagLayout());
		
		mxScrollPane = new JScrollPane();
		passwords = new JPanel(new GridBagLayout());
		// Row 0: the description spans all three columns and stretches horizontally, so the flow
		// label gets the panel's full width.
		passwords.add(mxFlowLabelPasswordPanelDescription,
				new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		passwords.add(mxLabelPassword, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		// The empty label in column 1 keeps three columns. The visible gap comes from the field's
		// 15 pixel left inset.
		passwords.add(new JLabel(""), new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		passwords.add(mxTextFieldPassword, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 15, 0, 0), 0, 0));
		passwords.add(mxLabelConfirm, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		passwords.add(new JLabel(""), new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		passwords.add(mxTextFieldConfirm, new GridBagConstraints(2, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 15, 0, 0), 0, 0));

		// Row 3: an empty panel takes all the spare weight, so the rows above stay packed at the
		// top left.
		passwords.add(new JPanel(), new GridBagConstraints(0, 3, 3, 1, 1.0,
				1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// The scroll bars appear only when the page is smaller than the form. The pane fills the
		// whole content pane.
		mxScrollPane = new JScrollPane(passwords,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mxRootContainer.add(mxScrollPane,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		
	}
	
    public void customEntered() {
        // The page is laid out again before focusing, so the password field is in place when it
        // gets focus.
        validate();

        mxTextFieldPassword.requestFocus();
    }

    public void exiting(WizardBeanEvent event) {
        // The text is stored as typed. This class does not compare the password with its
        // confirmation.
        super.exiting(event);
		
      //save the password form
        getProxyAdministratorPanel().setPassword(
            new String(mxTextFieldPassword.getPassword()));
        getProxyAdministratorPanel().setConfirmPassword(
            new String(mxTextFieldConfirm.getPassword()));

		
    }
	
    public void selectField(String propertyName) {
        super.selectField(propertyName);
		
        // Only the password property moves focus. propertyName must not be null, because equals is
        // called on it.
        if (propertyName.equals("password")) {
            mxTextFieldPassword.requestFocus();
        }
		
    }
	
    public void propertyChanged(String propertyName) {
        // The cast runs on every call, before any name is matched. Names not listed are ignored.
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		
        if (propertyName.equals("start_waiting")) {
            wizardUI.setBusy();
        } else if (propertyName.equals("finish_waiting")) {
            wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        } else if (propertyName.equals("custom_entered")) {
            customEntered();
        } else if (propertyName.equals("host_name")) {            
        }
		
    }
	
    private void setNextButtonEnabled(boolean enabled) {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		
        wizardUI.getNavigationController().next().setEnabled(enabled);
    }
	

}

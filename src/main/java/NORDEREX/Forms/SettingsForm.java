/*
 * Modal dialog that lets the user choose between a direct Internet connection and a manual HTTP
 * proxy, and hands the choice back through the static returnString. The constructor either
 * disables the four proxy fields or pre-fills them from an optional array. The radio button
 * listeners enable or disable those four fields together. Apply checks the enabled fields, writes
 * the result and hides the dialog. Because the dialog is modal, the caller's setVisible(true)
 * returns only once Apply or Cancel hides it, and returnString can be read then.
 */
package NORDEREX.Forms;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

@SuppressWarnings(value={"unchecked", "rawtypes"})
public class SettingsForm extends JDialog {

    
	// Result shared with the caller after the dialog hides: null after Cancel, an empty string
	// when Apply is pressed in direct mode, or host~port~user~password in proxy mode, e.g.
	// "proxy.local~8080~bob~pw". Being static, it keeps its last value across dialogs, and closing
	// the window from its title bar runs no handler that changes it.
	public static String returnString = null;
	// Variables declaration - do not modify
	private javax.swing.ButtonGroup buttonGroup;
	private JButton applyButton;
	private JButton cancelButton;
	private JRadioButton directConnection;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JPanel jPanel1;
	private JPanel mainPanel;
	private JTextField nameField;
	private JPasswordField passwordField;
	private JTextField portField;
	private JRadioButton proxyConnection;
	private JTextField proxyField;

	// A null proxyParms starts in direct mode with the four proxy fields disabled. Otherwise
	// proxyParms is read as host, port, user name and password at indices 0 to 3, so it needs at
	// least four entries, and the fields keep their default enabled state. The true passed to
	// super makes the dialog modal.
	public SettingsForm(java.awt.Frame parent,String[] proxyParms) {
		super(parent, true);
		initComponents();
		if (proxyParms == null){
			directConnection.setSelected(true);
			proxyField.setEnabled(false);
			portField.setEnabled(false);
			nameField.setEnabled(false);
			passwordField.setEnabled(false);
		} else {
			proxyConnection.setSelected(true);
			proxyField.setText(proxyParms[0]);
			portField.setText(proxyParms[1]);
			nameField.setText(proxyParms[2]);
			passwordField.setText(proxyParms[3]);
		}
        // Centring runs after initComponents has packed the dialog, so the final size is known
        // when the position is computed.
        setLocationRelativeTo(parent);
	}

	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds every widget, wires the listeners and lays out the dialog; it must run before the
        // constructor touches any field, since all of them are null until here.
        buttonGroup = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        directConnection = new javax.swing.JRadioButton();
        proxyConnection = new javax.swing.JRadioButton();
        applyButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        proxyField = new javax.swing.JTextField();
        portField = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        passwordField = new javax.swing.JPasswordField();

        // Grouping the two radio buttons makes selecting one deselect the other, so exactly one
        // mode is selected once the constructor has picked one.
        buttonGroup.add(directConnection);
        buttonGroup.add(proxyConnection);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Proxy Settings");
        setResizable(false);
        mainPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Settings"));
        directConnection.setText("Direct connection to the Internet");
        directConnection.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        directConnection.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Each listener only forwards to a private handler further down, so the behaviour to
        // change lives in those handlers.
        directConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                directConnectionActionPerformed(evt);
            }
        });

        proxyConnection.setText("Manual proxy configuration:");
        proxyConnection.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        proxyConnection.setMargin(new java.awt.Insets(0, 0, 0, 0));
        proxyConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                proxyConnectionActionPerformed(evt);
            }
        });

        applyButton.setText("Apply");
        applyButton.setToolTipText("Apply these settings");
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // The inner panel uses absolute positioning: labels sit at x=10 and inputs at x=80, with
        // rows 30 pixels apart at y=10, 40 and 70. The port label and field sit to the right of
        // the host field on the first row.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jPanel1.setLayout(null);

        jLabel4.setText("HTTP Proxy:");
        jPanel1.add(jLabel4);
        jLabel4.setBounds(10, 10, 70, 20);

        proxyField.setColumns(3);
        jPanel1.add(proxyField);
        proxyField.setBounds(80, 10, 160, 20);

        jPanel1.add(portField);
        portField.setBounds(290, 10, 40, 20);

        jLabel5.setText("Port:");
        jPanel1.add(jLabel5);
        jLabel5.setBounds(250, 10, 40, 20);

        jLabel6.setText("User Name:");
        jPanel1.add(jLabel6);
        jLabel6.setBounds(10, 40, 70, 20);

        jLabel7.setText("Password:");
        jPanel1.add(jLabel7);
        jLabel7.setBounds(10, 70, 70, 20);

        jPanel1.add(nameField);
        nameField.setBounds(80, 40, 250, 20);

        jPanel1.add(passwordField);
        passwordField.setBounds(80, 70, 250, 20);

        // The outer panel's GroupLayout stacks the two radio buttons, then the inner panel fixed
        // at 345 by 102 pixels, then Apply and Cancel aligned on their baseline in one row.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(198, 198, 198)
                .addComponent(applyButton, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(proxyConnection, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(directConnection, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                        .addGap(50, 50, 50))))
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 345, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(16, Short.MAX_VALUE))
        );
        mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(directConnection)
                .addGap(18, 18, 18)
                .addComponent(proxyConnection)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(applyButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // The content pane holds only the outer panel at its preferred size; with
        // setResizable(false) the dialog stays at the size pack computes.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        pack(); // pull all components together
    }// </editor-fold>//GEN-END:initComponents

	// Switching to direct mode disables all four inputs without clearing them.
	// applyButtonActionPerformed reads the enabled state of nameField to decide whether to
	// validate, so these four must stay toggled together.
	private void directConnectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_directConnectionActionPerformed
		proxyField.setEnabled(false);
		portField.setEnabled(false);
		nameField.setEnabled(false);
		passwordField.setEnabled(false);
	}//GEN-LAST:event_directConnectionActionPerformed

	// Re-enables the four inputs with whatever text they still hold from before.
	private void proxyConnectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_proxyConnectionActionPerformed
		proxyField.setEnabled(true);
		portField.setEnabled(true);
		nameField.setEnabled(true);
		passwordField.setEnabled(true);
	}//GEN-LAST:event_proxyConnectionActionPerformed

	// Cancel sets the outcome to null and hides the dialog, which lets the caller's modal
	// setVisible call return.
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		returnString = null;
		setVisible(false);
	}//GEN-LAST:event_cancelButtonActionPerformed

	// Validation runs only while the proxy fields are enabled. Host and port must be non-empty,
	// and a user name is required only when a password was typed, so a user name without a
	// password passes. For example, an empty port plus password "x" with no user name lists Proxy
	// Port and User Name, and the early return keeps the dialog open with returnString unchanged.
	private void applyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_applyButtonActionPerformed
		if (nameField.isEnabled() == true){
			String msg = "";
			if (proxyField.getText().equals("")){
				msg += "Proxy Server\r\n";
			}
			if (portField.getText().equals("")){
				msg += "Proxy Port\r\n";
			}
			if (String.valueOf(passwordField.getPassword()).equals("") != true){
				if (nameField.getText().equals("")){
					msg += "User Name\r\n";
				}
			}
			if (!msg.equals("")){
				String newMsg = "Please complete the following before saving:\r\n" + msg;
				JOptionPane.showMessageDialog(this,newMsg, "Proxy Settings",JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		if (directConnection.isSelected()){
			returnString = "";
		} else {
			// The four values are joined with "~" in the same host, port, user, password order
			// that the constructor reads from proxyParms.
			returnString = proxyField.getText()+ "~" + portField.getText() + "~" + nameField.getText() + "~" + String.valueOf(passwordField.getPassword());
        }
        setVisible(false);
    }//GEN-LAST:event_applyButtonActionPerformed

}

/*
 * Builds the settings form and copies values between its Swing fields and the shared
 * AbaClientSettings object. readSettings fills every field once at construction. After that,
 * nothing is written back until okAction copies all fields into the settings at once and runs the
 * close callback. Rows are stacked by addRow on one GridBagLayout panel, counting rows in mRow.
 * The proxy combo box and enableProxyFields decide which proxy fields can be edited. Read-only
 * settings disable the whole form.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.lib.AbaClientSettings;
import ch.abacus.abaclient.lib.AbaClientSettings.ProxyType;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.java.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The settings window's content. The edits stay in the fields until OK writes them into the settings
 * object; Cancel and the window's close discard them. Both end through the close callback, which saves.
 */
public class SettingsPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(SettingsPanel.class.getSimpleName());

    private final AbaClientSettings mSettings;
    private final Runnable mClose;

    private final JCheckBox mAutoUpdate = new JCheckBox(NlsMap.getNlsText("AUTOMATISCH_AKTUALISIEREN"));
    private final JTextField mUpdateUrl = new JTextField(25);
    private final JCheckBox mLogAbacusToFile = new JCheckBox(NlsMap.getNlsText("ABACUS_IN_EINE_DATEI_PROTOKOLLIEREN"));
    private final JCheckBox mShowJavaConsole = new JCheckBox(NlsMap.getNlsText("JAVA_KONSOLE_ANZEIGEN"));
    private final JCheckBox mDontDeleteFileAbaLink = new JCheckBox(NlsMap.getNlsText("LINK_DATEI_NICHT_LOESCHEN"));
    private final JCheckBox mNotAllowSelfSignCertJx = new JCheckBox(NlsMap.getNlsText("SELBSTSIGNIERTE_ZERTIFIKATE_IM_LOGIN_FENSTER_NICHT_ERLAUBEN"));
    private final JSpinner mDaysToKeepJarFiles = new JSpinner();
    private final JTextField mExtendedArguments = new JTextField(25);
    /**
     * The item order must match the ProxyType ordinals, because the selected index and
     * ProxyType.ordinal() are converted into each other directly.
     */
    private final JComboBox<String> mProxyType = new JComboBox<>(new String[]{NlsMap.getNlsText("KEIN_PROXY"), NlsMap.getNlsText("SYSTEM_PROXY"),
            NlsMap.getNlsText("MANUELLER_PROXY"), NlsMap.getNlsText("PAC_DATEI")});
    private final JTextField mProxyServer = new JTextField(25);
    private final JSpinner mProxyPort = new JSpinner();
    private final JTextField mProxyUser = new JTextField(25);
    private final JPasswordField mProxyPassword = new JPasswordField(25);
    private final JTextField mProxyNonProxyHosts = new JTextField(25);
    private final JTextField mProxyPacUrl = new JTextField(25);
    private final DefaultListModel<String> mWhiteList = new DefaultListModel<>();
    private final JList<String> mWhiteListView = new JList<>(mWhiteList);
    private final JPanel mForm = new JPanel(new GridBagLayout());
    /**
     * Next free grid row of mForm; only addRow advances it.
     */
    private int mRow;

    /**
     * @param abacusG4Mode shown for the G4 menu, which keeps the client up to date itself: the update
     *                     settings and the update button are left out
     */
    public SettingsPanel(@Nonnull GlobalAbaClient globalAbaClient, @Nonnull Runnable close, @Nonnull Runnable checkForUpdate, boolean abacusG4Mode) {
        super(new BorderLayout());
        mSettings = globalAbaClient.getAbaClientSettings();
        mClose = close;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // This must run before the rows are added because it installs the spinner models and
        // editors used when the fields are laid out.
        readSettings();

        // In G4 mode the update fields are never added, but okAction still writes their unchanged
        // values back.
        if (!abacusG4Mode) {
            addRow(null, mAutoUpdate);
            addRow("UPDATE_ADRESSE", mUpdateUrl);
        }
        addRow(null, mLogAbacusToFile);
        addRow(null, mShowJavaConsole);
        addRow(null, mDontDeleteFileAbaLink);
        addRow(null, mNotAllowSelfSignCertJx);
        addRow("TAGE_BIS_ZUM_LOESCHEN_ALTER_JAR_DATEIEN", mDaysToKeepJarFiles);
        addRow("ERWEITERTE_JVM_ARGUMENTE", mExtendedArguments);
        addRow("PROXY", mProxyType);
        addRow("PROXY_SERVER", mProxyServer);
        addRow("PROXY_PORT", mProxyPort);
        addRow("PROXY_BENUTZER", mProxyUser);
        addRow("PROXY_PASSWORT", mProxyPassword);
        addRow("KEIN_PROXY_FUER", mProxyNonProxyHosts);
        addRow("PAC_ADRESSE", mProxyPacUrl);
        JButton remove = new JButton(NlsMap.getNlsText("ENTFERNEN"));
        // Removes only from the panel's copy of the list; okAction later applies the removals to
        // the settings.
        remove.addActionListener(e -> mWhiteListView.getSelectedValuesList().forEach(mWhiteList::removeElement));
        JPanel whiteList = new JPanel(new BorderLayout(4, 0));
        mWhiteListView.setVisibleRowCount(4);
        whiteList.add(new JScrollPane(mWhiteListView), BorderLayout.CENTER);
        whiteList.add(remove, BorderLayout.EAST);
        addRow("BEKANNTE_ABACUS_INSTALLATIONEN", whiteList);
        add(mForm, BorderLayout.CENTER);

        JButton ok = new JButton(NlsMap.getNlsText("OK"));
        ok.addActionListener(e -> okAction());
        JButton cancel = new JButton(NlsMap.getNlsText("ABBRECHEN"));
        cancel.addActionListener(e -> cancelAction());
        JButton update = new JButton(NlsMap.getNlsText("NACH_UPDATES_SUCHEN"));
        update.addActionListener(e -> checkForUpdate.run());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (!abacusG4Mode) {
            buttons.add(update);
        }
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);

        mProxyType.addActionListener(e -> enableProxyFields());
        // Sets the initial enabled state; the listener only reacts to later changes of the
        // selection.
        enableProxyFields();
        // A locked white list keeps its entries: the remove button stays off, so okAction finds
        // nothing to remove.
        remove.setEnabled(!mSettings.isLockWhiteList());
        if (mSettings.isReadOnly()) {
            // This runs after enableProxyFields so that read-only wins over the proxy type's
            // enabling.
            for (Component component : mForm.getComponents()) {
                component.setEnabled(false);
            }
            // setEnabled does not reach nested components, so the list and button inside the
            // white-list panel need their own calls.
            mWhiteListView.setEnabled(false);
            remove.setEnabled(false);
            // With OK disabled, only Cancel or closing the window remains, so read-only settings
            // are never written from here.
            ok.setEnabled(false);
            update.setEnabled(false);
        }
    }

    /**
     * Discards the edits and closes.
     */
    public void cancelAction() {
        mClose.run();
    }

    private void okAction() {
        // Text typed into a spinner is only in its editor until committed; without commitEdit,
        // getValue would return the last committed number.
        for (JSpinner spinner : new JSpinner[]{mDaysToKeepJarFiles, mProxyPort}) {
            try {
                spinner.commitEdit();
            } catch (ParseException e) {
                // Text that is not a number, or is out of range, leaves the spinner at its
                // previous value instead of stopping the save.
                LOG.log(Level.INFO, "Not a number, the previous value is kept: " + e.getMessage());
            }
        }
        mSettings.setAutoUpdate(mAutoUpdate.isSelected());
        // Blank or whitespace-only input is stored as null rather than an empty string.
        mSettings.setUpdateUrl(StringUtil.isEmpty(mUpdateUrl.getText().trim()) ? null : mUpdateUrl.getText().trim());
        mSettings.setLogAbacusToFile(mLogAbacusToFile.isSelected());
        mSettings.setShowJavaConsole(mShowJavaConsole.isSelected());
        mSettings.setDontDeleteFileAbaLink(mDontDeleteFileAbaLink.isSelected());
        mSettings.setNotAllowSelfSignCertJx(mNotAllowSelfSignCertJx.isSelected());
        mSettings.setDaysToKeepJarFiles((Integer) mDaysToKeepJarFiles.getValue());
        String arguments = mExtendedArguments.getText().trim();
        // Splits on runs of whitespace, so "-Xmx1g   -Dx=y" becomes ["-Xmx1g", "-Dx=y"]; an empty
        // field stores null.
        mSettings.setExtendedArguments(arguments.isEmpty() ? null : arguments.split("\\s+"));
        // This index-to-enum conversion relies on the combo order matching ProxyType.
        mSettings.setProxyType(ProxyType.values()[mProxyType.getSelectedIndex()]);
        mSettings.setProxyServer(mProxyServer.getText().trim());
        mSettings.setProxyPort((Integer) mProxyPort.getValue());
        mSettings.setProxyUser(mProxyUser.getText().trim());
        String password = new String(mProxyPassword.getPassword());
        // The password is encrypted again with a new IV on every OK, so the stored string changes
        // even when the password does not. An empty field clears the stored password.
        mSettings.setProxyPassword(password.isEmpty() ? null : ManualProxy.encryptPassword(password));
        mSettings.setProxyNonProxyHosts(mProxyNonProxyHosts.getText().trim());
        mSettings.setProxyPacUrl(mProxyPacUrl.getText().trim());
        // Iterates over a copy because removeWhiteList changes the list being walked; entries in
        // the settings but no longer in the panel model are removed.
        for (String url : new ArrayList<>(mSettings.getWhiteList())) {
            if (!mWhiteList.contains(url)) {
                mSettings.removeWhiteList(url);
            }
        }
        // The callback runs only after every setter, so whatever it does with the settings sees
        // the new values.
        mClose.run();
    }

    private void readSettings() {
        mAutoUpdate.setSelected(mSettings.isAutoUpdate());
        mUpdateUrl.setText(mSettings.getUpdateUrl());
        mLogAbacusToFile.setSelected(mSettings.isLogAbacusToFile());
        mShowJavaConsole.setSelected(mSettings.isShowJavaConsole());
        mDontDeleteFileAbaLink.setSelected(mSettings.isDontDeleteFileAbaLink());
        mNotAllowSelfSignCertJx.setSelected(mSettings.isNotAllowSelfSignCertJx());
        // The value must lie within the model's range, or the model throws; a stored -5 shows as
        // 0, and the upper limit is 9999.
        mDaysToKeepJarFiles.setModel(new SpinnerNumberModel(Math.max(0, mSettings.getDaysToKeepJarFiles()), 0, 9999, 1));
        String[] arguments = mSettings.getExtendedArguments();
        mExtendedArguments.setText(arguments == null ? "" : String.join(" ", arguments));
        mProxyType.setSelectedIndex(mSettings.getProxyType().ordinal());
        mProxyServer.setText(mSettings.getProxyServer());
        // Clamped for the same reason; for example, -1 shows as 0 and 70000 as 65535.
        mProxyPort.setModel(new SpinnerNumberModel(Math.clamp(mSettings.getProxyPort(), 0, 65535), 0, 65535, 1));
        // Set after setModel because setModel replaces the spinner's default editor; the "#"
        // pattern shows 8080 without a grouping separator.
        mProxyPort.setEditor(new JSpinner.NumberEditor(mProxyPort, "#"));
        mProxyUser.setText(mSettings.getProxyUser());
        // An unreadable stored password gives an empty field here, and OK then stores null, so the
        // unreadable value is dropped.
        mProxyPassword.setText(decryptedPassword());
        mProxyNonProxyHosts.setText(mSettings.getProxyNonProxyHosts());
        mProxyPacUrl.setText(mSettings.getProxyPacUrl());
        mSettings.getWhiteList().forEach(mWhiteList::addElement);
    }

    private String decryptedPassword() {
        try {
            // Builds a ManualProxy only to reuse its decryption; the server, port and user do not
            // affect the result.
            return new ManualProxy(mSettings.getProxyServer(), mSettings.getProxyPort(), mSettings.getProxyUser(), mSettings.getProxyPassword(), null).getDecryptedPassword();
        } catch (IllegalStateException e) {
            LOG.log(Level.WARNING, "Stored proxy password not readable", e);
            return "";
        }
    }

    private void enableProxyFields() {
        // Only MANUAL enables the server, port, user, password and no-proxy fields; only PAC
        // enables the PAC address. Any other type disables them all, but their values are still
        // saved on OK.
        boolean manual = mProxyType.getSelectedIndex() == ProxyType.MANUAL.ordinal();
        mProxyServer.setEnabled(manual);
        mProxyPort.setEnabled(manual);
        mProxyUser.setEnabled(manual);
        mProxyPassword.setEnabled(manual);
        mProxyNonProxyHosts.setEnabled(manual);
        mProxyPacUrl.setEnabled(mProxyType.getSelectedIndex() == ProxyType.PAC.ordinal());
    }

    /**
     * Adds a form row: a label and its field, or (label key null) one component over both columns.
     */
    private void addRow(@Nullable String labelKey, JComponent field) {
        GridBagConstraints constraints = new GridBagConstraints();
        // Post-increment: the first row is 0 and each call uses the next row, whether or not it
        // has a label.
        constraints.gridy = mRow++;
        constraints.gridx = 0;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.anchor = GridBagConstraints.WEST;
        if (labelKey == null) {
            // A label-less component, such as a check box, spans both columns and keeps its
            // preferred width.
            constraints.gridwidth = 2;
        } else {
            // GridBagLayout copies the constraints when adding, so the same object can be changed
            // for the field after the label is placed.
            mForm.add(new JLabel(NlsMap.getNlsText(labelKey)), constraints);
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // Only labelled fields take the extra width, so they grow with the window while labels
            // keep their size.
            constraints.weightx = 1;
        }
        mForm.add(field, constraints);
    }
}

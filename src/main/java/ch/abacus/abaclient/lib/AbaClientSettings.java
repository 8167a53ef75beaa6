/*
 * Holds the user's settings as a plain bean that GlobalBase reads from and writes to
 * settings.json, one instance per process. Fields start with the defaults a missing file gets:
 * auto update on, jars kept 30 days, no proxy. The white list is kept through add, remove and
 * contains, which all compare ignoring case. Lock and read-only have getters only, so the program
 * reads them but never sets them.
 */
package ch.abacus.abaclient.lib;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The user's settings, read from and written to the settings file as JSON. Lock and read-only are
 * only set by an administrator in the file itself.
 */
public class AbaClientSettings {

    public enum ProxyType {
        NONE, SYSTEM, MANUAL, PAC
    }

    private List<String> mWhiteList = new ArrayList<>();
    private boolean mLockWhiteList;
    private boolean mReadOnly;
    private boolean mAutoUpdate = true;
    private String mUpdateUrl;
    private String[] mExtendedArguments;
    private boolean mLogAbacusToFile;
    private boolean mShowJavaConsole;
    private boolean mDontDeleteFileAbaLink;
    /**
     * PreMain searches the raw settings file for the key mNotAllowSelfSignCertJx, the same
     * spelling as this field.
     */
    private boolean mNotAllowSelfSignCertJx;
    /**
     * Defaults to 30. GlobalBase.getDaysToKeepJarFiles passes it on.
     */
    private int mDaysToKeepJarFiles = 30;
    /**
     * Selects which proxy class GlobalBase.getProxy builds.
     */
    private ProxyType mProxyType = ProxyType.NONE;
    private String mProxyServer;
    /**
     * Stays 0 until set.
     */
    private int mProxyPort;
    private String mProxyUser;
    private String mProxyPassword;
    private String mProxyNonProxyHosts;
    private String mProxyPacUrl;
    private LocalDateTime mLastCleaningDoneClient;

    /**
     * Entries are scheme and host, as StateEngine.getHost builds them; compared ignoring case.
     */
    public boolean containsWhiteList(String url) {
        // Matches whole entries only, apart from case: an entry Srv matches srv but not srv:1. A
        // null url throws NullPointerException as soon as the method reference is made.
        return getWhiteList().stream().anyMatch(url::equalsIgnoreCase);
    }

    public void addWhiteList(String url) {
        // A second spelling that differs only in case is not added, and the first spelling stays.
        if (!containsWhiteList(url)) {
            getWhiteList().add(url);
        }
    }

    public void removeWhiteList(String url) {
        // Removes every entry equal ignoring case, so duplicates read from a file go too.
        getWhiteList().removeIf(url::equalsIgnoreCase);
    }

    public List<String> getWhiteList() {
        // A null field is replaced with an empty list, so the white list methods, and callers that
        // add to the result, never see null.
        if (mWhiteList == null) {
            mWhiteList = new ArrayList<>();
        }
        return mWhiteList;
    }

    public boolean isLockWhiteList() {
        return mLockWhiteList;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public boolean isAutoUpdate() {
        return mAutoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        mAutoUpdate = autoUpdate;
    }

    @Nullable
    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public void setUpdateUrl(@Nullable String updateUrl) {
        mUpdateUrl = updateUrl;
    }

    @Nullable
    public String[] getExtendedArguments() {
        // Returns this same array, not a copy, or null when nothing was set.
        return mExtendedArguments;
    }

    public void setExtendedArguments(@Nullable String[] extendedArguments) {
        mExtendedArguments = extendedArguments;
    }

    public boolean isLogAbacusToFile() {
        return mLogAbacusToFile;
    }

    public void setLogAbacusToFile(boolean logAbacusToFile) {
        mLogAbacusToFile = logAbacusToFile;
    }

    public boolean isShowJavaConsole() {
        return mShowJavaConsole;
    }

    public void setShowJavaConsole(boolean showJavaConsole) {
        mShowJavaConsole = showJavaConsole;
    }

    public boolean isDontDeleteFileAbaLink() {
        return mDontDeleteFileAbaLink;
    }

    public void setDontDeleteFileAbaLink(boolean dontDeleteFileAbaLink) {
        mDontDeleteFileAbaLink = dontDeleteFileAbaLink;
    }

    public boolean isNotAllowSelfSignCertJx() {
        return mNotAllowSelfSignCertJx;
    }

    public void setNotAllowSelfSignCertJx(boolean notAllowSelfSignCertJx) {
        mNotAllowSelfSignCertJx = notAllowSelfSignCertJx;
    }

    public int getDaysToKeepJarFiles() {
        return mDaysToKeepJarFiles;
    }

    public void setDaysToKeepJarFiles(int daysToKeepJarFiles) {
        mDaysToKeepJarFiles = daysToKeepJarFiles;
    }

    public ProxyType getProxyType() {
        // A null type counts as NONE, so the switch in GlobalBase.getProxy never gets null, which
        // would throw.
        return mProxyType == null ? ProxyType.NONE : mProxyType;
    }

    public void setProxyType(ProxyType proxyType) {
        mProxyType = proxyType;
    }

    public String getProxyServer() {
        return mProxyServer;
    }

    public void setProxyServer(String proxyServer) {
        mProxyServer = proxyServer;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public void setProxyPort(int proxyPort) {
        mProxyPort = proxyPort;
    }

    public String getProxyUser() {
        return mProxyUser;
    }

    public void setProxyUser(String proxyUser) {
        mProxyUser = proxyUser;
    }

    /**
     * The encrypted password, see ManualProxy.encryptPassword.
     */
    public String getProxyPassword() {
        return mProxyPassword;
    }

    public void setProxyPassword(String encryptedPassword) {
        mProxyPassword = encryptedPassword;
    }

    public String getProxyNonProxyHosts() {
        return mProxyNonProxyHosts;
    }

    public void setProxyNonProxyHosts(String proxyNonProxyHosts) {
        mProxyNonProxyHosts = proxyNonProxyHosts;
    }

    public String getProxyPacUrl() {
        return mProxyPacUrl;
    }

    public void setProxyPacUrl(String proxyPacUrl) {
        mProxyPacUrl = proxyPacUrl;
    }

    @Nullable
    public LocalDateTime getLastCleaningDoneClient() {
        return mLastCleaningDoneClient;
    }

    public void setLastCleaningDoneClient(LocalDateTime lastCleaningDoneClient) {
        mLastCleaningDoneClient = lastCleaningDoneClient;
    }
}

/*
 * Holds the state the whole program shares and the subclass hooks for cleaning. The settings are
 * read lazily, once, under the object's lock. Every other method goes through
 * getAbaClientSettings, so they all see one AbaClientSettings instance, and saveAbaClientSettings
 * writes that instance back. getProxy builds a new proxy object from it on each call. The trust
 * level is switched through the nested TrustManager, which installs a TrustLevel only when it
 * differs from the recorded one.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.FileUtil;
import ch.abacus.java.Version;

import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the whole program shares: its settings, versions, proxy and trust.
 */
public abstract class GlobalBase {

    private static final Logger LOG = Logger.getLogger(GlobalBase.class.getSimpleName());

    /**
     * The version of this program.
     */
    private static final Version VERSION = new Version(1, 0);

    public record VersionsInfo(Version versionsNr, Version javaVersion) {
    }

    /**
     * The trust level in force for the HTTPS connections of this process.
     */
    public static final class TrustManager {
        /**
         * Starts as RootCertifcates whatever was installed earlier in the process. Only later
         * calls through setLevel change it.
         */
        private TrustLevel mLevel = TrustLevel.RootCertifcates;

        public TrustLevel getLevel() {
            return mLevel;
        }

        private void setLevel(TrustLevel level) {
            if (level != mLevel) {
                // Installs before recording, so a failing install (IllegalStateException) leaves
                // the recorded level as it was. The method is private, yet GlobalBase can call it
                // because it encloses this class.
                level.install();
                mLevel = level;
            }
        }
    }

    private final TrustManager mTrustManager = new TrustManager();

    private AbaClientSettings mAbaClientSettings;

    @Nullable
    public abstract LocalDateTime getLastCleaning();

    public abstract void specificCleanUp();

    public abstract void cleaningDone();

    private static File settingsFile() {
        return new File(FileManager.userFolder(), "settings.json");
    }

    /**
     * Loaded once from the settings file; defaults when it is missing or unreadable.
     */
    public synchronized AbaClientSettings getAbaClientSettings() {
        if (mAbaClientSettings == null) {
            File file = settingsFile();
            if (file.isFile()) {
                try (Reader reader = STRGsonFactory.readerFromFile(file)) {
                    // Any failure, including a parse error, is only logged, and a file that yields
                    // null also falls back to defaults below. The result is kept, so a failed read
                    // is not tried again in this process.
                    mAbaClientSettings = STRGsonFactory.createGson().fromJson(reader, AbaClientSettings.class);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Unable to read settings " + file, e);
                }
            }
            if (mAbaClientSettings == null) {
                mAbaClientSettings = new AbaClientSettings();
            }
        }
        return mAbaClientSettings;
    }

    /**
     * Writes the settings back, unless an administrator made them read-only.
     */
    public synchronized void saveAbaClientSettings() {
        AbaClientSettings settings = getAbaClientSettings();
        // Read-only is set by an administrator in the file, so the file is left untouched.
        if (settings.isReadOnly()) {
            return;
        }
        try {
            FileUtil.mkdirsAndCheck(settingsFile().getParentFile());
            FileUtil.writeStringToFileUTF8(settingsFile().getAbsolutePath(), STRGsonFactory.createGson().toJson(settings));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to save settings", e);
        }
    }

    public VersionsInfo getVersionsInfo() {
        // Example: on Java 17.0.x the reported Java version is 17.0.
        return new VersionsInfo(VERSION, new Version(Runtime.version().feature(), Runtime.version().interim()));
    }

    @Nullable
    public AbstractProxy getProxy() {
        AbaClientSettings settings = getAbaClientSettings();
        // Builds a new proxy object on each call from the current settings. NONE gives null.
        return switch (settings.getProxyType()) {
            case SYSTEM -> new SystemProxy();
            case MANUAL -> new ManualProxy(settings.getProxyServer(), settings.getProxyPort(), settings.getProxyUser(), settings.getProxyPassword(), settings.getProxyNonProxyHosts());
            case PAC -> new PacProxy(settings.getProxyPacUrl());
            case NONE -> null;
        };
    }

    public TrustManager getTrustManager() {
        return mTrustManager;
    }

    /**
     * For an https uri the connections of this process trust what the settings allow: self-signed
     * server certificates too, when the caller allows them and the settings do not forbid them.
     */
    public void setTrustManagerAccordingHandler(@Nonnull URI uri, boolean selfSignedAllowed) {
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            // Example: the caller allows self-signed and the setting is false, so
            // ofSettings(false) gives SelfSigned. If either forbids, ofSettings(true) gives
            // RootCertifcates. Schemes other than https leave the trust level as it was.
            mTrustManager.setLevel(TrustLevel.ofSettings(!selfSignedAllowed || getAbaClientSettings().isNotAllowSelfSignCertJx()));
        }
    }

    public int getDaysToKeepJarFiles() {
        return getAbaClientSettings().getDaysToKeepJarFiles();
    }
}

/*
 * Holds the settings of a manually entered proxy and converts its password to and from the string
 * kept in the settings. encryptPassword draws a fresh IV, encrypts with AES-GCM and Base64-encodes
 * the IV followed by the ciphertext. getDecryptedPassword splits that same layout and reverses it.
 * Both directions build their Cipher through cipher, so the mode, key and tag length always match.
 */
package ch.abacus.abaclient.lib.proxy;

import ch.abacus.java.StringUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A proxy server entered by the user. The password is kept encrypted in the settings file.
 */
public class ManualProxy extends AbstractProxy {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    private final String mServer;
    private final int mPort;
    private final String mUser;
    private final String mEncryptedPassword;
    private final String mNonProxyHosts;

    public ManualProxy(String server, int port, @Nullable String user, @Nullable String encryptedPassword, @Nullable String nonProxyHosts) {
        mServer = server;
        mPort = port;
        mUser = user;
        mEncryptedPassword = encryptedPassword;
        mNonProxyHosts = nonProxyHosts;
    }

    public String getServer() {
        return mServer;
    }

    public int getPort() {
        return mPort;
    }

    @Nullable
    public String getUser() {
        return mUser;
    }

    /**
     * Hosts reached without the proxy, separated by "|"; empty when none.
     */
    public String nonProxyHosts() {
        return StringUtil.nonNull(mNonProxyHosts);
    }

    public String getDecryptedPassword() {
        // A missing stored password (null or empty) gives an empty string, never null, and no
        // cipher is built.
        if (StringUtil.isEmpty(mEncryptedPassword)) {
            return "";
        }
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(mEncryptedPassword));
            byte[] iv = new byte[IV_LENGTH];
            // The first 12 bytes are the IV written by encryptPassword and the rest is ciphertext
            // plus the GCM tag, so the stored value must come from encryptPassword.
            data.get(iv);
            byte[] encrypted = new byte[data.remaining()];
            data.get(encrypted);
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Invalid Base64 (IllegalArgumentException) and a tag mismatch (AEADBadTagException, a
            // GeneralSecurityException) both end here; SettingsPanel.decryptedPassword catches
            // this exception and shows an empty field.
            throw new IllegalStateException("Proxy password can not be decrypted", e);
        }
    }

    /**
     * Encrypts a password for the settings file.
     */
    public static String encryptPassword(String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a new random IV, so encrypting the same password twice gives
            // different strings; GCM needs a unique IV per encryption under one key.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV followed by ciphertext and tag. For example, a 6-byte password
            // gives 12 + 6 + 16 = 34 bytes, which is 48 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Proxy password can not be encrypted", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(ManualProxy.class.getName().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The 128-bit tag length must be the same for encryption and decryption; a changed stored
        // value then fails in doFinal instead of giving wrong text.
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}

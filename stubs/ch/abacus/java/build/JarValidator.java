// Stand-in for ch.abacus.java.build.JarValidator of the maker's general library (served by no
// registry): checks that jars are signed, unaltered and all signed by the same signer.
package ch.abacus.java.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JarValidator {
    private static final Logger LOG = Logger.getLogger(JarValidator.class.getSimpleName());

    private JarValidator() {
    }

    /**
     * True when every jar is signed, every entry's content matches its signature and every entry
     * of every jar has the same signer certificates; false otherwise (also for no jars).
     */
    public static boolean isValidAbacusCode(String[] jarPaths) {
        Set<Certificate> signers = null;
        byte[] buffer = new byte[8192];
        for (String path : jarPaths) {
            boolean signed = false;
            try (JarFile jar = new JarFile(new File(path), true)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    // the signature is checked while the entry is read to its end
                    try (InputStream in = jar.getInputStream(entry)) {
                        while (in.read(buffer) != -1) {
                            // read only
                        }
                    }
                    if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                        continue;
                    }
                    Set<Certificate> entrySigners = signerCertificates(entry.getCodeSigners());
                    if (entrySigners.isEmpty() || (signers != null && !signers.equals(entrySigners))) {
                        LOG.log(Level.WARNING, "Unsigned or differently signed entry " + entry.getName() + " in " + path);
                        return false;
                    }
                    signers = entrySigners;
                    signed = true;
                }
            } catch (IOException | SecurityException e) {
                LOG.log(Level.WARNING, "Jar verification failed: " + path, e);
                return false;
            }
            if (!signed) {
                LOG.log(Level.WARNING, "Jar not signed: " + path);
                return false;
            }
        }
        return signers != null;
    }

    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', 9) >= 0) {
            return false;
        }
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA")
                || upper.endsWith(".DSA") || upper.endsWith(".EC") || upper.startsWith("META-INF/SIG-");
    }

    /** The end certificate of each signer. */
    private static Set<Certificate> signerCertificates(CodeSigner[] codeSigners) {
        Set<Certificate> result = new HashSet<>();
        if (codeSigners != null) {
            for (CodeSigner signer : codeSigners) {
                result.add(signer.getSignerCertPath().getCertificates().getFirst());
            }
        }
        return result;
    }
}

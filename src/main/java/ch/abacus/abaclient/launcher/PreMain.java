/*
 * Sits between the starter and the client's main class. It splits the arguments into its own keys
 * and the ones to pass on. It installs a proxy Authenticator from the user argument and the Base64
 * password in the environment, and it picks a TrustLevel by searching the raw settings.json for
 * the forbidding flag. Only after both are installed is the main class loaded by name and its main
 * invoked, so its first connections already use them. Exceptions from that main come out
 * unwrapped.
 */
package ch.abacus.abaclient.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Runs first in the launched client JVM (bundled JRE 11 or 17, only the launch jar added to the class path, so JDK
 * classes only): sets the proxy authentication and the trust of the user's settings, then calls the main class.
 * Arguments: mainclass=&lt;class&gt;, abaclient.proxy.user=, abaclient.proxy.pac=; all other arguments go to the main
 * class in their order. The proxy password (Base64) comes in the environment variable ABACLIENT_PROXY_PW, where other users
 * cannot read it.
 */
public class PreMain {

	private static final Logger LOG = Logger.getLogger(PreMain.class.getSimpleName());

	private static final String MAINCLASS = "mainclass=";
	private static final String PROXY_USER = "abaclient.proxy.user=";
	public static final String PROXY_PW = "ABACLIENT_PROXY_PW";
	private static final String PROXY_PAC = "abaclient.proxy.pac=";

	private static final Pattern NOT_ALLOW_SELF_SIGNED = Pattern.compile("\"mNotAllowSelfSignCertJx\"\\s*:\\s*true\\b");

	public static void main(String[] args) throws Throwable {
		String mainClass = null;
		String proxyUser = null;
		String encodedPassword = System.getenv(PROXY_PW);
		// A missing variable gives an empty password. A value that is not valid Base64 makes the
		// decoder throw IllegalArgumentException, which stops the start.
		String proxyPassword = encodedPassword == null ? "" : new String(Base64.getDecoder().decode(encodedPassword), StandardCharsets.UTF_8);
		List<String> mainArgs = new ArrayList<>();
		// Keys are matched by prefix, and a repeated mainclass= keeps the last one. Arguments
		// starting with abaclient.proxy.pac= are dropped, not passed on. Example: mainclass=a.B,
		// abaclient.proxy.user=u, abaclient.proxy.pac=x, -v gives main class a.B, user u and the
		// argument list [-v].
		for (String arg : args) {
			if (arg.startsWith(MAINCLASS)) {
				mainClass = arg.substring(MAINCLASS.length());
			} else if (arg.startsWith(PROXY_USER)) {
				proxyUser = arg.substring(PROXY_USER.length());
			} else if (!arg.startsWith(PROXY_PAC)) {
				mainArgs.add(arg);
			}
		}
		if (mainClass == null || mainClass.isEmpty()) {
			throw new IllegalArgumentException("Argument " + MAINCLASS + " is missing");
		}
		if (proxyUser != null && !proxyUser.isEmpty()) {
			setProxyAuthenticator(proxyUser, proxyPassword.toCharArray());
		}
		// A missing or unreadable settings file yields false here, which selects SelfSigned.
		TrustLevel trustLevel = TrustLevel.ofSettings(isNotAllowSelfSigned(settingsFile()));
		trustLevel.install();
		LOG.log(Level.INFO, "Start " + mainClass + " with trust level " + trustLevel);
		try {
			Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) mainArgs.toArray(new String[0]));
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the caller sees the main class's own exception.
			throw e.getCause();
		}
	}

	private static void setProxyAuthenticator(String user, char[] password) {
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Only proxy requests get the credentials. A server asking for a login gets null,
				// so no credentials are sent to it.
				if (getRequestorType() == RequestorType.PROXY) {
					return new PasswordAuthentication(user, password);
				}
				return null;
			}
		});
	}

	/**
	 * The settings file of the program: &lt;usb root or user.home&gt;[/&lt;sub&gt;]/abacus/abaclient/settings.json
	 */
	private static File settingsFile() {
		String root = System.getProperty("abaclient.user.home.root.usb");
		if (root == null || root.isEmpty()) {
			root = System.getProperty("user.home");
		}
		File home = new File(root);
		String sub = System.getProperty("abaclient.user.home.root.sub");
		if (sub != null && !sub.isEmpty()) {
			home = new File(home, sub);
		}
		// Example: user.home /home/u and sub .abamenu give
		// /home/u/.abamenu/abacus/abaclient/settings.json. An empty USB or sub property counts as
		// unset.
		return new File(new File(new File(home, "abacus"), "abaclient"), "settings.json");
	}

	/**
	 * True when the settings forbid self-signed certificates; a missing or unreadable file allows them (the default).
	 */
	private static boolean isNotAllowSelfSigned(File settingsFile) {
		if (!settingsFile.isFile()) {
			return false;
		}
		try {
			// This is a plain text search, not a JSON parse. The key is spelled like the field
			// mNotAllowSelfSignCertJx of AbaClientSettings, spaces around the colon are allowed,
			// and the word boundary keeps a longer word starting with true from matching. Any
			// other value or a missing key means false. Files.readString decodes UTF-8 and throws
			// on malformed bytes, which lands in the catch.
			return NOT_ALLOW_SELF_SIGNED.matcher(Files.readString(settingsFile.toPath())).find();
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Settings not readable: " + settingsFile, e);
			return false;
		}
	}
}

/*
 * Supplies the macOS steps of UlcStarter's launch. Spaces in paths are escaped, the dock shows the
 * Abacus name and logo, and the launcher jar goes on the classpath so that PreMainMac can pass on
 * the real main class. The finished command is written to a bash script run by /bin/sh, under arch
 * -x86_64 when Rosetta is needed. The child's environment loses DYLD_LIBRARY_PATH and
 * CFProcessPath.
 */
package ch.abacus.abaclient.client.jre;

import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfiguration;
import ch.abacus.abaclient.launcher.PreMainMac;
import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class MacUlcStarter extends UlcStarter {

	public MacUlcStarter(GlobalAbaClient globalAbaClient) {
		super(globalAbaClient);
	}

	@Override
	protected boolean escapeSpaces() {
		return true;
	}

	@Override
	protected void addMacAbacusLogo(List<String> cmd) {
		cmd.add("-Xdock:name=Abacus");
		try {
			cmd.add("-Xdock:icon=" + AbaClientFileManager.macAbacusLogo());
		} catch (Exception e) {
			LOG.log(Level.WARNING, "macAbacusLogo not found", e);
		}
	}

	@Override
	protected void addPreMainMac(List<String> cmd, LaunchConfiguration launchConfig, String mainClass) {
		cmd.add(createJarFileString(launchConfig, true).trim());
		cmd.add(PreMainMac.class.getName());
		cmd.add("mainclass=" + mainClass);
	}

	@Override
	protected void addMacRosetta(List<String> cmd, LaunchConfiguration launchConfig) throws IOException {
		// The script goes into a new temp directory, and each non-empty argument is single-quoted.
		// CFProcessPath is exported as the script path unless a nocf file exists in the working
		// directory; then cmd is replaced by the shell call.
		Path abaclientDir = Files.createTempDirectory("abaclient");
		File script = FileUtil.concat(abaclientDir.toFile(), "Abacus");
		String cfProcessPath = "export CFProcessPath=\"" + script.getAbsolutePath() + "\"\n";
		if (new File(".", "nocf").exists()) {
			cfProcessPath = "";
		}
		List<String> quotedCmd = new ArrayList<String>();
		for (String arg : cmd) {
			if (!arg.isEmpty())
				quotedCmd.add(shellQuote(arg));
		}
		String content = StringUtil.concatWithDelimiter(" ", quotedCmd);

		FileUtil.writeStringToFileUTF8(script.getAbsolutePath(), "#!/bin/bash\n" + cfProcessPath + content);
		cmd.clear();
		if (needsForceRosetta(launchConfig)) {
			cmd.add("/usr/bin/arch");
			cmd.add("-arch");
			cmd.add("x86_64");
		}
		cmd.add("/bin/sh");
		cmd.add(script.getAbsolutePath());
	}

	/**
	 * Turns escaped spaces back into plain ones and writes each single quote as '\'' so bash keeps
	 * it; for example it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("\\ ", " ").replace("'", "'\\''") + "'";
	}

	/**
	 * Rosetta is forced only on ARM Macs without a usable ARM JxBrowser; if its binary is absent,
	 * this throws instead of letting the start go on.
	 */
	private boolean needsForceRosetta(LaunchConfiguration launchConfig) {
		if (AbaClientUtil.hasAbacusArmJXBrowser(launchConfig.getAbacusVersion()) && hasArmJxBrowserJar(launchConfig.jars()) || !AbaClientUtil.isMacOSArm64()) {
			return false;
		}

		if (new File("/Library/Apple/usr/share/rosetta/rosetta").exists()) {
			return true;
		}
		throw new IllegalStateException("Rosetta not installed");
	}

	private boolean hasArmJxBrowserJar(JarInfo[] jarInfos) {
		for (JarInfo jarInfo : jarInfos) {
			if (jarInfo.jarFile().name().contains("jxbrowser-mac-arm")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void addMacProcessEnvironment(ProcessBuilder pb) {
		pb.environment().remove("DYLD_LIBRARY_PATH");
		pb.environment().remove("CFProcessPath");
	}
}

/*
 * Sets up file logging at start. A FileHandler appending to abaclient.log in
 * FileManager.userFolder is added to the root logger, so every logger that passes records to its
 * parents also writes there, besides the console.
 */
package ch.abacus.abaclient.launcher;

import ch.abacus.abaclient.lib.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logging of the program into abaclient.log in the log folder (appended), besides the console.
 */
public final class SimpleLogger {

	private static final Logger LOG = Logger.getLogger(SimpleLogger.class.getSimpleName());

	private static final String LOG_FILE = "abaclient.log";

	private SimpleLogger() {
	}

	/**
	 * Adds the log file to the root logger and logs the start with its arguments as the first line.
	 */
	public static void logMainEnter(String name, String[] args) {
		// the log folder is the program's user folder
		File logFolder = FileManager.userFolder();
		try {
			if (!logFolder.isDirectory() && !logFolder.mkdirs()) {
				throw new IOException("Folder could not be created");
			}
			// % starts a placeholder in a FileHandler pattern
			FileHandler handler = new FileHandler(new File(logFolder, LOG_FILE).getPath().replace("%", "%%"), true);
			handler.setEncoding("UTF-8");
			handler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(handler);
		} catch (IOException e) {
			// Without a log file the program still logs to the console and goes on.
			LOG.log(Level.WARNING, "No log file in " + logFolder, e);
		}
		LOG.log(Level.INFO, "Start " + name + " " + Arrays.toString(args));
	}
}

/*
 * Reports an unexpected error in two ways. The stack trace goes to a text file in
 * FileManager.userFolder, named with SystemUtil.getTimeStamp, and DialogCenter then logs the error
 * and shows a dialog. The dialog names the file only when writing it worked.
 */
package ch.abacus.abaclient.launcher;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.java.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Last handler of an unexpected error: dump file in the log folder and an error dialog.
 */
public final class ErrorHandler {

	private static final Logger LOG = Logger.getLogger(ErrorHandler.class.getSimpleName());

	private ErrorHandler() {
	}

	/**
	 * Writes the stack trace into abaclient-dump-&lt;timestamp&gt;.txt in the log folder and shows the error.
	 */
	public static void dumpAndShow(@Nonnull Throwable t) {
		File dumpFile = new File(FileManager.userFolder(), "abaclient-dump-" + SystemUtil.getTimeStamp() + ".txt");
		String text = "Unerwarteter Fehler, Details in " + dumpFile;
		try {
			// The folder is created when missing. A failure to create it goes the same way as a
			// write error, to the catch below.
			if (!dumpFile.getParentFile().isDirectory() && !dumpFile.getParentFile().mkdirs()) {
				throw new IOException("Folder could not be created");
			}
			try (PrintWriter writer = new PrintWriter(dumpFile, StandardCharsets.UTF_8)) {
				t.printStackTrace(writer);
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Dump file could not be written: " + dumpFile, e);
			// The dialog then leaves out the path, since no file was written. The dialog is shown
			// in both cases.
			text = "Unerwarteter Fehler";
		}
		DialogCenter.showExceptionDialog(t, text);
	}
}

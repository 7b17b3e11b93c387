/*
 * Runs the version check against a version file and a download written into a temporary directory
 * and reached through file URIs, while a timer presses Yes on the "New Version Available" dialog.
 * Each test then reads whether the dialog appeared and the checker's completion and download
 * flags.
 */
package org.brinorel.qms.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppVersionCheckerTest {

	@TempDir
	Path dir;

	/** Runs the check and answers Yes when it asks; returns whether it asked. */
	private boolean check(AppVersionChecker checker) {
		Display display = Display.getDefault();
		// A one-element array lets the inner class set the result.
		boolean[] asked = new boolean[1];
		// An anonymous class, not a lambda, so it can re-arm itself through this; it runs while
		// the check's dialog dispatches events and stops re-arming once it has answered.
		Runnable answer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("New Version Available".equals(shell.getText())) {
						asked[0] = true;
						pressYes(shell);
					}
				}
				if (!asked[0]) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, answer);
		checker.doVersionCheck();
		// Cancels the pending run when the dialog never appeared.
		display.timerExec(-1, answer);
		return asked[0];
	}

	private static void pressYes(Control control) {
		if (control instanceof Button && IDialogConstants.YES_LABEL.equals(((Button) control).getText())) {
			// Fires Selection on the Yes button directly instead of simulating a click.
			control.notifyListeners(SWT.Selection, new Event());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				pressYes(child);
			}
		}
	}

	private AppVersionChecker checker(String publishedVersion, String downloadName) throws Exception {
		// The version sits on the second line, after an empty first one.
		Path versionFile = Files.writeString(dir.resolve("version.txt"), "\n" + publishedVersion + "\n");
		Path download = Files.writeString(dir.resolve(downloadName), "new release");
		return new AppVersionChecker(versionFile.toUri(), download.toUri());
	}

	@Test
	void newerVersionAsksAndDownloadsOnYes() throws Exception {
		// The download lands in the real Downloads folder, so a unique name avoids clashing with
		// existing files, and finally deletes it.
		String name = "jraven-update-" + System.nanoTime() + ".zip";
		AppVersionChecker checker = checker("0.0.1", name);
		File downloaded = new File(new File(System.getProperty("user.home"), "Downloads"), name);
		try {
			assertTrue(check(checker));
			assertTrue(checker.downloadConfirmed());
			assertTrue(checker.isFinishedDownloading());
			assertEquals("new release", Files.readString(downloaded.toPath()));
		} finally {
			downloaded.delete();
		}
	}

	@Test
	void sameVersionDoesNotAsk() throws Exception {
		// A published "0.0" is not treated as newer, so nothing is asked or downloaded.
		AppVersionChecker checker = checker("0.0", "update.zip");
		assertFalse(check(checker));
		assertTrue(checker.isVersionCheckCompleted());
		assertFalse(checker.isFinishedDownloading());
	}

	@Test
	void withoutURIsChecksNothing() {
		AppVersionChecker checker = new AppVersionChecker(null, null);
		assertFalse(check(checker));
		assertTrue(checker.isVersionCheckCompleted());
		assertFalse(checker.downloadConfirmed());
		// the settings' DATABASE_VERSION (1.0.0) is the database's; off the platform no product gives a version
		assertEquals("jRaven", checker.getFeatureVersionAndVersionLabel());
	}
}

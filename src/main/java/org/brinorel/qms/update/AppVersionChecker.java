package org.brinorel.qms.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.brinorel.qms.exception.ExceptionHandler;
import org.brinorel.qms.exception.QMSException;
import org.brinorel.qms.rcp.util.ProductUtil;
import org.brinorel.qms.util.LogUtils;

/**
 * Checks whether a newer version of the product is published and, when the
 * user agrees, downloads it. The version file (a file: or http: URI) names the
 * published version on its first non-blank line, e.g. "1.2.0". The running
 * version is the Bundle-Version of the bundle that defines the running
 * product; without a product there is none. The download is saved into the Downloads folder of the
 * user's home.
 */
public class AppVersionChecker {

	private static final int TIMEOUT_MILLIS = 10000;

	private final URI versionFileURI;

	private final URI downloadURI;

	private boolean versionCheckCompleted = false;

	private boolean downloadConfirmed = false;

	private File downloadedFile;

	/**
	 * Constructor. With either URI null the check finds nothing.
	 * 
	 * @param versionFileURI
	 *            the file that names the published version, or null
	 * @param downloadURI
	 *            what to download, or null
	 */
	public AppVersionChecker(URI versionFileURI, URI downloadURI) {
		this.versionFileURI = versionFileURI;
		this.downloadURI = downloadURI;
	}

	/**
	 * The product's name and running version, e.g. "jRaven 1.0.0".
	 * 
	 * @return the label
	 */
	public String getFeatureVersionAndVersionLabel() {
		return (ProductUtil.getActiveProduct() + " " + getRunningVersion())
				.trim();
	}

	/**
	 * Whether {@link #doVersionCheck()} has run.
	 * 
	 * @return true after the check
	 */
	public boolean isVersionCheckCompleted() {
		return versionCheckCompleted;
	}

	/**
	 * Reads the version file and, when it names a newer version than the
	 * running one, asks the user whether to download it, and downloads it on
	 * yes. Call on the UI thread. A version file that cannot be read is logged
	 * and the check ends; a failed download is shown to the user.
	 */
	public void doVersionCheck() {
		try {
			if (versionFileURI == null || downloadURI == null) {
				return;
			}
			String publishedVersion;
			try {
				publishedVersion = readPublishedVersion();
			} catch (IOException e) {
				ExceptionHandler.handleException(new QMSException(
						"Failed to read the version file " + versionFileURI, e),
						false);
				return;
			}
			if (publishedVersion == null
					|| compareVersions(publishedVersion, getRunningVersion()) <= 0) {
				return;
			}
			downloadConfirmed = askToDownload(publishedVersion);
			if (downloadConfirmed) {
				try {
					downloadedFile = download();
				} catch (IOException e) {
					ExceptionHandler.handleException(new QMSException(
							"Failed to download " + downloadURI, e), true);
				}
			}
		} finally {
			versionCheckCompleted = true;
		}
	}

	/**
	 * Whether the new version has been downloaded.
	 * 
	 * @return true when the download is complete
	 */
	public boolean isFinishedDownloading() {
		return downloadedFile != null;
	}

	/**
	 * Whether the user agreed to download the new version.
	 * 
	 * @return true when the user answered yes
	 */
	public boolean downloadConfirmed() {
		return downloadConfirmed;
	}

	/**
	 * Opens the downloaded file with the program that the desktop associates
	 * with it; before a download, the download URI itself.
	 */
	public void launchDownloadPage() {
		String target = downloadedFile != null ? downloadedFile
				.getAbsolutePath() : downloadURI.toString();
		if (!Program.launch(target)) {
			LogUtils.log("No program could open " + target,
					"org.brinorel.qms.update.AppVersionChecker.launchDownloadPage");
		}
	}

	private String getRunningVersion() {
		IProduct product = Platform.getProduct();
		return product == null ? "" : product.getDefiningBundle().getVersion()
				.toString();
	}

	/**
	 * The first non-blank line of the version file, trimmed, or null.
	 */
	private String readPublishedVersion() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				openStream(versionFileURI), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					return line.trim();
				}
			}
		}
		return null;
	}

	private boolean askToDownload(String publishedVersion) {
		Display display = Display.getCurrent();
		Shell shell = display == null ? null : display.getActiveShell();
		String product = ProductUtil.getActiveProduct();
		String message = MessageFormat.format(
				"Version {0} of {1} is available (this is version {2}).\n"
						+ "Do you wish to download it now?",
				publishedVersion, product, getRunningVersion());
		return MessageDialog.openQuestion(shell, "New Version Available",
				message);
	}

	/**
	 * Saves what the download URI names into the user's Downloads folder,
	 * under the last segment of its path.
	 */
	private File download() throws IOException {
		String path = downloadURI.getPath();
		String name = path == null ? "" : path.substring(path
				.lastIndexOf('/') + 1);
		if (name.isEmpty()) {
			name = ProductUtil.getActiveProduct() + "-download";
		}
		File folder = new File(System.getProperty("user.home"), "Downloads");
		Files.createDirectories(folder.toPath());
		File target = new File(folder, name);
		try (InputStream in = openStream(downloadURI)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

	private static InputStream openStream(URI uri) throws IOException {
		URLConnection connection = uri.toURL().openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	/**
	 * Compares dotted versions segment by segment, numerically (the leading
	 * digits of a segment; a missing segment counts as 0).
	 * 
	 * @return negative, zero or positive as a is older, the same or newer
	 */
	private static int compareVersions(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int difference = segment(as, i).compareTo(segment(bs, i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static BigInteger segment(String[] segments, int index) {
		String digits = index < segments.length ? segments[index].trim()
				.replaceFirst("^(\\d*).*$", "$1") : "";
		return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
	}
}

/*
 * Drives the client's startup from an abalink file or a link string through a chain of states:
 * resolving the server address, checking it against the whitelist, fetching a link or launch file
 * over HTTP, following redirects or handing over to login, validating the launch configuration,
 * providing the jar files and finally starting a Java runtime or opening a browser. Each state
 * method does its work, picks the next state with setNextState and then calls executeState itself,
 * so a whole run is one chain of nested calls from initWithFile or openLink. Earlier steps fill
 * fields that later steps read: mLinkString, mLinkFile, mLaunchFile, the two cookie strings,
 * mLinkPrefix and mLaunchConfiguration. Most failures go through showErrorAndClose, which ends the
 * client, and the caller returns without setting a new state.
 */
package ch.abacus.abaclient.client;

import ch.abacus.abaclient.client.jarfiles.JarFile;
import ch.abacus.abaclient.client.jarfiles.JarMaintainer;
import ch.abacus.abaclient.client.jre.JRERunner;
import ch.abacus.abaclient.client.jre.MacUlcStarter;
import ch.abacus.abaclient.client.jre.UlcStarter;
import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.client.local.LocalInstance;
import ch.abacus.abaclient.client.local.RunState;
import ch.abacus.abaclient.client.parsing.ParsingException;
import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.client.parsing.linkfile.LinkFileAmidConverter;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfiguration;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfigurationNew;
import ch.abacus.abaclient.client.view.LoginView;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.JREVersion;
import ch.abacus.abaclient.lib.URIHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.view.AbaClientProgressFrame;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.STRLinkFileContainer;
import ch.abacus.atk.start.ULCClientStartParameters;
import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;
import ch.abacus.java.net.Cookie;
import ch.abacus.java.net.URLUtil;

import com.google.gson.Gson;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class follows a state engine pattern (= Zustandsautomat). 
 * It organizes program flow. If a method wants to set the next state it calls {@link #setNextState(State)}
 */
public class StateEngine {

	/**
	 * Source of the settings (whitelist, flags, extended arguments), the version info and the
	 * trust manager setup; it is also passed on to the starters, the login view and the jar
	 * downloader.
	 */
	private final GlobalAbaClient mGlobalAbaClient;

	/**
	 * Decides in startLoginBrowser between the system browser (false, the default) and the
	 * in-process LoginView; only setUseInternalBrowser turns it on.
	 */
	private boolean mUseInternalBrowser;

	/**
	 * Current state; executeState dispatches on it, and after construction only setNextState
	 * writes it.
	 */
	private State mState;

	/**
	 * Local abalink file: either the file passed at start or the temp file written from a 200
	 * response on an abastart path; startingJRE deletes it unless in G4 mode or the settings say
	 * to keep it.
	 */
	private File mLinkFile;
	/**
	 * The link being processed. It is rewritten along the way by parseAbaLinkFile (link from the
	 * file), handleAmid (server address substituted) and each 302 (the Location header); during
	 * ANALYSE_FILE it holds the file path instead.
	 */
	private String mLinkString;
	/**
	 * Link file cookies as a parameter string, handed to LaunchConfigurationNew; null when the
	 * file carried no additional auth cookies.
	 */
	@Nullable
	private String mAbacusClientCookies;
	/**
	 * The same cookies formatted as a Cookie header value, sent with the GET request and with the
	 * jar downloads; null when there are none.
	 */
	@Nullable
	private String mConnectionCookies;
	/**
	 * Temp file with the start parameters JSON from a 200 response on the start_parameters
	 * endpoint; parsingNewLaunchFile reads it.
	 */
	private File mLaunchFile;

	/**
	 * Built in parsingNewLaunchFile and read by downloadingJars, setLocalG4Jars, killTask and
	 * startingJRE; of these, the first and the last check it for null.
	 */
	private LaunchConfiguration mLaunchConfiguration;

	private String mLinkPrefix;
	
	/**
	 * Each value has one branch in executeState; STARTING_PORTAL and STARTING_ACCOUNT run the same
	 * method and differ only in their log line.
	 */
	enum State {
		UNINITIALIZED, ANALYSE_FILE, HANDLE_ABALINK_FILE, HANDLE_LINK, HANDLE_AMID, RUN_GET_REQUEST, AWAITING_LOGIN, PARSING_NEW_LAUNCH_FILE, DOWNLOADING_JAR_FILES, SET_LOCAL_G4_JAR_FILES, ASK_KILL_TASK, STARTING_JRE, STARTING_PORTAL, STARTING_ACCOUNT
	}

	/**
	 * Starts UNINITIALIZED, so an executeState call before any entry method only shows an error
	 * dialog.
	 */
	public StateEngine(GlobalAbaClient globalAbaClient) {
		mGlobalAbaClient = globalAbaClient;
		mState = State.UNINITIALIZED;
		mUseInternalBrowser = false;
	}
	

	/**
	 * Takes effect only if called before the flow reaches AWAITING_LOGIN, because
	 * startLoginBrowser reads the flag at that point.
	 */
	public void setUseInternalBrowser() {
		mUseInternalBrowser = true;
	}

	/**
	 * Entry for a file path: the path is parked in mLinkString, and ANALYSE_FILE hands it to
	 * handleFile.
	 */
	public void initWithFile(@Nonnull String pathFile) {
		LOG.log(Level.INFO, "Starting with file: " + pathFile);
		mLinkString = pathFile;
		setNextState(State.ANALYSE_FILE);
		executeState();
	}

	public void openLink(String link) {
		LOG.log(Level.INFO, "Open link=" + link);
		if (link.startsWith("abaclient://")) {
			link = link.substring("abaclient://".length());
			link = link.replace("https//", "https://");
		}
		mLinkString = link;
		setNextState(State.HANDLE_LINK);
		executeState();
	}
	
	/**
	 * Synchronized because it is reached both from executeState and from the login view returning
	 * a downloaded link file. Only the extension decides, case-insensitively, so "a.ABALINK" is
	 * accepted; anything else ends the client with an error.
	 */
	public synchronized void handleFile(@Nonnull String filePath) { 
		if (FileUtil.getExtensionFromName(filePath).equalsIgnoreCase("abalink")) {
			handleAbaLinkFile(filePath);
		} else {
			showErrorAndClose(new Exception("Unknown file format"), NlsMap.getNlsText("UNBEKANNTE_DATEIENDUNG"));
		}
	}

	/**
	 * Runs the one method for mState. The state methods set the next state and call back here, so
	 * the sequence unfolds as nested calls on one stack. For RUN_GET_REQUEST, any Throwable is
	 * logged with its stack trace and then rethrown to the caller.
	 */
	private void executeState() {
		switch (mState) {
		case UNINITIALIZED:
			LOG.log(Level.SEVERE, "Uninitialized");
			DialogCenter.showExceptionDialog(NlsMap.getNlsText("FEHLER_BEIM_AUSFUEHREN_DER_PROZEDUR_1", new String[] { State.UNINITIALIZED.name() }));
			break;
		case ANALYSE_FILE:
			handleFile(mLinkString);
			break;
		case HANDLE_ABALINK_FILE:
			parseAbaLinkFile();
			break;
		case HANDLE_LINK:
			handleLink();
			break;
		case HANDLE_AMID:
			handleAmid();
			break;
		case RUN_GET_REQUEST:
			try {
				runHttpGetRequest();
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, ExceptionUtil.stackTrace(t));
				throw t;
			}
			break;
		case AWAITING_LOGIN:
			startLoginBrowser();
			break;
		case PARSING_NEW_LAUNCH_FILE:
			// The loading screen is posted to the Swing event thread while parsing continues on
			// the current thread, so parsing does not wait for the window.
			SwingUtilities.invokeLater(this::createAndShowLoadingScreen);
			parsingNewLaunchFile();
			break;
		case DOWNLOADING_JAR_FILES:
			downloadingJars();
			break;
		case SET_LOCAL_G4_JAR_FILES:
			setLocalG4Jars();
			break;
		case ASK_KILL_TASK:
			killTask();
			break;
		case STARTING_JRE:
			startingJRE();
			break;
		case STARTING_PORTAL:
			LOG.log(Level.INFO, "Starting Portal");
			startingPortalAccount();
			break;
		case STARTING_ACCOUNT:
			LOG.log(Level.INFO, "Starting Account");
			startingPortalAccount();
			break;
		// Reached only if a State value exists without a branch above.
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Only this function can be used to change the state. If we want to make sure the following state is executed,
	 * eventually {@link #executeState()} has to be called manually.
	 * @param newState
	 */
	private void setNextState(@Nonnull State newState) {
		// Logs every transition, which gives a trace of the path a run took.
		LOG.log(Level.INFO, "State changes from " + mState.name() + " to " + newState.name());
		this.mState = newState;
	}

	/**
	 * Sets {@link #mLinkFile} and continues with parsing it.
	 * @param pathLinkFile path of a valid abalink file
	 */
	private void handleAbaLinkFile(@Nonnull String pathLinkFile) {
		// Only the path is stored here; reading and parsing happen in parseAbaLinkFile.
		this.mLinkFile = new File(pathLinkFile);

		setNextState(State.HANDLE_ABALINK_FILE);
		executeState();
	}

	/**
	 * State for the link file.
	 * To start this state it must be in an initialized state. For example has {@link #mLinkFile} been already set.
	 */
	private void parseAbaLinkFile() {
		LOG.log(Level.INFO, "Parsing link file " + mLinkFile.getAbsolutePath());
		
		// The link file is JSON, read with the shared Gson setup into an STRLinkFileContainer.
		Gson gson = STRGsonFactory.createGson();
		STRLinkFileContainer linkFileData;
		try {
			linkFileData = gson.fromJson(STRGsonFactory.readerFromFile(mLinkFile), STRLinkFileContainer.class);
		} catch (FileNotFoundException e) {
			showErrorAndClose(e, NlsMap.getNlsText("FEHLER_WAEHREND_DEM_PARSEN_DER_LINK_DATEI_1", new String[] { mLinkFile.getAbsolutePath() }));
			return;
		}
		// A file that parses to null and a file without a link both end the client with the same
		// message.
		if (linkFileData == null || linkFileData.link() == null) {
			showErrorAndClose(new Exception("linkFileData is empty"), NlsMap.getNlsText("FEHLER_WAEHREND_DEM_PARSEN_DER_LINK_DATEI_1", new String[] { mLinkFile.getAbsolutePath() }));
			return;
		}

		mLinkString = linkFileData.link();
		// Both cookie fields are set or cleared together, so they always describe the same link
		// file.
		if (!linkFileData.getAdditionalAuthCookies().isEmpty()) {
			mConnectionCookies = Cookie.formatCookies(linkFileData.getAdditionalAuthCookies());
			mAbacusClientCookies = STRGsonFactory.getCookiesAsParamString(linkFileData);
		} else {
			mConnectionCookies = null;
			mAbacusClientCookies = null;
		}

		// The whitelist is checked here as well as in handleLink, which recomputes mLinkPrefix in
		// the same way.
		if (!validateFirstTimeHTTP(mLinkString)) {
			closeAbaClient();
			return;
		}
		mLinkPrefix = getHost(mLinkString, true).toLowerCase();
		
		setNextState(State.HANDLE_LINK);
		executeState();		
	}
	

	/**
	 * Checks the server against the whitelist and asks the user before connecting to an unknown server.
	 * 
	 * @return true if the connection is allowed
	 */
	private boolean validateFirstTimeHTTP(String uri) {
		if (FileManager.isAbacusG4Mode()) {
			// No whitelist check in g4 mode
			return true;
		}
		String url = getHost(uri, true);
		if (!mGlobalAbaClient.getAbaClientSettings().containsWhiteList(url)) {
			if (mGlobalAbaClient.getAbaClientSettings().isLockWhiteList() ) {
					String error;
					// The read-only setting only chooses which message text the warning shows.
					if (mGlobalAbaClient.getAbaClientSettings().isReadOnly()) {
						error = NlsMap.getNlsText("LIT_1_IST_NICHT_IN_DER_LISTE_DER_BEKANNTEN_ABACUS_INSTALLATIONEN_READONLY", new String[] {url});
					} else {
						error = NlsMap.getNlsText("LIT_1_IST_NICHT_IN_DER_LISTE_DER_BEKANNTEN_ABACUS_INSTALLATIONEN", new String[] {url});
					}
					JOptionPane.showMessageDialog(getFrame(),  error, NlsMap.getNlsText("WARNUNG"), JOptionPane.WARNING_MESSAGE);
					return false;
			} else {
				if (URLUtil.getScheme(uri, "").equals("http")) {
					// The http question shows the bare host, while the whitelist stores the scheme
					// plus the host.
					String host = getHost(uri, false);
					if (showConfirmDialog(NlsMap.getNlsText("VERTRAUEN_SIE_DIESER_HTTP_VERBINDUNG") + "\n" + host, NlsMap.getNlsText("WARNUNG"))) {
						addWhitelist(url);
						return true;
					}	
					return false;
				} else {
					File jarsFolder = AbaClientFileManager.serverJarsFolder(URI.create(uri));
					if (jarsFolder.exists() && !ObjectUtil.isEmpty(jarsFolder.listFiles())) {
						// Jars of this server are already present, so it was used before
						addWhitelist(url);
					} else {
						if (showConfirmDialog(NlsMap.getNlsText("SIE_VERBINDEN_SICH_ZUM_ERSTEN_MAL_MIT", new String[] {url}), NlsMap.getNlsText("FRAGE"))) {
							addWhitelist(url);
						} else {
							return false;
						}
						
					}				
				}
			}
		}
		return true;
	}
	
	/**
	 * Each dialog gets a new owner frame that is set always on top.
	 */
	private JFrame getFrame() {
		JFrame frame = new JFrame();
		frame.setAlwaysOnTop(true);
		return frame;
	}


	/**
	 * True only for Yes; No or closing the dialog both give false.
	 */
	private boolean showConfirmDialog(String message, String title) {
		return JOptionPane.showConfirmDialog(getFrame(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	private void addWhitelist(String url) {
		mGlobalAbaClient.getAbaClientSettings().addWhiteList(url);
	}

	private String getHost(String url, boolean protocol) {
		try {
			URL netUrl = new URL(url);
			if (protocol) {
				return netUrl.getProtocol() + "://" + netUrl.getHost();
			} else {
				return netUrl.getHost();
			}

		} catch (MalformedURLException e) {
			LOG.log(Level.WARNING, "", e);
			return url;
		}
	}

	/**
	 * Routes on the link text: a host ending in ".amid.abacus.ch" goes through HANDLE_AMID and
	 * comes back here with the resolved address; "/portal" and "/account" endings open the
	 * browser; anything else is fetched.
	 */
	private void handleLink() {
		if (!validateFirstTimeHTTP(mLinkString)) {
			closeAbaClient();
			return;
		}
		mLinkPrefix = getHost(mLinkString, true).toLowerCase();
		State nextState;
		if (mLinkString.contains(AMIDURL_PLACEHOLDER)) {
			nextState = State.HANDLE_AMID;
		} else if (StringUtil.endsWith(mLinkString, "/portal")) { 
			nextState = State.STARTING_PORTAL;
		} else if (StringUtil.endsWith(mLinkString, "/account")) { 
			nextState = State.STARTING_ACCOUNT;
		} else {
			nextState = State.RUN_GET_REQUEST;
		}
		setNextState(nextState);
		executeState();
	}

	private void handleAmid() {
		LOG.log(Level.INFO, "Handle amid link: " + mLinkString);
		int posAmidPlaceHolderString = mLinkString.indexOf(AMIDURL_PLACEHOLDER);
		int posEndHttps = mLinkString.indexOf("//") + 1;

		String amid = mLinkString.substring(posEndHttps + 1, posAmidPlaceHolderString);

		String urlFromAmid;
		try {
			urlFromAmid = LinkFileAmidConverter.convertAmidToServerUrl(amid);
		} catch (ParsingException e) {
			showErrorAndClose(e, NlsMap.getNlsText("PROBLEME_BEIM_UMWANDELN_DER_AMID_1", new String[] { amid }));
			return;
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(urlFromAmid);
		// The postfix is everything after the placeholder, including the path and the query.
		int posPostFixUrl = posAmidPlaceHolderString + AMIDURL_PLACEHOLDER.length();
		String postFixUrl = mLinkString.substring(posPostFixUrl);
		stringBuilder.append(postFixUrl);
		mLinkString = stringBuilder.toString();
		// The rebuilt link must start with the scheme and host of the looked-up address, compared
		// in lower case. Otherwise the flow stops with an error.
		if (!mLinkString.toLowerCase().startsWith(getHost(urlFromAmid, true).toLowerCase())) {
			showErrorAndClose(new Exception("Wrong amid url=" + mLinkString), NlsMap.getNlsText("DIE_AUFGERUFENE_URL_IST_NICHT_GUELTIG"));
			return;
		}

		LOG.log(Level.INFO, "Final link: " + mLinkString);
		setNextState(State.HANDLE_LINK);
		executeState();
	}

	/**
	 * Requests the start URI derived from mLinkString and chooses the next state by the response
	 * code. A 200 saves the body to a temp file and picks a parsing state. A 302 moves mLinkString
	 * to the Location and either repeats the request (for "OAuthCode") or hands over to login. Any
	 * other code ends the client.
	 */
	private void runHttpGetRequest() {
		LOG.log(Level.INFO, "Running GET-Request for: " + mLinkString);

		URI uri;
		try {
			uri = URIHelper.createAbastartURL(new URI(mLinkString));
		} catch (URISyntaxException e1) {
			showErrorAndClose(e1, NlsMap.getNlsText("UNGUELTER_LINKFORMAT_1", new String[] { mLinkString }));
			return;
		}
		mGlobalAbaClient.setTrustManagerAccordingHandler(uri, true);

		HttpURLConnection con;
		try {
			con = (HttpURLConnection) uri.toURL().openConnection();
		} catch (IOException e) {
			showErrorAndClose(e, NlsMap.getNlsText("GET_REQUEST_ZUM_ABACUS_SERVER_IST_FEHLGESCHLAGEN"));
			return;
		}

		// Cookies from the link file, if any, authenticate this request.
		if (mConnectionCookies != null) {
			con.setRequestProperty("Cookie", mConnectionCookies);
		}

		// Connect timeout is 5000 ms. Redirects are not followed automatically, so the host
		// check below sees every Location.
		con.setConnectTimeout(5000);
		// redirects are handled by the state engine itself
		con.setInstanceFollowRedirects(false);
		try {
			con.setRequestMethod("GET");
		} catch (ProtocolException e) {
			showErrorAndClose(e, NlsMap.getNlsText("GET_REQUEST_ZUM_ABACUS_SERVER_IST_FEHLGESCHLAGEN"));
			return;
		}

		// add request header
		con.setRequestProperty("User-Agent", createUserAgentString());

		int responseCode;

		try {
			responseCode = con.getResponseCode();
		} catch (IOException e) {
			close(con, null, null);
			showErrorAndClose(e, NlsMap.getNlsText("GET_REQUEST_ZUM_ABACUS_SERVER_IST_FEHLGESCHLAGEN"));
			return;
		}
		LOG.log(Level.INFO, "GET Response Code : " + responseCode);

		if (responseCode == HttpURLConnection.HTTP_OK) {
			boolean handle200successfull;
			// The path of the computed start URI, not mLinkString, decides between link file
			// handling and launch file handling.
			if (uri.getPath().contains("abastart"))
				handle200successfull = handleHTTP200abastart(con);
			else
				handle200successfull = handleHTTP200abaclient(con);
			// The handler has already reported the problem, so only the connection is released
			// here.
			if (!handle200successfull) {
				LOG.log(Level.WARNING, "Unsucessfull");
				close(con, null, null);
				return;
			}
		} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			LOG.log(Level.INFO, "Header:  " + con.getHeaderFields());
			mLinkString = con.getHeaderField("Location");
			// A redirect is followed only if the scheme and host of its Location are mLinkPrefix,
			// compared in lower case. This keeps every hop on the scheme and host that passed the
			// whitelist check.
			if (!getHost(mLinkString, true).toLowerCase().equals(mLinkPrefix)) {
				showErrorAndClose(new Exception("Wrong 302 url=" + mLinkString), NlsMap.getNlsText("DIE_AUFGERUFENE_URL_IST_NICHT_GUELTIG"));
				return;
			}
			// An "OAuthCode" redirect loops back into this method with the new link, through the
			// executeState call at the end.
			if (mLinkString.contains("OAuthCode")) {
				setNextState(State.RUN_GET_REQUEST);
			} else {
				setNextState(State.AWAITING_LOGIN);
			}
		} else {
			Exception exception = new Exception(NlsMap.getNlsText("UNBEKANNTER_HTTP_RESPONSE_CODE_1", new String[] { String.valueOf(responseCode) }));
			showErrorAndClose(exception, NlsMap.getNlsText("DIE_AUFGERUFENE_URL_IST_NICHT_GUELTIG"));
			return;
		}
		// Reached after a handled 200 or an accepted 302; the connection is released before the
		// next state runs, so it is not held during the rest of the chain.
		close(con, null, null);
		executeState();
	}

	/**
	 * On an abastart path the body is an abalink file, parsed next as if it had been opened from
	 * disk.
	 */
	private boolean handleHTTP200abastart(HttpURLConnection con) {
		return handleHTTP200general(con, "handleHTTP200abastart", State.HANDLE_ABALINK_FILE, false);
	}

	/**
	 * Only a link to the start_parameters endpoint is accepted; any other 200 response shows a
	 * dialog and stops without setting a new state.
	 */
	private boolean handleHTTP200abaclient(HttpURLConnection con) {
		if (mLinkString.contains(NEW_ENDPOINT)) {
			return handleHTTP200general(con, "handleHTTP200abaclient", State.PARSING_NEW_LAUNCH_FILE, true);
		} else {
			showAllowOnlyNewServer();
			return false;
		}
	}

	private void showAllowOnlyNewServer() {
		LOG.log(Level.WARNING, "Try to start old abalink");
		DialogCenter.showExceptionDialog(NlsMap.getNlsText("BEIM_VERSUCH_ABACUS_ZU_OEFFNEN_WURDE_FESTGESTELLT_DASS_ES_SICH_U"));
	}

	/**
	 * Copies the response body to a fresh temp file, stored in mLaunchFile or mLinkFile depending
	 * on useLaunchFile, and sets nextState only after the copy has finished. Each failure closes
	 * whatever was opened so far, reports the error and returns false; on success the connection
	 * is left to the caller.
	 */
	private boolean handleHTTP200general(HttpURLConnection con, String loggerMessage, State nextState, boolean useLaunchFile) {
		LOG.log(Level.INFO, loggerMessage);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = con.getInputStream();
		} catch (IOException e) {
			close(con, in, null);
			showErrorAndClose(e, NlsMap.getNlsText("GET_REQUEST_ZUM_ABACUS_SERVER_IST_FEHLGESCHLAGEN"));
			return false;
		}

		File fileToUse;
		try {
			if (useLaunchFile) {
				mLaunchFile = AbaClientFileManager.tmpFile("abaclient", false);
				fileToUse = mLaunchFile;
			} else {
				mLinkFile = AbaClientFileManager.tmpFile("abalink", false);
				fileToUse = mLinkFile;
			}
		} catch (IOException e) {
			close(con, in, null);
			showErrorAndClose(e, NlsMap.getNlsText("FEHLER_BEIM_ERSTELLEN_EINER_TEMPORAEREN_DATEI"));
			return false;
		}
		// The temp file is removed when the JVM exits normally.
		fileToUse.deleteOnExit();
		try {
			out = new FileOutputStream(fileToUse);
		} catch (IOException e) {
			close(con, in, out);
			showErrorAndClose(e, NlsMap.getNlsText("FEHLER_BEIM_OEFFNEN_DER_TEMPORAEREN_DATEI"));
			return false;
		}

		try {
			StreamUtil.copyStream(in, out);
		} catch (IOException e) {
			close(con, in, out);
			showErrorAndClose(e, NlsMap.getNlsText("FEHLER_BEIM_SCHREIBEN_DER_TEMPORAEREN_DATEI"));
			return false;
		}
		close(null, in, out);
		setNextState(nextState);

		return true;
	}

	/**
	 * Each argument may be null and is then skipped; close failures are logged, not rethrown, so
	 * cleanup goes on to the next resource.
	 */
	private void close(@Nullable HttpURLConnection con, @Nullable InputStream in, @Nullable OutputStream out) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, "", e);
			}
		}
		if (con != null) {
			con.disconnect();
		}
	}

	/**
	 * Built from the client's own version number and sent as the User-Agent header.
	 */
	private String createUserAgentString() {
		return AbaClientUtil.createUserAgentString(mGlobalAbaClient.getVersionsInfo().versionsNr());
	}

	/**
	 * Precondition: {@link #mLinkString} is set
	 */
	private void startLoginBrowser() {
		// External browser: once the browser has the URL, the client closes and this run ends.
		if (!mUseInternalBrowser) {
			try {
				Desktop.getDesktop().browse(new URI(mLinkString));
				LOG.log(Level.INFO, "Login with external Browser");
				closeAbaClient();
			} catch (IOException | URISyntaxException e) {
				showErrorAndClose(e, NlsMap.getNlsText("UNGUELTES_LINKFORMAT_1", new String[] { mLinkString }));
			}
		} else {
			// the internal login view; its downloaded link file comes back through handleFile
			try {
				new LoginView(mGlobalAbaClient).startLoginPage(mLinkString, this);
			} catch (Exception e) {
				showErrorAndClose(e, "Link: " + mLinkString);
			}
		}
	}

	private void closeAbaClient() {
		AbaClient.closeAbaClient(mGlobalAbaClient);
	}

	private void parsingNewLaunchFile() {
		LOG.log(Level.INFO, "Parse new launch");
		try {
			ULCClientStartParameters ulcClientStartParameters = STRGsonFactory.createGson().fromJson(STRGsonFactory.readerFromFile(mLaunchFile), ULCClientStartParameters.class);

			// When the check fails, it has already shown the error and closed the client, and no
			// state is set.
			if (validatingConstants(ulcClientStartParameters.getMinimumAbaStartVersion(), ulcClientStartParameters.getMinimumJavaVersion())) {
				String baseURL = mLinkString.substring(0, mLinkString.indexOf(NEW_ENDPOINT));
				mLaunchConfiguration = new LaunchConfigurationNew(baseURL, ulcClientStartParameters, mAbacusClientCookies, mGlobalAbaClient.getAbaClientSettings().getExtendedArguments());
				validateLaunchConfiguration();
				if (FileManager.isAbacusG4Mode()) {
					setNextState(State.SET_LOCAL_G4_JAR_FILES);
				} else {
					setNextState(State.DOWNLOADING_JAR_FILES);
				}
				executeState();
			}
		} catch (FileNotFoundException e) {
			showErrorAndClose(e, "Launchfile: " + mLaunchFile.getAbsolutePath());
		}  catch (Exception e) {
			// Any other failure, including the exceptions thrown by validateLaunchConfiguration,
			// ends the client with an empty message.
			showErrorAndClose(e, "");
		}
	}

	/**
	 * Used by validateLaunchConfiguration as the last of its three name checks.
	 */
	private static final Pattern REGEX_JAR = Pattern.compile("[a-zA-Z0-9_.-]*.jar");

	/**
	 * Each jar name must contain no "..", "/" or "\", must end in ".jar" and must match REGEX_JAR;
	 * e.g. "core-1.2_x.jar" passes and "lib/core.jar" fails the first test. The names later become
	 * file names inside a local folder. Finally, JREVersion must support the required Java major.
	 * The first rule that fails throws.
	 */
	private void validateLaunchConfiguration() throws Exception {
		for (JarInfo jarInfo : mLaunchConfiguration.jars()) {
			if (jarInfo.jarName().contains("..") || jarInfo.jarName().contains("/") || jarInfo.jarName().contains("\\")) {
				throw new Exception("Non valid jar path " + jarInfo.jarName());
			}
			if (!jarInfo.jarName().endsWith(".jar")) {
				throw new Exception("Non valid jar file extension " + jarInfo.jarName());
			}
			if (!REGEX_JAR.matcher(jarInfo.jarName()).matches()) {
				throw new Exception("Non valid jar name " + jarInfo.jarName());
			}
		}
		if (!JREVersion.isJRESupported(mLaunchConfiguration.getMinimumJavaVersion().getMajor())) {
			throw new Exception(NlsMap.getNlsText("ABACUS_JRE8", new String[] { String.valueOf(mLaunchConfiguration.getMinimumJavaVersion().getMajor()) }));
		}
	}
	
	/**
	 * Check if abacusclient version is uptodate.
	 * If the JRE runner exists, the check is skipped.
	 *  
	 * @param minimumClientVersion
	 * @param minimumJavaVersion
	 * @return True if version is ok. false if not.
	 */
	private boolean validatingConstants(Version minimumClientVersion, Version minimumJavaVersion) {
		if (!FileManager.getJreRun().exists()) {
			if (mGlobalAbaClient.getVersionsInfo().versionsNr().compareTo(minimumClientVersion) < 0) {
				String currentVersion = mGlobalAbaClient.getVersionsInfo().versionsNr().getText();
				String minimumVersion = minimumClientVersion.getText();
				String error = NlsMap.getNlsText("IHRE_ABACLIENT_VERSION_1_IST_VERALTET_BITTE_INSTALLIEREN_SIE_MIN", new String[] { currentVersion, minimumVersion });
				showErrorAndClose(new Exception(error), null);
				return false;
			}
		
			// A client Java version below the minimum is rejected only when the required major is
			// neither 11 nor 17; for those two majors this check passes.
			if (mGlobalAbaClient.getVersionsInfo().javaVersion().compareTo(minimumJavaVersion) < 0 && minimumJavaVersion.getMajor() != 11 && minimumJavaVersion.getMajor() != 17) {
				showErrorAndClose(new Exception(
						NlsMap.getNlsText("DIE_INTERNE_JAVA_VERSION_IST_ZU_ALT_FUER_DIESE_ABACUS_VERSION") + System.lineSeparator() + 
								NlsMap.getNlsText("DIE_VERWENDETE_VERSION_VON_ABACLIENT_IST_NICHT_MEHR_AKTUELL_UM_D")), null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads only what JarMaintainer reports as needed, sending the connection cookies; any
	 * exception ends the client.
	 */
	private void downloadingJars() {
		LOG.log(Level.INFO, "Downloading jars");
		if (mLaunchConfiguration == null) {
			showErrorAndClose(new Exception(NlsMap.getNlsText("DIE_START_KONFIGURATION_IST_LEER")), null);
			return;
		}
		try {
			List<JarInfo> urlsToDownload = JarMaintainer.findJarsToDownload(mLaunchConfiguration);
			JarMaintainer.downloadJars(urlsToDownload, mLaunchConfiguration, mGlobalAbaClient, mConnectionCookies);
		} catch (Exception e) {
			showErrorAndClose(e, NlsMap.getNlsText("PROBLEME_BEIM_HERUNTERLADEN_DER_JAR_DATEIEN"));
			return;
		}
		setNextState(State.ASK_KILL_TASK);
		executeState();
	}

	private void setLocalG4Jars() {
		File folder = FileManager.getLocalG4JarFolder();
		if (folder == null) {
			// Fallback: Jars werden download
			setNextState(State.DOWNLOADING_JAR_FILES);
			executeState();
			return;
		}
		// Each jar is bound to the file of the same name in the local folder; the names were
		// already limited to plain file names by validateLaunchConfiguration.
		for (JarInfo jarInfo : mLaunchConfiguration.jars()) {
			File file = new File(folder, jarInfo.jarName());
			JarFile jarFile = new JarFile(jarInfo.jarName(), file);
			jarInfo.setJarFile(jarFile);
		}
		setNextState(State.ASK_KILL_TASK);
		executeState();
	}

	private void killTask() {
		if (StringUtil.isEmpty(System.getenv("ABACLIENT_KILLTASK_OFF"))) { // die Variable ist nicht gesetzt, also ist es auf aktiv
			// LocalInstance is keyed by the base URL, so only an instance of the same server is
			// shut down, and only when it reports RunningWithError.
			LocalInstance localInstance = new LocalInstance(mLaunchConfiguration.getBaseUrl());
			if (localInstance.getRunState() == RunState.RunningWithError) {
				LOG.log(Level.INFO, "kill current abacus instance " + mLaunchConfiguration.getBaseUrl());
				localInstance.shutDown();
			}
		}
		// The start goes on whether or not an instance was shut down.
		setNextState(State.STARTING_JRE);
		executeState();
	}

	private void startingJRE() {

		if (mLaunchConfiguration == null) {
			showErrorAndClose(new Exception(NlsMap.getNlsText("DIE_START_KONFIGURATION_IST_LEER")), null);
			return;
		}

		try {
			// Runner choice: G4 mode or a JRE runner setup uses JRERunner; otherwise macOS uses
			// MacUlcStarter and other systems use UlcStarter. All of them get the same
			// configuration.
			if (AbaClientFileManager.isAbacusG4Mode() || AbaClientFileManager.isJRERunner()) {
				JRERunner runner = new JRERunner(mGlobalAbaClient);
				runner.runProcess(mLaunchConfiguration);
			} else {
				if (OSUtil.isMac()) {
					MacUlcStarter starter = new MacUlcStarter(mGlobalAbaClient);
					starter.runProcess(mLaunchConfiguration);
				} else {
					UlcStarter starter = new UlcStarter(mGlobalAbaClient);
					starter.runProcess(mLaunchConfiguration);
				}
			}
			if (!AbaClientFileManager.isAbacusG4Mode() && !mGlobalAbaClient.getAbaClientSettings().isDontDeleteFileAbaLink()) {
				FileUtil.delete(mLinkFile);
			}
			// After the process has been started, the client closes itself.
			closeAbaClient();
		} catch (InterruptedException | IOException e) {
			showErrorAndClose(e, NlsMap.getNlsText("FEHLER_WAEHREND_DEM_STARTEN_VON_ABACUS_MIT_DER_JAVA_RUNTIME_ENVI"));
		}
	}

	private void createAndShowLoadingScreen() {
		LOG.log(Level.INFO, "Startup-Window created");
		// Only a tooltip is set here, and this class keeps no reference to the frame.
		AbaClientProgressFrame progressFrame = new AbaClientProgressFrame();
		progressFrame.setToolTip("AbaClient");
	}

	/**
	 * Portal and account links are opened unchanged in the system browser, and then the client
	 * closes.
	 */
	private void startingPortalAccount() {
		try {
			Desktop.getDesktop().browse(new URI(mLinkString));
			closeAbaClient();
		} catch (URISyntaxException | IOException e) {
			showErrorAndClose(e, "");
		}
	}

	/**
	 * Logs and shows the dialog, then closes the client (the progress frame would keep it open).
	 * Callers return right after it, and message may be null.
	 */
	private void showErrorAndClose(Exception e, @Nullable String message) {
		LOG.log(Level.SEVERE, message, e);
		DialogCenter.showExceptionDialog(e, message);
		closeAbaClient();
	}
	

	/**
	 * Host suffix that marks a link whose first host label is an amid; handleLink routes on it and
	 * handleAmid cuts the link around it.
	 */
	private static final String AMIDURL_PLACEHOLDER = ".amid.abacus.ch";
	/**
	 * Path of the start parameters endpoint: it decides in handleHTTP200abaclient whether a 200 is
	 * accepted, and parsingNewLaunchFile takes the base URL from in front of it.
	 */
	private static final String NEW_ENDPOINT = "/ulc/application/start_parameters";
	private static final Logger LOG = Logger.getLogger(StateEngine.class.getSimpleName());

}

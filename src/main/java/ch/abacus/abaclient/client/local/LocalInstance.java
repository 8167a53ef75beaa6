/*
 * Talks to a locally running client instance tied to one server URL. The instance's PID and local
 * HTTP port come from a properties file in the user's Abacus folder whose name is derived from the
 * URL, and both are cached on the first lookup. getRunState posts to /status on localhost and maps
 * the returned counts to a RunState. shutDown posts to /shutdown and, if that fails, kills the
 * process by PID. mPID is valid only after getLocalCommunicationPort has run, which both public
 * methods call first.
 */
package ch.abacus.abaclient.client.local;

import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.io.PropertyFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class LocalInstance {
  private static final Logger LOG = Logger.getLogger(LocalInstance.class.getSimpleName());

  private static final String ABACUS_CLIENT_PROPERTIES = "AbacusClientProperties_";

  private final String mServerURL;
  /**
   * null means not looked up yet, and an empty string means looked up but not found; mPID is
   * filled by the same lookup.
   */
  private        String mPort;
  private        String mPID;

  public LocalInstance(String serverURL) {
    mServerURL = serverURL;
  }

  /**
   * Unknown means no port is known; Unreachable means the status request failed, returned a status
   * other than 200, or had no body.
   */
  public RunState getRunState() {
    String port = getLocalCommunicationPort();
    if (StringUtil.isNotEmpty(port)) {
      PropertyFile propertyFile = postStatus(port);
      if (propertyFile != null) {
        // -1 marks a missing count; a non-numeric count makes Integer.valueOf throw out of this
        // method.
        int     activeSessionsCount   = -1;
        int     openErrorDialogsCount = -1;
        String  activeSessionsCountStr   = StringUtil.nonNull(propertyFile.get("ActiveSessionsCount"));
        String  openErrorDialogsCountStr = StringUtil.nonNull(propertyFile.get("OpenErrorDialogsCount"));

        if (!activeSessionsCountStr.isEmpty()) {
          activeSessionsCount = Integer.valueOf(activeSessionsCountStr);
        }
        if (!openErrorDialogsCountStr.isEmpty()) {
          openErrorDialogsCount = Integer.valueOf(openErrorDialogsCountStr);
        }

        // ActiveSessionsCount 0 gives RunningWithError, OpenErrorDialogsCount 2 gives
        // RunningWithError, and both counts missing (-1, -1) gives Running.
        if (activeSessionsCount == 0 || openErrorDialogsCount > 0) {
          return RunState.RunningWithError;
        } else {
          return RunState.Running;
        }
      } else {
        return RunState.Unreachable;
      }
    } else {
      return RunState.Unknown;
    }
  }

  /**
   * Returns true only when the instance answered the shutdown request with 200; the forced-kill
   * path returns false even when the kill works.
   */
  public boolean shutDown() {
    String port = getLocalCommunicationPort();
    if (StringUtil.isNotEmpty(port)) {
      if (postShutdown(port)) {
        return true;
      } else {
        if (OSUtil.isWindows()) {
          // mPID is non-empty here, because a port is only stored when a PID was found.
          String cmd = "taskkill /F /PID " + mPID;
          try {
            Runtime.getRuntime().exec(cmd);
          } catch (Exception e) {
            LOG.log(Level.SEVERE, "error taskkill " + cmd, e);
          }
        } else {
          // Long.valueOf throws on a non-numeric PID, and nothing happens if no such process
          // exists.
          ProcessHandle.of(Long.valueOf(mPID)).ifPresent(ProcessHandle::destroyForcibly);
        }
      }
    }
    return false;
  }

  @Nullable
  private PropertyFile postStatus(String port) {
    String url = "http://localhost:" + port + "/status";
    try {
      HttpPost    httpPost    = new HttpPost(new URIBuilder(url).build());
      // The 1000 ms connect timeout makes a port with no listener fail quickly; no read timeout is
      // set here.
      RequestConfig  requestConfig               = RequestConfig.custom().setConnectTimeout(1000).build();
      try (CloseableHttpClient httpclient = HttpClientBuilder.create()
                                                             .setDefaultRequestConfig(requestConfig)
                                                             .build()) {
        CloseableHttpResponse response    = httpclient.execute(httpPost);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          HttpEntity   entity          = response.getEntity();

          if (entity != null) {
            PropertyFile propertyFile    = new PropertyFile();

            propertyFile.safeRead(entity.getContent());
            // The entity is consumed after parsing so the connection's resources are released.
            EntityUtils.consume(entity);
            return propertyFile;
          }
        }
      }
    } catch (Exception e) {
      // The failure is logged at INFO and yields null, which getRunState maps to Unreachable.
      LOG.log(Level.INFO, "error post " + url, e);
    }
    return null;
  }

  private boolean postShutdown(String port) {
    String url = "http://localhost:" + port + "/shutdown";
    try {
      HttpPost    httpPost    = new HttpPost(new URIBuilder(url).build());
      RequestConfig  requestConfig               = RequestConfig.custom().setConnectTimeout(1000).build();
      try (CloseableHttpClient httpclient = HttpClientBuilder.create()
                                                             .setDefaultRequestConfig(requestConfig)
                                                             .build()) {
        CloseableHttpResponse response    = httpclient.execute(httpPost);

        // Only status 200 counts as success; other statuses and exceptions give false.
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "error post " + url, e);
    }
    return false;
  }

  private String getLocalCommunicationPort() {
    // The result is cached even when empty, so later changes to the properties file are not seen
    // by this object.
    if (mPort != null) {
      return mPort;
    }

    // Set before the file is read, so a missing or unreadable file leaves empty values and the
    // lookup is not repeated.
    mPort = "";
    mPID  = "";
    // The file is "AbacusClientProperties_" followed by the URL with special characters replaced,
    // then " ulcmenu".
    String fileName = StringUtil.replaceSpecialChars(mServerURL) + " ulcmenu";
    File   propertiesFile = new File(FileUtil.getUserHomeAbacus(), ABACUS_CLIENT_PROPERTIES + fileName);
    if (propertiesFile.exists()) {
      try (FileInputStream input = new FileInputStream(propertiesFile)) {
        PropertyFile propertyFile = new PropertyFile();

        propertyFile.safeRead(input);
        mPID = StringUtil.nonNull(propertyFile.get("PID"));
        if (StringUtil.isNotEmpty(mPID)) {
          // The port is read only when a PID is present; otherwise it stays empty and getRunState
          // reports Unknown.
          mPort = StringUtil.nonNull(propertyFile.get("LocalCommunicationPort"));
        }
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "error read abacus client properties " + fileName, e);
      }
    }
    return mPort;
  }
}

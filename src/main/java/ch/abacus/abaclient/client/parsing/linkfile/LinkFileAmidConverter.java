package ch.abacus.abaclient.client.parsing.linkfile;

import ch.abacus.abaclient.client.parsing.ParsingException;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.New;
import ch.abacus.java.StringUtil;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves an AM-ID to a server URL by asking one of several lookup servers.
 */
public class LinkFileAmidConverter
{

    /**
     * The list is unmodifiable, so callers shuffle a copy of it.
     */
    private final static List<String> amidTranslationServers = Collections.unmodifiableList(New.asList(
                                                                                                "https://login01.lookup-service.example",
                                                                                                "https://login02.lookup-service.example",
                                                                                                "https://login03.lookup-net.example"
    ));

    private final static String mUrlMiddlePart = "/abalogin/v3/lookupclient/";

    private final static Logger LOG = Logger.getLogger(LinkFileAmidConverter.class.getSimpleName());

    /**
     * Returns the associated server url to the given ENO ABA AM-ID.
     *
     * @param amId
     *        is the enoabaamid to use to identify the resulting server.
     * @return returns the associated server url to the given amid.
     * @throws ParsingException
     *         in case of any error while retrieving or parsing the server url.
     */
    public static String convertAmidToServerUrl(String amId) throws ParsingException
    {
        final String result = doHttpUrlConnectionAction(amId);
        final Gson gson = STRGsonFactory.createGson();
        // An empty response parses to null. Null, exists false or an empty url all count as a
        // failed conversion.
        final LinkFileAmidInfo amidForm = gson.fromJson(result, LinkFileAmidInfo.class);
        if (amidForm == null || !amidForm.isExists() || StringUtil.isEmpty(amidForm.getUrl()))
        {
            throw new ParsingException(NlsMap.getNlsText("FEHLER_WAEHREND_DER_UMWANDUNG_DER_AMID"));
        }
        return amidForm.getUrl();
    }

    /**
     * Queries the lookup servers in random order and returns the response of the first one that answers.
     *
     * @return the response body of the lookup request.
     * @throws ParsingException
     *         if none of the servers could be read.
     */
    private static String doHttpUrlConnectionAction(String desiredUrl) throws ParsingException
    {
        BufferedReader reader = null;
        final List<String> randomCollection = new ArrayList<>(amidTranslationServers);
        // A time-based seed gives each call its own server order and spreads requests across
        // servers. Each server is tried at most once per call.
        Collections.shuffle(randomCollection, new Random(System.nanoTime()));
        for (final String serverName : randomCollection)
        {
            try
            {
                // Create URL
                final URL url = new URL(serverName + mUrlMiddlePart + desiredUrl);
                final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                // Only reading is limited, to 10 seconds.
                connection.setReadTimeout(10000);
                connection.connect();
                // Create a new InputStreamReader
                // Create a new buffered reader and String Builder
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                final StringBuilder stringBuilder = new StringBuilder();
                // Check if the line we are reading is not null
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Read each line and append the line to the string builder, then add a new line character
                    stringBuilder.append(line + "\n");
                }
                // Return the data from the stream
                return stringBuilder.toString();
            }
            catch (final IOException e)
            {
                // An I/O failure on one server is logged and the loop moves on to the next server.
                LOG.log(Level.SEVERE, "", e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (final IOException e)
                    {
                        LOG.log(Level.SEVERE, "", e);
                    }
                }
            }
        }
        // Reached only when every server failed.
        throw new ParsingException(NlsMap.getNlsText("ES_KONNTE_NICHT_VON_DEM_AMID_SERVERS_GELESEN_WERDEN"));
    }
}

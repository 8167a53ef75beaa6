/*
 * Reads a JNLP launch file and turns it into an STRSessionFileContainer. parseFile walks the XML
 * once and fills the instance fields: the main class, the jar URLs, the JVM arguments (max heap
 * size and system properties) and the application arguments. convertToSessionFile reads that
 * shared state, so it must run after parseFile. It needs at least one jar, because the base URL,
 * the jar path and the trust manager host all come from the first jar URL. The lists are never
 * cleared, so parsing twice with one instance appends to the earlier results.
 */
package ch.abacus.abaclient.client.parsing.jnlp;

import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.atk.start.STRJarInfoContainer;
import ch.abacus.atk.start.STRSessionFileContainer;
import ch.abacus.java.ArrayUtil;
import ch.abacus.java.New;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JnlpStartFileParser
{
    private static final Logger LOG = Logger.getLogger(JnlpStartFileParser.class.getSimpleName());

    // Jnlp Specific
    private String mMainClassString = "";
    /**
     * Jar URLs in document order; index 0 decides the base URL, the jar path and the trust manager
     * setup.
     */
    private final ArrayList<URL> mJarFileUrls = New.arrayList();
    private final ArrayList<String> mProgramArgs = New.arrayList();
    /**
     * Holds the -Xmx argument, if one is given, followed by the -D properties in document order.
     */
    private final ArrayList<String> mJREArgs = New.arrayList();

    // Constants
    private final static String PREFIX_MAX_HEAP_SIZE = "-Xmx";

    public JnlpStartFileParser()
    {
    }

    public void parseFile(final @Nonnull File starterFile) throws IOException, ParsingException, ch.abacus.abaclient.client.parsing.ParsingException
    {

        // Initialize Document
        LOG.log(Level.INFO, "Start parsing jnlp-file: " + starterFile.getAbsolutePath());
        // Read and XML failures arrive as the parsing-package ParsingException, while structural
        // checks below throw the jnlp one.
        Document doc = XMLDocumentFactory.generateXMLDocumentFactory(starterFile);
        doc.getDocumentElement().normalize();

        // Parse main parts of the document
        // For every Document there has to be a resource Element
        Node resourcesNode = checkIfNodeListHasOnlyOneElement(doc.getElementsByTagName(JnlpStartFileXMLTags.RESOURCES));
        parseResources(resourcesNode);

        // There has to be exactly one application Element as well
        Node applicationNode = checkIfNodeListHasOnlyOneElement(doc.getElementsByTagName(JnlpStartFileXMLTags.APPLICATION));
        parseApplication(applicationNode);

        LOG.log(Level.INFO, "end parsing file");
    }

    /**
     * Collects all provided information and converts it into a session file container.
     *
     * @return the session file container
     * @throws ParsingException
     * @throws URISyntaxException
     */
    public STRSessionFileContainer convertToSessionFile() throws ParsingException, URISyntaxException
    {
        final Version minimumAbaStartVersion = new Version(0, 1);
        final Version minimumJavaVersion = new Version(1, 8);
        final Version sessionFileVersion = new Version(1, 0);

        // Set a high abacus version
        final Version abacusVersion = new Version(2099, 0);

        final String mainclass = mMainClassString;
        // Both extractors throw when no jar was parsed, so conversion stops before the trust
        // manager is touched.
        final String baseUrl = extractBaseURL();
        final String jarsPath = extractJarsPath();
        final String[] jreArguments = mJREArgs.toArray(ArrayUtil.EMPTY_STRING_ARRAY);
        final String[] applicationArguments = mProgramArgs.toArray(ArrayUtil.EMPTY_STRING_ARRAY);

        // Configure the trust manager for the host of the first jar
        if (!mJarFileUrls.isEmpty())
        {
            URL first = mJarFileUrls.get(0);
            // toURI throws URISyntaxException for a URL that is not a valid URI, such as one with
            // an unescaped space.
            GlobalAbaClient.getInstance().setTrustManagerAccordingHandler(first.toURI(), false);
        }

        // Get Jar Information
        STRJarInfoContainer[] jars = createJarInfoContainers();

        // Create Representation in the Session file format
        STRSessionFileContainer session = new STRSessionFileContainer(minimumAbaStartVersion, minimumJavaVersion, sessionFileVersion, abacusVersion, mainclass, baseUrl, jarsPath,
                jreArguments, applicationArguments, jars);
        return session;
    }

    /**
     * Extracts the Base URL
     *
     * @return scheme, host and port of the first jar url
     * @throws ParsingException
     * @throws URISyntaxException
     */
    private String extractBaseURL() throws ParsingException, URISyntaxException
    {
        if (mJarFileUrls.isEmpty())
        {
            throw new ParsingException("Unable to extract base url");
        }
        URL url = mJarFileUrls.get(0);
        URIBuilder builder = new URIBuilder();
        builder.setScheme(url.getProtocol());
        builder.setHost(url.getHost());
        builder.setPort(url.getPort());
        return builder.build().toString();
    }

    /**
     * Extract path to jars
     *
     * @return path of the first jar url up to and including the last "/"
     * @throws ParsingException
     * @throws URISyntaxException
     */
    private String extractJarsPath() throws ParsingException, URISyntaxException
    {
        if (mJarFileUrls.isEmpty())
        {
            throw new ParsingException("Unable to extract base url");
        }
        URL url = mJarFileUrls.get(0);
        // getPath returns the decoded path; for "/app/lib/a.jar" the last '/' is at index 8, so
        // the result is "/app/lib/".
        String pathString = url.toURI().getPath();
        // +1 to get everything after the "/"
        int startName = pathString.lastIndexOf('/') + 1;
        return pathString.substring(0, startName);
    }

    /**
     * @throws URISyntaxException
     */
    private STRJarInfoContainer[] createJarInfoContainers() throws URISyntaxException
    {
        STRJarInfoContainer[] jarInfoContainers = new STRJarInfoContainer[mJarFileUrls.size()];

        for (int i = 0; i < jarInfoContainers.length; i++)
        {
            final URL url = mJarFileUrls.get(i);
            String name = url.toURI().getPath();
            // +1 to get everything after the "/"
            int startName = name.lastIndexOf('/') + 1;
            name = name.substring(startName);
            jarInfoContainers[i] = new STRJarInfoContainer(name, "");
        }
        return jarInfoContainers;
    }

    private void parseResources(@Nonnull final Node resourcesNode) throws ParsingException
    {

        final org.w3c.dom.Element resoucesElement = (org.w3c.dom.Element) resourcesNode;

        // Get j2se node where all jre arguments might be defined
        final NodeList j2seNodes = resoucesElement.getElementsByTagName(JnlpStartFileXMLTags.J2SE);
        // The resources element must hold exactly one j2se element at any depth, or a
        // ParsingException is thrown.
        final org.w3c.dom.Element j2seElement = (org.w3c.dom.Element) checkIfNodeListHasOnlyOneElement(j2seNodes);

        // Get max-heap-size
        final String maxHeapSize = j2seElement.getAttribute(JnlpStartFileXMLTags.MAX_HEAP_SIZE);
        if (maxHeapSize != null && !maxHeapSize.isEmpty())
        {
            mJREArgs.add(PREFIX_MAX_HEAP_SIZE + maxHeapSize);
        }

        // Get All Jar-Files
        final NodeList jarNodes = resoucesElement.getElementsByTagName(JnlpStartFileXMLTags.XML_JAR);
        for (int i = 0; i < jarNodes.getLength(); i++)
        {
            final org.w3c.dom.Element jarElement = (org.w3c.dom.Element) jarNodes.item(i);
            try
            {
                mJarFileUrls.add(new URL(jarElement.getAttribute(JnlpStartFileXMLTags.HREF)));
            }
            catch (MalformedURLException e)
            {
                // Only the message and cause of e are carried over, not e itself.
                throw new ParsingException(e);
            }
        }

        parseProperties(resoucesElement);


    }

    private void parseProperties(org.w3c.dom.Element resoucesElement)
    {
        // Get properties
        final NodeList propertyNodes = resoucesElement.getElementsByTagName(JnlpStartFileXMLTags.PROPERTY);
        for (int i = 0; i < propertyNodes.getLength(); i++)
        {
            final org.w3c.dom.Element propertyElement = (org.w3c.dom.Element) propertyNodes.item(i);
            final String name = propertyElement.getAttribute(JnlpStartFileXMLTags.NAME);
            final String value = propertyElement.getAttribute(JnlpStartFileXMLTags.VALUE);

            // Name "a" with value "b" becomes "-Da=b", unquoted; an empty name or value drops the
            // property.
            if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value))
            {
                // Skip properties without name or value
                continue;
            }
            mJREArgs.add("-D" + name + "=" + value);
        }
    }

    /**
     * Parse Application subdocument
     *
     * @param applicationNode
     */
    private void parseApplication(@Nonnull final Node applicationNode)
    {

        // Setup approprate XMLNode
        final org.w3c.dom.Element applicationElement = (org.w3c.dom.Element) applicationNode;
        // A missing main-class attribute leaves an empty string rather than null.
        mMainClassString = applicationElement.getAttribute(JnlpStartFileXMLTags.MAIN_CLASS);

        final NodeList argumentNodes = applicationElement.getElementsByTagName(JnlpStartFileXMLTags.ARGUMENT);
        for (int i = 0; i < argumentNodes.getLength(); i++)
        {
            final org.w3c.dom.Element arg = (org.w3c.dom.Element) argumentNodes.item(i);
            // The text content is stored as is, with surrounding whitespace, for argument elements
            // at any depth under application-desc.
            mProgramArgs.add(arg.getTextContent());
        }
    }

    private Node checkIfNodeListHasOnlyOneElement(NodeList nodeList) throws ParsingException
    {
        if (nodeList.getLength()==1 && nodeList.item(0)!=null)
        {
            return nodeList.item(0);
        }
        // Both zero and several matches end here, e.g. "Invalid number of Elements: 0".
        throw new ParsingException(new Exception("Invalid number of Elements: " + nodeList.getLength()));
    }

}

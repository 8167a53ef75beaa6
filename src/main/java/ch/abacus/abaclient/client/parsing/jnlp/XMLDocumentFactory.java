/*
 * Builds a DOM Document from a file with a non-validating parser that does not load an external
 * DTD or resolve external entities, and wraps any failure in the parsing-package ParsingException.
 */
package ch.abacus.abaclient.client.parsing.jnlp;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class XMLDocumentFactory
{
    /**
     * Creates a XMLDocument from an inputfile
     *
     * @param inputFile
     * @return Document from file
     * @throws ch.abacus.abaclient.client.parsing.ParsingException
     */
    public static Document generateXMLDocumentFactory(@Nonnull final File inputFile) throws ch.abacus.abaclient.client.parsing.ParsingException
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Without validation a DOCTYPE is not enforced, but the parser may still fetch the
        // referenced DTD unless the next feature is switched off.
        dbFactory.setValidating(false);
        try
        {
            // A parser that does not know one of these feature names throws
            // ParserConfigurationException, so the build fails instead of running without the
            // setting.
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            throw new ch.abacus.abaclient.client.parsing.ParsingException(e);
        }

        // Get Document of the file
        Document doc;
        try
        {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Malformed XML raises SAXException and an unreadable file raises IOException; both
            // become the same wrapped exception.
            doc = dBuilder.parse(inputFile);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new ch.abacus.abaclient.client.parsing.ParsingException(e);
        }

        // Merge adjacent text nodes
        doc.getDocumentElement().normalize();
        return doc;
    }
}

// Stand-in for ch.abacus.java.build.JnlpValidator of the maker's general library (served by no registry).
package ch.abacus.java.build;

import ch.abacus.java.xml.XMLUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class JnlpValidator {
    private JnlpValidator() {
    }

    /** Throws unless the file is a well-formed XML document whose root element is jnlp. */
    public static void validateJnlp(File jnlpFile) throws IOException, SAXException, ParserConfigurationException {
        Document doc = XMLUtil.newDocumentBuilderFactory().newDocumentBuilder().parse(jnlpFile);
        String root = doc.getDocumentElement().getNodeName();
        if (!root.equals("jnlp")) {
            throw new IOException("Not a JNLP file, root element is " + root + ": " + jnlpFile);
        }
    }
}

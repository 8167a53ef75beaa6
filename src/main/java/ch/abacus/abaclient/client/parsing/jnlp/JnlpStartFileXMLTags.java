/*
 * Holds the JNLP element and attribute names that the parser looks up; the parser reads
 * main-class, href, name, value and max-heap-size as attributes and argument as element text.
 */
package ch.abacus.abaclient.client.parsing.jnlp;

class JnlpStartFileXMLTags
{
    // Document Outer XML-Tags
    public static final String XMLJLNP = "jnlp";

    public static final String INFORMATION = "information";
    public static final String SECURITY = "security";

    public static final String RESOURCES = "resources";
    public static final String APPLICATION = "application-desc";

    /**
     * Read as an attribute of application-desc, not as a child element.
     */
    public static final String MAIN_CLASS = "main-class";
    public static final String ARGUMENT = "argument";

    public static final String J2SE = "j2se";
    public static final String VERSION = "version";

    public static final String MAX_HEAP_SIZE = "max-heap-size";

    public static final String JAVA_VM_ARGS = "java-vm-args";

    public static final String XML_JAR = "jar";
    public static final String HREF = "href";

    public static final String PROPERTY = "property";
    public static final String NAME = "name";
    public static final String VALUE = "value";

}

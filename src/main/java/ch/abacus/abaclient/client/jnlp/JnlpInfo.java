/*
 * Turns a JNLP XML file into one holder of its codebase URL, main class, jar hrefs,
 * system-property JVM arguments and program arguments. parse builds the DOM tree and visits only
 * the root's direct element children. It passes each resources element to parseResources and each
 * application-desc element to parseApplicationDesc. Both append to lists that parse owns and later
 * hands to the constructor. The getters return those same lists.
 */
package ch.abacus.abaclient.client.jnlp;

import ch.abacus.java.New;
import ch.abacus.java.xml.XMLUtil;

import java.io.File;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class JnlpInfo
{

  @Nonnull
  private final String baseUrl;

  @Nonnull
  private final String mainClass;

  @Nonnull
  private final List<String> jars;

  @Nonnull
  private final List<String> jvmArgs;

  @Nonnull
  private final List<String> prgArgs;


  private JnlpInfo(@Nonnull String baseUrl,
    @Nonnull String mainClass,
    @Nonnull List<String> jars,
    @Nonnull List<String> jvmArgs,
    @Nonnull List<String> prgArgs)
  {
    this.baseUrl = baseUrl;
    this.mainClass = mainClass;
    this.jars = jars;
    this.jvmArgs = jvmArgs;
    this.prgArgs = prgArgs;
  }

  @Nonnull
  String getBaseUrl()
  {
    return this.baseUrl;
  }

  @Nonnull
  String getMainClass()
  {
    return this.mainClass;
  }

  @Nonnull
  List<String> getJars()
  {
    return this.jars;
  }

  @Nonnull
  List<String> getJvmArgs()
  {
    return this.jvmArgs;
  }

  @Nonnull
  List<String> getPrgArgs()
  {
    return this.prgArgs;
  }

  @Nonnull
  static JnlpInfo parse(@Nonnull File jnlp) throws Exception
  {
    Document doc = XMLUtil.newDocumentBuilderFactory().newDocumentBuilder().parse(jnlp);
    Element root = doc.getDocumentElement();

    // DOM getAttribute yields an empty string, not null, when codebase is absent.
    String baseUrl = root.getAttribute("codebase");
    // Stays null unless an application-desc element appears; otherwise requireNonNull below throws
    // NullPointerException.
    String mainClass = null;
    List<String> jars = New.arrayList();
    List<String> jvmArgs = New.arrayList();
    List<String> prgArgs = New.arrayList();

    // Several resources elements all append to the same lists in document order.
    NodeList childs = root.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++)
    {
      Node childNode = childs.item(i);
      if (childNode instanceof Element)
      {
        Element child = (Element) childNode;
        if ("resources".equals(child.getNodeName()))
        {
          // Parse resources
          parseResources(child, jars, jvmArgs);
        }
        else if ("application-desc".equals(child.getNodeName()))
        {
          // With more than one application-desc, the last main-class wins while arguments from all
          // of them accumulate.
          mainClass = child.getAttribute("main-class");

          // Parse application description
          parseApplicationDesc(child, prgArgs);
        }
      }
    }

    return new JnlpInfo(baseUrl, Objects.requireNonNull(mainClass, "No base URL"), jars, jvmArgs, prgArgs);
  }

  private static void parseResources(@Nonnull Element e,
    @Nonnull List<String> jars,
    @Nonnull List<String> jvmArgs)
  {
    NodeList childs = e.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++)
    {
      Node childNode = childs.item(i);
      if (childNode instanceof Element)
      {
        Element child = (Element) childNode;
        if ("jar".equals(child.getNodeName()))
        {
          // The href is kept exactly as written and is not resolved against the codebase.
          jars.add(child.getAttribute("href"));
        }
        else if ("property".equals(child.getNodeName()))
        {
          // For example, name "a" with value "b" becomes "-Da=b"; a missing value gives "-Da=".
          jvmArgs.add("-D" + child.getAttribute("name") + "=" + child.getAttribute("value"));
        }
      }
    }
  }

  private static void parseApplicationDesc(@Nonnull Element e,
    @Nonnull List<String> prgArgs)
  {
    NodeList childs = e.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++)
    {
      Node childNode = childs.item(i);
      if (childNode instanceof Element)
      {
        Element child = (Element) childNode;
        if ("argument".equals(child.getNodeName()))
        {
          // getTextContent returns the full text, including any surrounding whitespace, without
          // trimming.
          prgArgs.add(child.getTextContent());
        }
      }
    }
  }
}

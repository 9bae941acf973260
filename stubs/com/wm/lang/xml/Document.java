// Stand-in for the host integration server's XML node: the stream is parsed with the JDK.
package com.wm.lang.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class Document
{
  private final org.w3c.dom.Document dom;

  public Document(InputStream is, String encoding, String baseURI, boolean html) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    org.xml.sax.InputSource source = new org.xml.sax.InputSource(is);
    source.setEncoding(encoding);
    source.setSystemId(baseURI);
    dom = factory.newDocumentBuilder().parse(source);
  }

  /** Host: the parsed document. */
  public org.w3c.dom.Document getDocument()
  {
    return dom;
  }
}

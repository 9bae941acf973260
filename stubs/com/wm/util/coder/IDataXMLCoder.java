// Stand-in for the host integration server's IDataXMLCoder: encodes an IData of strings,
// string arrays, byte arrays and nested documents as XML, and decodes it back (JDK DOM).
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IDataXMLCoder
{
  public byte[] encodeToBytes(IData data) throws IOException
  {
    if (data == null) {
      return null;
    }
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(encode(doc, data));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bos));
      return bos.toByteArray();
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public IData decodeFromBytes(byte[] bytes) throws IOException
  {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
      return decode(doc.getDocumentElement());
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private Element encode(Document doc, IData data) throws IOException
  {
    Element record = doc.createElement("record");
    IDataCursor c = data.getCursor();
    while (c.next()) {
      Element value = doc.createElement("value");
      value.setAttribute("name", c.getKey());
      Object o = c.getValue();
      if (o == null) {
        value.setAttribute("type", "null");
      } else if (o instanceof String) {
        value.setAttribute("type", "string");
        value.setTextContent((String)o);
      } else if (o instanceof byte[]) {
        value.setAttribute("type", "bytes");
        value.setTextContent(Base64.getEncoder().encodeToString((byte[])o));
      } else if (o instanceof IData) {
        value.setAttribute("type", "record");
        value.appendChild(encode(doc, (IData)o));
      } else if (o instanceof String[]) {
        value.setAttribute("type", "strings");
        for (String s : (String[])o) {
          Element item = doc.createElement("item");
          item.setTextContent(s);
          value.appendChild(item);
        }
      } else if (o instanceof IData[]) {
        value.setAttribute("type", "records");
        for (IData d : (IData[])o) {
          value.appendChild(encode(doc, d));
        }
      } else {
        throw new IOException("Cannot encode " + o.getClass().getName());
      }
      record.appendChild(value);
    }
    c.destroy();
    return record;
  }

  private IData decode(Element record)
  {
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    for (Element value : children(record)) {
      String type = value.getAttribute("type");
      Object o = null;
      if (type.equals("string")) {
        o = value.getTextContent();
      } else if (type.equals("bytes")) {
        o = Base64.getDecoder().decode(value.getTextContent());
      } else if (type.equals("record")) {
        o = decode(children(value).get(0));
      } else if (type.equals("strings")) {
        List<String> items = new ArrayList<String>();
        for (Element item : children(value)) {
          items.add(item.getTextContent());
        }
        o = items.toArray(new String[items.size()]);
      } else if (type.equals("records")) {
        List<IData> items = new ArrayList<IData>();
        for (Element item : children(value)) {
          items.add(decode(item));
        }
        o = items.toArray(new IData[items.size()]);
      }
      c.insertAfter(value.getAttribute("name"), o);
    }
    c.destroy();
    return data;
  }

  private List<Element> children(Element e)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        list.add((Element)n);
      }
    }
    return list;
  }
}

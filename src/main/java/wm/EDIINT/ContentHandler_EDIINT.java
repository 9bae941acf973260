/*
 * Turns an incoming EDIINT request into a service pipeline and writes the service's reply back to
 * the transport. For HTTP requests to the EDIINT receive service, and for email transport, it
 * copies the message headers into the pipeline under normalized names and rebuilds them as a
 * header block placed in front of the remaining body stream. Other HTTP requests go to the default
 * handler, and requests with no protocol info or matching transport get an empty pipeline.
 * putOutputValues sends the pipeline's "headers" either as protocol properties (reverse invoke) or
 * on the HTTP response header, then writes the "byteOut" bytes. addHeader supplies the pipeline
 * key names for both input branches.
 */
package wm.EDIINT;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_Default;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

public class ContentHandler_EDIINT extends ContentHandler_Default
  implements ContentHandler
{
  /**
   * MIME type reported by getContentType.
   */
  private static String contenttype = "application/EDIINT";
  private static EDIINTRes res = new EDIINTRes();

  /**
   * The returned "stream" joins the rebuilt header block with the unread rest of is, so a later
   * MIME parser sees a complete entity: headers, blank line, body.
   */
  public Values getInputValues(InputStream is, InvokeState state)
    throws IOException
  {
    IData data = IDataFactory.create();
    if (state.getProtocolInfoIf() == null) {
      return Values.use(data);
    }

    Object value = state.getProtocolInfoIf().getProtocolProperty("transport");
    if (!(value instanceof IData)) {
      return Values.use(data);
    }

    IData http = null; IData email = null;

    // The transport record is searched under four spellings in the order http, HTTP, HTTPS, https,
    // and the first non-null one is used.
    http = (IData)ValuesEmulator.get((IData)value, "http");
    if (http == null) {
      http = (IData)ValuesEmulator.get((IData)value, "HTTP");
    }
    if (http == null) {
      http = (IData)ValuesEmulator.get((IData)value, "HTTPS");
    }
    if (http == null) {
      http = (IData)ValuesEmulator.get((IData)value, "https");
    }
    if (http != null) {
      String requestURL = ValuesEmulator.getString(http, "requestUrl");
      // Only URLs containing the EDIINT receive path are handled here; every other HTTP request
      // falls back to the default handler's pipeline.
      if (!requestURL.contains("/invoke/wm.EDIINT/receive"))
      {
        return super.getInputValues(is, state);
      }

      SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000005", new String[] { "http", 
      http.toString() }));

      IData hdr = (IData)ValuesEmulator.get(http, "requestHdrs");
      String[] hdrInfo = ValuesEmulator.getKeys(hdr);

      // Rebuild the message headers in front of the body, skipping transport-level ones
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
      // The header line keeps the original name while the pipeline uses the addHeader name: for
      // "Content-Type: x" the block gets "Content-Type: x\r\n" and the pipeline gets
      // contentType=x. User-Agent, Accept, Host, Connection, Cookie and Authorization are left out
      // of both.
      for (int j = 0; j < hdrInfo.length; j++) {
        if ((!(hdrInfo[j].equalsIgnoreCase("User-Agent"))) && 
          (!(hdrInfo[j].equalsIgnoreCase("Accept"))) && 
          (!(hdrInfo[j].equalsIgnoreCase("Host"))) && 
          (!(hdrInfo[j].equalsIgnoreCase("Connection"))) && 
          (!(hdrInfo[j].equalsIgnoreCase("Cookie"))) && 
          (!(hdrInfo[j].equalsIgnoreCase("Authorization"))))
        {
          value = ValuesEmulator.get(hdr, hdrInfo[j]);
          ValuesEmulator.put(data, addHeader(hdrInfo[j]), value);
          utilImpl.writeToBA(bos, hdrInfo[j] + ": " + value + "\r\n");
        }
      }
      // The empty line closes the header block, so the body read from is starts right after it.
      utilImpl.writeToBA(bos, "\r\n");
      bos.close();

      // Header bytes must come first; the SequenceInputStream reads them fully before moving on to
      // is.
      ValuesEmulator.put(data, "stream", new SequenceInputStream(new ByteArrayInputStream(bos.toByteArray()), is));
      ValuesEmulator.put(data, "protocol", "http");

      // ipInfo is copied only when it is an IData record.
      Object ipInfo = ValuesEmulator.get(http, "ipInfo");
      if ((ipInfo != null) && (ipInfo instanceof IData)) {
        ValuesEmulator.put(data, "ipInfo", ipInfo);
      }

      return Values.use(data);
    }

    // Reached only when none of the four HTTP keys is present.
    email = (IData)ValuesEmulator.get((IData)value, "email");

    if (email != null) {
      SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000005", new String[] { "smtp", 
      email.toString() }));

      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

      InternetHeaders hdrs = null;
      try {
        // InternetHeaders reads is up to and including the blank line, so the headers are consumed
        // here and must be written again in front of the body. A parse failure becomes an
        // IOException with the same message.
        hdrs = new InternetHeaders(is);
      } catch (MessagingException e) {
        throw new IOException(e.getMessage());
      }

      Enumeration e = hdrs.getAllHeaders();
      while (e.hasMoreElements()) {
        Header header = (Header)e.nextElement();
        ValuesEmulator.put(data, addHeader(header.getName()), header.getValue());
        utilImpl.writeToBA(bos, header.getName() + ": " + header.getValue() + "\r\n");
        header.getValue();
      }

      utilImpl.writeToBA(bos, "\r\n");
      bos.close();

      ValuesEmulator.put(data, "protocol", "smtp");

      ValuesEmulator.put(data, "stream", new SequenceInputStream(new ByteArrayInputStream(bos.toByteArray()), is));
      return Values.use(data);
    }

    // Transport has neither HTTP nor email data: the pipeline stays empty.
    return Values.use(data);
  }

  public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException
  {
    ProtocolInfoIf pif = state.getProtocolInfoIf();

    IData transport = (IData)state.getProtocolInfoIf().getProtocolProperty("transport");

    // Reverse-invoke replies travel as protocol properties instead of HTTP response headers.
    boolean revInvoke = "REVINVOKE".equals(ValuesEmulator.getString(transport, "protocol"));

    IData data = out.getIData();
    Object value = ValuesEmulator.get(data, "headers");
    if ((value != null) && (value instanceof IData)) {
      IData headers = (IData)value;
      String[] keys = ValuesEmulator.getKeys(headers);
      if (revInvoke)
      {
        SystemLog2.log(8, EDIINTBundleUtil.format(res, "EDIINT.000004.000007"));
        for (int j = 0; j < keys.length; j++) {
          String s = ValuesEmulator.getString(headers, keys[j]);
          pif.setProtocolProperty(keys[j], s);
        }
      } else {
        // A "content-type" key first clears any Content-Type already on the response, so the reply
        // carries this value and not two.
        HttpHeader hdr = (HttpHeader)state.getProtocolInfoIf().getProtocolProperty("Res_Header");
        for (int j = 0; j < keys.length; j++) {
          String s = ValuesEmulator.getString(headers, keys[j]);
          if (keys[j].equalsIgnoreCase("content-type")) {
            hdr.clearField("Content-Type");
          }
          hdr.addField(keys[j], s);
        }
      }
    }

    // Only a byte[] under "byteOut" is written; any other value or none leaves the body empty.
    value = ValuesEmulator.get(data, "byteOut");
    if ((value != null) && (value instanceof byte[])) {
      byte[] content = (byte[])value;
      os.write(content);
      os.flush();
    }
  }

  public String getContentType()
  {
    return contenttype;
  }

  /**
   * Case-insensitive mapping to fixed key names: "as2-from" gives "AS2-From", "CONTENT-TYPE" gives
   * "contentType", "Content-Length" gives "contentLength". Unknown names come back unchanged.
   */
  private String addHeader(String hr) {
    if ("AS2-From".equalsIgnoreCase(hr))
      return "AS2-From";
    if ("AS2-To".equalsIgnoreCase(hr))
      return "AS2-To";
    if ("From".equalsIgnoreCase(hr))
      return "From";
    if ("To".equalsIgnoreCase(hr))
      return "To";
    if ("AS3-From".equalsIgnoreCase(hr))
      return "AS3-From";
    if ("AS3-To".equalsIgnoreCase(hr))
      return "AS3-To";
    if ("message-ID".equalsIgnoreCase(hr))
      return "message-ID";
    if ("Content-type".equalsIgnoreCase(hr))
      return "contentType";
    if ("Content-Length".equalsIgnoreCase(hr))
      return "contentLength";
    if ("Receipt-delivery-option".equalsIgnoreCase(hr))
      return "ReceiptDeliveryOption";
    if ("Disposition-notification-to".equalsIgnoreCase(hr))
      return "DispositionNotificationTo";
    if ("localPort".equalsIgnoreCase(hr))
      return "localPort";
    if ("remoteIp".equalsIgnoreCase(hr)) {
      return "remoteIp";
    }
    return hr;
  }
}

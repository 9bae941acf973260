// Stand-in for the document manager's MIME entity, on javax.mail: _thisPart is the entity.
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

public class MimeData
{
  public MimePart _thisPart;
  private boolean parsed;

  /** An empty entity; addBodyPart gives it its content. */
  public MimeData()
  {
    _thisPart = new MimeMessage_WM(session());
  }

  /** The entity read from a stream. */
  public MimeData(InputStream is) throws IOException
  {
    try {
      _thisPart = new MimeMessage_WM(session(), is);
      parsed = true;
    } catch (MessagingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public MimeData(MimePart part, boolean parsed)
  {
    _thisPart = part;
    this.parsed = parsed;
  }

  private static Session session()
  {
    return Session.getDefaultInstance(System.getProperties(), null);
  }

  public boolean isParsed()
  {
    return parsed;
  }

  /**
   * Makes the stream's bytes the entity's content, written by the DataContentHandler registered
   * for the content type, with the given headers and transfer encoding. The two flags are not
   * used by the stand-in.
   */
  public void addBodyPart(InputStream content, boolean flag1, boolean flag2, IData headers, String contentType, String encoding)
    throws IOException, ServiceException
  {
    try {
      _thisPart.setContent(content.readAllBytes(), contentType);
      _thisPart.setHeader("Content-Type", contentType);
      IDataCursor c = headers.getCursor();
      while (c.next()) {
        _thisPart.setHeader(c.getKey(), String.valueOf(c.getValue()));
      }
      c.destroy();
      _thisPart.setHeader("Content-Transfer-Encoding", encoding);
      parsed = true;
    } catch (MessagingException e) {
      throw new ServiceException(e);
    }
  }

  public void setHeader(String name, String value) throws ServiceException
  {
    try {
      _thisPart.setHeader(name, value);
    } catch (MessagingException e) {
      throw new ServiceException(e);
    }
  }

  public void removeHeader(String name) throws ServiceException
  {
    try {
      _thisPart.removeHeader(name);
    } catch (MessagingException e) {
      throw new ServiceException(e);
    }
  }

  /** The Content-Type header, or null when it cannot be read. */
  public String getContentType()
  {
    try {
      return _thisPart.getContentType();
    } catch (MessagingException e) {
      return null;
    }
  }

  private MimeMultipart multipart() throws ServiceException
  {
    try {
      Object content = _thisPart.getContent();
      return content instanceof MimeMultipart ? (MimeMultipart)content : null;
    } catch (MessagingException | IOException e) {
      throw new ServiceException(e);
    }
  }

  /** The number of body parts of a multipart entity; 0 for any other. */
  public int getPartCount() throws ServiceException
  {
    try {
      MimeMultipart mp = multipart();
      return mp == null ? 0 : mp.getCount();
    } catch (MessagingException e) {
      throw new ServiceException(e);
    }
  }

  public MimeData getBodyPart(int index) throws ServiceException
  {
    MimeMultipart mp = multipart();
    if (mp == null) {
      throw new ServiceException("The MIME entity is not multipart");
    }
    try {
      return new MimeData((MimePart)mp.getBodyPart(index), true);
    } catch (MessagingException e) {
      throw new ServiceException(e);
    }
  }
}

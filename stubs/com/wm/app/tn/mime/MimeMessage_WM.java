// Stand-in for the document manager's MIME message, on javax.mail.
package com.wm.app.tn.mime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MimeMessage_WM extends MimeMessage
{
  public MimeMessage_WM(Session session)
  {
    super(session);
  }

  public MimeMessage_WM(Session session, InputStream is) throws MessagingException
  {
    super(session, is);
  }
}

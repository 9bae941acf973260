// Stand-in for the document manager's MIME body part, on javax.mail.
package com.wm.app.tn.mime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class MimeBodyPart_WM extends MimeBodyPart
{
  public MimeBodyPart_WM(InputStream is) throws MessagingException
  {
    super(is);
  }
}

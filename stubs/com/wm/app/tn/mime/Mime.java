// Stand-in for the document manager's MIME services.
package com.wm.app.tn.mime;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

public class Mime
{
  /**
   * Writes mimeData to outputStream. With createDigest, also puts messageDigest: the base64
   * digest (digestAlgorithm, SHA-1 by default) of all that was written.
   */
  public static void writeToStream(IData pipeline) throws Exception
  {
    OutputStream os = (OutputStream)ValuesEmulator.get(pipeline, "outputStream");
    MimeData mimeData = (MimeData)ValuesEmulator.get(pipeline, "mimeData");
    MessageDigest digest = null;
    if (ValuesEmulator.get(pipeline, "createDigest") != null) {
      String algorithm = ValuesEmulator.getString(pipeline, "digestAlgorithm");
      digest = MessageDigest.getInstance(algorithm == null ? "SHA-1" : algorithm);
      os = new DigestOutputStream(os, digest);
    }
    mimeData._thisPart.writeTo(os);
    os.flush();
    if (digest != null) {
      ValuesEmulator.put(pipeline, "messageDigest", Base64.getEncoder().encodeToString(digest.digest()));
    }
  }

  /** Puts isSigned, isEncrypted and isCompressed ("true"/"false") for the entity's content type. */
  public static void checkSMime(MimeData mimeData, IData pipeline) throws MessagingException
  {
    ContentType ct = new ContentType(mimeData._thisPart.getContentType());
    String smimeType = String.valueOf(ct.getParameter("smime-type")).toLowerCase();
    boolean pkcs7 = ct.match("application/pkcs7-mime") || ct.match("application/x-pkcs7-mime");
    ValuesEmulator.put(pipeline, "isSigned", String.valueOf(ct.match("multipart/signed") || (pkcs7 && smimeType.equals("signed-data"))));
    ValuesEmulator.put(pipeline, "isEncrypted", String.valueOf(pkcs7 && smimeType.equals("enveloped-data")));
    ValuesEmulator.put(pipeline, "isCompressed", String.valueOf(pkcs7 && smimeType.equals("compressed-data")));
  }
}

// Stand-in for the document manager's stream of leading bytes followed by a shared MIME body.
package com.wm.app.tn.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.mail.internet.SharedInputStream;

public class SharedSequencedInputStream extends SequenceInputStream
{
  public SharedSequencedInputStream(byte[] head, SharedInputStream body)
  {
    super(new ByteArrayInputStream(head), (InputStream)body);
  }
}

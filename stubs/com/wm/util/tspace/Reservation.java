// Stand-in for the host integration server's large-document space: a reservation is a temp file.
package com.wm.util.tspace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Reservation
{
  private final File file;
  private long size;

  Reservation(File file, long size)
  {
    this.file = file;
    this.size = size;
  }

  void setSize(long size)
  {
    this.size = size;
  }

  public OutputStream getOutputStream() throws IOException
  {
    return new FileOutputStream(file);
  }

  /** Host: the file that holds the reserved bytes. */
  public File getFile()
  {
    return file;
  }

  public String toString()
  {
    return "Reservation[" + file.getName() + ", " + size + " bytes]";
  }
}

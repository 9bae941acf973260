// Stand-in for the document manager's stream over a large-document reservation (its temp file).
package com.wm.app.tn.mime;

import com.wm.util.tspace.Reservation;

import java.io.FileInputStream;
import java.io.IOException;

public class SharedTSpaceInputStream_WM extends FileInputStream
{
  public SharedTSpaceInputStream_WM(Reservation reservation) throws IOException
  {
    super(reservation.getFile());
  }
}

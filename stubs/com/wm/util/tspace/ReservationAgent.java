// Stand-in for the host integration server's large-document space agent: reservations are
// temp files under the JVM's temp directory.
package com.wm.util.tspace;

import java.io.File;
import java.io.IOException;

public class ReservationAgent
{
  private static final ReservationAgent current = new ReservationAgent();

  public static ReservationAgent current()
  {
    return current;
  }

  public Reservation createReservation(long size) throws IOException
  {
    File file = File.createTempFile("tspace", ".dat");
    file.deleteOnExit();
    return new Reservation(file, size);
  }

  public void resizeReservation(Reservation r, long size)
  {
    r.setSize(size);
  }
}

// Stand-in for the host integration server's start, the host's part only: loads the WmEDIINT
// package from the packages directory (its manifest.v3 and config/), runs its startup services,
// invokes the one service named on the command line with key=value string inputs, prints the
// output pipeline, and runs its shutdown services.
// The packages directory is the setting wm.server.packages (default target/packages); when the
// package is not there yet, the package's shipped files (packages/WmEDIINT of the checkout) are
// copied there first, so that a run changes none of them.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main
{
  static final String PACKAGE = "WmEDIINT";

  public static void main(String[] args) throws Exception
  {
    if (args.length == 0) {
      System.err.println("usage: Main folder:service [key=value ...]");
      System.exit(2);
    }
    startPackage();
    int status = 0;
    try {
      IData pipeline = IDataFactory.create();
      for (int i = 1; i < args.length; i++) {
        int eq = args[i].indexOf('=');
        ValuesEmulator.put(pipeline, eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
      }
      IDataCursor c = Service.doInvoke(NSName.create(args[0]), pipeline).getCursor();
      while (c.next()) {
        System.out.println(c.getKey() + "=" + c.getValue());
      }
    } catch (ServiceException e) {
      System.err.println(args[0] + ": " + e.getMessage());
      status = 1;
    } finally {
      stopPackage();
    }
    System.exit(status);
  }

  /** Loads the package (copying its shipped files when it is not there yet) and runs its startup services. */
  public static void startPackage() throws Exception
  {
    File pkg = new File(Server.getResources().getPackagesDir(), PACKAGE);
    if (!pkg.isDirectory()) {
      copy(new File("packages", PACKAGE).toPath(), pkg.toPath());
    }
    runServices("startup_services");
  }

  /** Runs the package's shutdown services. */
  public static void stopPackage() throws Exception
  {
    runServices("shutdown_services");
  }

  private static void runServices(String record) throws Exception
  {
    File manifest = new File(new File(Server.getResources().getPackagesDir(), PACKAGE), "manifest.v3");
    for (String svc : services(manifest, record)) {
      Service.doInvoke(NSName.create(svc), IDataFactory.create());
    }
  }

  /** The services named in the manifest's record of that name, in order. */
  private static List<String> services(File manifest, String record) throws Exception
  {
    List<String> names = new ArrayList<String>();
    NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("record");
    for (int i = 0; i < records.getLength(); i++) {
      Element r = (Element)records.item(i);
      if (r.getAttribute("name").equals(record)) {
        NodeList entries = r.getElementsByTagName("null");
        for (int j = 0; j < entries.getLength(); j++) {
          names.add(((Element)entries.item(j)).getAttribute("name"));
        }
      }
    }
    return names;
  }

  private static void copy(Path from, Path to) throws IOException
  {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>)paths::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}

// Stand-in for the host integration server's service invoker. A name "folder:service" is one of
// the host services below, or else the static method "service" of the class "folderImpl"
// (wm.EDIINT.util:toStream is wm.EDIINT.utilImpl.toStream), in its "void (IData)" or
// "Values (Values)" form. The service runs on the pipeline it is given, which is returned.
package com.wm.app.b2b.server;

import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.security.SecurityStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Service
{
  private interface HostService
  {
    void invoke(IData pipeline) throws Exception;
  }

  private static final Map<String, HostService> hostServices = new HashMap<String, HostService>();
  private static final Map<String, IData> solutions = new ConcurrentHashMap<String, IData>();

  static {
    hostServices.put("pub.date:getCurrentDateString", p -> ValuesEmulator.put(p, "value",
      new SimpleDateFormat(ValuesEmulator.getString(p, "pattern")).format(new Date())));
    hostServices.put("wm.server.ui:addSolution", p -> {
      String callback = ValuesEmulator.getString(p, "callback");
      solutions.put(callback, doInvoke(NSName.create(callback), IDataFactory.create()));
    });
    hostServices.put("wm.server.ui:removeSolution", p -> solutions.remove(ValuesEmulator.getString(p, "callback")));
    hostServices.put("wm.tn.doctype:add", p -> BizDocTypeStore.save((BizDocType)ValuesEmulator.get(p, "type")));
    hostServices.put("wm.tn.doctype:update", p -> BizDocTypeStore.save((BizDocType)ValuesEmulator.get(p, "type")));
    hostServices.put("wm.tn.docattr:add", p -> BizDocAttributeStore.save((BizDocAttribute)ValuesEmulator.get(p, "attribute")));
    for (String svc : new String[] { "getSigningKeyAndChain", "getDecryptionKeyAndCert", "getEncryptionChain", "getVerifyingChain" }) {
      hostServices.put("wm.tn.security:" + svc, p -> IDataUtil.merge(SecurityStore.get(svc,
        ValuesEmulator.getString(p, "senderID"), ValuesEmulator.getString(p, "receiverID")), p));
    }
  }

  /** Host: the output of the callback service of a solution added with wm.server.ui:addSolution. */
  public static IData getSolution(String callback)
  {
    return solutions.get(callback);
  }

  public static IData doInvoke(NSName name, IData pipeline) throws Exception
  {
    return doInvoke(name.getInterfaceName(), name.getNodeName(), pipeline);
  }

  public static IData doInvoke(String ifc, String svc, IData pipeline) throws Exception
  {
    if (pipeline == null) {
      pipeline = IDataFactory.create();
    }
    HostService host = hostServices.get(ifc + ":" + svc);
    if (host != null) {
      host.invoke(pipeline);
      return pipeline;
    }
    Method m = find(ifc, svc);
    try {
      if (m.getReturnType() == Values.class) {
        Values out = (Values)m.invoke(null, Values.use(pipeline));
        if (out != null && out.getIData() != pipeline) {
          IDataUtil.merge(out, pipeline);
        }
      } else {
        m.invoke(null, pipeline);
      }
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof ServiceException) {
        throw (ServiceException)e.getCause();
      }
      throw new ServiceException(e.getCause());
    }
    return pipeline;
  }

  public static void doThreadInvoke(String ifc, String svc, IData pipeline) throws ServiceException
  {
    if (!hostServices.containsKey(ifc + ":" + svc)) {
      find(ifc, svc);
    }
    new Thread(() -> {
      try {
        doInvoke(ifc, svc, pipeline);
      } catch (Exception e) {
        SystemLog2.log(2, ifc + ":" + svc + ": " + e.getMessage());
      }
    }, ifc + ":" + svc).start();
  }

  private static Method find(String ifc, String svc) throws ServiceException
  {
    try {
      for (Method m : Class.forName(ifc + "Impl").getMethods()) {
        Class<?>[] types = m.getParameterTypes();
        if (m.getName().equals(svc) && Modifier.isStatic(m.getModifiers()) && types.length == 1
          && (types[0] == IData.class || types[0] == Values.class)) {
          return m;
        }
      }
    } catch (ClassNotFoundException e) {
    }
    throw new ServiceException("Service " + ifc + ":" + svc + " not found");
  }
}

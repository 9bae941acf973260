// Stand-in for the document manager's document type: name, id, description and attributes, kept
// as an IData through getIData/setIData; the subclasses recognize and envelope documents.
package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class BizDocType implements IData
{
  private String name;
  private String id;
  private String description;
  private List<BizDocAttribute> attributes = new ArrayList<BizDocAttribute>();

  public abstract boolean recognize(IData in) throws BizDocTypeException;

  public abstract BizDocEnvelope createEnvelope(IData in) throws BizDocTypeException;

  public abstract IData createPipeline(BizDocEnvelope bizdoc) throws BizDocTypeException;

  public abstract String getContentType(BizDocEnvelope bizdoc);

  public abstract byte[] getContentBytes(BizDocEnvelope bizdoc);

  public abstract void setContentBytes(BizDocEnvelope env, byte[] data);

  public abstract BizDocType copy();

  public abstract void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs);

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setAttributeTransform(BizDocAttribute attribute, boolean required, int position, String transform)
  {
    attributes.add(attribute);
  }

  /** Host: the attributes the type extracts. */
  public BizDocAttribute[] getAttributes()
  {
    return attributes.toArray(new BizDocAttribute[attributes.size()]);
  }

  public BizDocEnvelope newEnvelope()
  {
    return new BizDocEnvelope(this);
  }

  public IData getIData()
  {
    return IDataFactory.create(new Object[][] { { "TypeName", name }, { "TypeID", id },
      { "TypeDescription", description }, { "Attributes", getAttributes() } });
  }

  public void setIData(IData data)
  {
    name = ValuesEmulator.getString(data, "TypeName");
    id = ValuesEmulator.getString(data, "TypeID");
    description = ValuesEmulator.getString(data, "TypeDescription");
    attributes = new ArrayList<BizDocAttribute>();
    BizDocAttribute[] bda = (BizDocAttribute[])ValuesEmulator.get(data, "Attributes");
    if (bda != null) {
      for (BizDocAttribute a : bda) {
        attributes.add(a);
      }
    }
  }

  public IDataCursor getCursor()
  {
    return getIData().getCursor();
  }
}

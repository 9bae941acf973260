// Stand-in for the document manager's profile field definition.
package com.wm.app.tn.profile;

public class ProfileFieldMetaData
{
  private boolean extended;
  private boolean registration;
  private boolean required;
  private boolean displayable;
  private short groupID;
  private String fieldName;
  private String datatype;
  private String defaultValue;
  private String validValues;

  public void setExtended(boolean extended)
  {
    this.extended = extended;
  }

  public void setRegistration(boolean registration)
  {
    this.registration = registration;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  public void setDisplayable(boolean displayable)
  {
    this.displayable = displayable;
  }

  public void setGroupID(short groupID)
  {
    this.groupID = groupID;
  }

  public void setFieldName(String fieldName)
  {
    this.fieldName = fieldName;
  }

  public void setDatatype(String datatype)
  {
    this.datatype = datatype;
  }

  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public void setValidValues(String validValues)
  {
    this.validValues = validValues;
  }

  /** Host: what the profile store and its readers use. */
  public short getGroupID()
  {
    return groupID;
  }

  public String getFieldName()
  {
    return fieldName;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public String getValidValues()
  {
    return validValues;
  }
}

// Stand-in for the document manager's lookups and partner profiles, in memory: external ID types,
// partners' external ids, profile field groups and fields, and delivery methods.
package com.wm.app.tn.profile;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LookupStore
{
  private static final Hashtable<String, Integer> idTypes = new Hashtable<String, Integer>();
  private static final Map<String, String> externalIds = new ConcurrentHashMap<String, String>();
  private static final Hashtable<String, Short> fieldGroups = new Hashtable<String, Short>();
  private static final Map<String, ProfileFieldMetaData> fields = new ConcurrentHashMap<String, ProfileFieldMetaData>();
  private static final Hashtable<String, String> deliveryMethods = new Hashtable<String, String>();

  /** The external ID types, name to type number. */
  public static Hashtable getExternalIDTypes()
  {
    return new Hashtable<String, Integer>(idTypes);
  }

  public static synchronized void addIDType(String name)
  {
    if (!idTypes.containsKey(name)) {
      idTypes.put(name, idTypes.size() + 1);
    }
  }

  /** Host: gives a partner (internal id) an external id of a registered ID type. */
  public static void addExternalID(String internalId, String idType, String externalId)
  {
    if (!idTypes.containsKey(idType)) {
      throw new IllegalArgumentException("Unknown ID type " + idType);
    }
    externalIds.put(idType + "\n" + externalId, internalId);
  }

  /** Host: the internal id of the partner with that external id, or null. */
  public static String getInternalID(String externalId, String idType)
  {
    return externalIds.get(idType + "\n" + externalId);
  }

  /** Host: the profile field groups, name to group id. */
  public static Hashtable getFieldGroups()
  {
    return new Hashtable<String, Short>(fieldGroups);
  }

  /** Host: adds a profile field group and returns its id (the existing id for a known name). */
  public static synchronized short addFieldGroup(String name)
  {
    if (!fieldGroups.containsKey(name)) {
      fieldGroups.put(name, (short)(fieldGroups.size() + 1));
    }
    return fieldGroups.get(name);
  }

  /** Host: adds a profile field, or replaces the field of the same group and name. */
  public static void saveField(ProfileFieldMetaData field)
  {
    fields.put(field.getGroupID() + "\n" + field.getFieldName(), field);
  }

  /** Host: the profile field of that group and name, or null. */
  public static ProfileFieldMetaData getField(short groupID, String fieldName)
  {
    return fields.get(groupID + "\n" + fieldName);
  }

  /** Host: registers a delivery method and the service that delivers with it. */
  public static void addDeliveryMethod(String name, String service)
  {
    deliveryMethods.put(name, service);
  }

  /** Host: the delivery methods, name to service. */
  public static Hashtable getDeliveryMethods()
  {
    return new Hashtable<String, String>(deliveryMethods);
  }
}

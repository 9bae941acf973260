// Stand-in for the host integration server's IDataFactory: creates ordered key/value documents.
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IDataFactory
{
  public static IData create()
  {
    return new Document();
  }

  public static IData create(Object[][] pairs)
  {
    IData data = create();
    IDataCursor c = data.getCursor();
    for (Object[] pair : pairs) {
      c.insertAfter((String)pair[0], pair[1]);
    }
    c.destroy();
    return data;
  }

  private static class Document implements IData
  {
    private final List<Object[]> entries = new ArrayList<Object[]>();

    public IDataCursor getCursor()
    {
      return new Cursor();
    }

    public String toString()
    {
      StringBuilder sb = new StringBuilder("{");
      for (Object[] e : entries) {
        Object v = e[1];
        sb.append(sb.length() > 1 ? ", " : "").append(e[0]).append('=')
          .append(v instanceof Object[] ? Arrays.deepToString((Object[])v) : v);
      }
      return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor
    {
      private int pos = -1;

      public boolean first()
      {
        pos = entries.isEmpty() ? -1 : 0;
        return pos == 0;
      }

      public boolean first(String key)
      {
        for (int i = 0; i < entries.size(); i++) {
          if (entries.get(i)[0].equals(key)) {
            pos = i;
            return true;
          }
        }
        return false;
      }

      public boolean next()
      {
        if (pos < entries.size()) {
          pos++;
        }
        return pos < entries.size();
      }

      public boolean last()
      {
        pos = entries.size() - 1;
        return pos >= 0;
      }

      private boolean onElement()
      {
        return pos >= 0 && pos < entries.size();
      }

      public String getKey()
      {
        return onElement() ? (String)entries.get(pos)[0] : null;
      }

      public Object getValue()
      {
        return onElement() ? entries.get(pos)[1] : null;
      }

      public void setValue(Object value)
      {
        if (onElement()) {
          entries.get(pos)[1] = value;
        }
      }

      public void insertAfter(String key, Object value)
      {
        pos = Math.min(pos + 1, entries.size());
        entries.add(pos, new Object[] { key, value });
      }

      public boolean delete()
      {
        if (!onElement()) {
          return false;
        }
        entries.remove(pos--);
        return true;
      }

      /**
       * An empty body in this stub, so a cursor still works after destroy(); the host's cursor
       * frees its resources on destroy and is not meant to be used afterwards.
       */
      public void destroy()
      {
      }
    }
  }
}

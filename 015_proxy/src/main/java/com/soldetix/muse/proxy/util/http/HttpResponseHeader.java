package com.soldetix.muse.proxy.util.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header pairs plus the status code and message. Keys match case-insensitively,
 * and repeated keys are allowed.
 */
public class HttpResponseHeader implements Serializable
{
   /**
    * Stores the key-value pairs, in the order they were added.
    */
   public ArrayList<String[]> pairs = null;

   /**
    * The Message from response code.
    */
   private String responseMessage = null;

   /**
    * HTTP Response Code.
    */
   private int responseCode = -1;

   private static final long serialVersionUID = 1L;

   public HttpResponseHeader()
   {
      pairs = new ArrayList<String[]>(8);
   }

   /**
    * Adds the name-value pair at the end of the list.
    * Pairs having a <code>null</code> key or value are ignored.
    *
    * @param key   String, name of the parameter
    * @param value String, value of the parameter
    */
   public void add(String key, String value)
   {
      // Skipping nulls keeps both elements of every stored pair non-null, which the lookups below
      // rely on when they call equalsIgnoreCase and equals.
      if (key == null || value == null)
      {
         return;
      }
      String[] tmp = new String[2];
      tmp[0] = key;
      tmp[1] = value;
      pairs.add(tmp);
   }

   /**
    * Removes the first duple having the key equals to <i>key</i> and the value equals to <i>value</i>.
    *
    * @param key   String, the name of the key
    * @param value String, the name of the value
    */
   public void remove(String key, String value)
   {
      boolean found = false;
      String[] tmp;
      // Only the first pair matching both key (case-insensitive) and value (exact) is removed. The
      // loop stops right after the removal, so the index shift does not matter.
      for (int i = 0; i < pairs.size() && !found; i++)
      {
         tmp = (String[]) pairs.get(i);
         if (tmp[0].equalsIgnoreCase(key) && tmp[1].equals(value))
         {
            found = true;
            pairs.remove(i);
         }
      }
   }


   /**
    * Removes the duple having the key equals to <i>key</i> return the remove value
    *
    * @param key   String, the name of the key
    * @return String the value of the key wich is beeing removed.
    */
   public String remove(String key)
   {
      boolean found = false;
      String[] tmp;
      String value = null;
      // Only the first pair with this key is removed; later duplicates remain.
      for (int i = 0; i < pairs.size() && !found; i++)
      {
         tmp = (String[]) pairs.get(i);
         if (tmp[0].equalsIgnoreCase(key))
         {
            found = true;
            value = tmp[1];
            pairs.remove(i);
         }
      }
      return value;
   }


   /**
    * Returns the first tuple value  having the name <i> key </i>.
    *
    * @param key String, the name of the key
    *
    * @return String, the value belonging to the given <i> key </i>
    */
   public String get(String key)
   {
      boolean found = false;
      String[] tmp;
      String value = null;
      // Returns the first match. Since stored values are never null, null means the key is absent.
      for (int i = 0; i < pairs.size() && !found; i++)
      {
         tmp = (String[]) pairs.get(i);
         if (tmp[0].equalsIgnoreCase(key))
         {
            found = true;
            value = tmp[1];
         }
      }
      return value;
   }

   /**
    * Returns all values having the given name.
    *
    * @param key String, name of the parameter
    *
    * @return List
    */
   public List<String> getAll(String key)
   {
      // Returns an empty list, never null, when nothing matches; values keep insertion order.
      ArrayList<String> values = new ArrayList<String>(4); // initial capacity 4

      String[] tmp;
      for (int i = 0; i < pairs.size(); i++)
      {
         tmp = (String[]) pairs.get(i);
         if (tmp[0].equalsIgnoreCase(key))
         {
            values.add(tmp[1]);
         }
      }

      return values;
   }


   public void clear()
   {
      pairs.clear();
   }

   /**
    * This method is going to set the response code
    *
    * @param responseCode the responseCode to set
    */
   public void setResponseCode(int responseCode)
   {
      this.responseCode = responseCode;
   }

   /**
    * This method is going to get the response code
    *
    * @return the responseCode
    */
   public int getResponseCode()
   {
      return responseCode;
   }

   /**
    * Return an String based representation of the internal structure.
    */
   public String toString()
   {
      // Example output: "Response Code:=200\nContent-Type=text/html\n"; the code is -1 if it was
      // never set.
      StringBuilder rez = new StringBuilder();
      rez.append("Response Code:");
      rez.append("=");
      rez.append(getResponseCode());
      rez.append("\n");

      String[] tmp;
      for (int i = 0; i < pairs.size(); i++)
      {
         tmp = (String[]) pairs.get(i);
         rez.append(tmp[0]);
         rez.append("=");
         rez.append(tmp[1]);
         rez.append("\n");
      }
      return rez.toString();
   }


   /**
    * This method will return the response message.
    * @return the responseMessage
    */
   public String getResponseMessage()
   {
      return responseMessage;
   }

   /**
    *  This method will set the response message.
    * @param responseMessage the responseMessage to set
    */
   public void setResponseMessage(String responseMessage)
   {
      this.responseMessage = responseMessage;
   }
}

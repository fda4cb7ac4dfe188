/*
 * Static helpers for building and reading DOM nodes, applying XSL stylesheets to an XML file or
 * string, and removing characters not allowed in XML 1.0. The stylesheet helpers log failures and
 * return null instead of throwing. There are two sanitizers: a char-by-char one that drops every
 * surrogate half, and a code-point one that keeps supplementary characters and falls back to the
 * char-based one on any exception.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ProxyUtil
{
  private static final String CLASS_NAME = "[com.soldetix.muse.proxy.core.ProxyUtil]";
  
  public static String writeXMLDocument(Document doc)
  {
    return ICEXmlUtil.documentToString(doc);
  }

  /**
   *  creates a DOM node (an element) with the value defined as argument
   *  @param doc document
   *  @param tagName tag name for the node
   *  @param tagValue tag value for the node
   *  @return the created element
   */
  public static Node createXmlNode(Document doc,String tagName,String tagValue)
  {
    Node node = doc.createElement(tagName);

    if (tagValue != null)
    {
      Node text = doc.createTextNode(tagValue);
      node.appendChild(text);
    }

    return node;
  }

  /**
   * retrieves the value corresponding to the node
   * @param node the node; if null, null is returned
   * @param defaultValue returned when the node has no child
   */
  public static String getNodeTextValue(Node node, String defaultValue)
  {
    // A null node yields null, not defaultValue. Only the first child's node value is returned,
    // which is null by DOM rules when that child is an element.
    if(node == null)
    {
      return null;
    }
    Node textNode = node.getFirstChild();
    if(textNode == null)
    {
      return defaultValue;
    }
    return textNode.getNodeValue();
  }

  /**
   * Returns null when the file is missing or a SAX or IO error occurs; otherwise returns the
   * rendered writer's text.
   */
  public static String applyXSL(String xmlFileName, String xslFileName, Hashtable hashParam) {

    String result = null;
    File xmlFile = new File(xmlFileName);
    try {
      InputStream xmlInputStream = new FileInputStream(xmlFile);
      Writer writer = ICEXslUtil.renderXmlDocument(xmlInputStream, xslFileName, hashParam);


      result = writer.toString();

      xmlInputStream.close();
    }
    catch (FileNotFoundException e)
    {
      log(1, e.getMessage());

    }
    catch (SAXException e)
    {
      log(1, "SAXException :" + e.getMessage());
    }
    catch (IOException e)
    {
      log(1, MuseProxyServerUtils.getStackTrace(e));
    }
    return result;
  }

  public static String applyXSLtoString(String xmlString, String xslFileName, Hashtable hashParam) {
    log(8, "Apply stylesheets " + xslFileName + " to a String");
    String rez = null;

    // A null input is logged at level 1 and gives null before any rendering.
    if (xmlString == null) {
      log(1, "Cannot apply stylesheets to a null String");
      return null;
    }

    try {
      Reader xmlReadStream = new StringReader(xmlString);
      Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName, hashParam);
      rez = writer.toString();
      xmlReadStream.close();
    }
    catch (FileNotFoundException e)
    {
      log(1, e.getMessage());
    } catch (IOException e) {
      log(1, "Apply IOException:" + e.getMessage());

    } catch (SAXException e) {
      log(1, "SAXException:"+e.getMessage());
    }
    return rez;
  }


    /**
   * Writes out a log message.<p>
   *
   * @param level Message level
   * @param message Text to log
   */
  static private void log(int level,String message)
  {
    MuseProxy.log(level,CLASS_NAME,message);
  }

  /**
   * The message must be non-null. Working per UTF-16 unit, this drops both halves of every
   * surrogate pair, 0xFFFE, 0xFFFF, and controls below 0x20 other than tab, LF and CR.
   */
  public static String removeInvalidXMLCharacters(String message)
  {
    StringBuilder newMessage = new StringBuilder();

    for(int i = 0; i < message.length(); i++)
    {
      char c = message.charAt(i);

      if(isValidXMLCharacter(c))
        newMessage.append(c);
    }

    return newMessage.toString();
  }

  private static boolean isValidXMLCharacter(char c)
  {
    if(c == 0x9 || c == 0xA || c == 0xD)
      return true;

    if(c >= 0x20 && c <= 0xD7FF)
      return true;

    if(c >= 0xE000 && c <= 0xFFFD)
      return true;

    return false;
  }

  /**
   * Same XML 1.0 ranges as isValidXMLCharacter, plus the supplementary range 0x10000 to 0x10FFFF.
   */
  private static boolean isValidXMLCP(int c) {
    return    (c == 0x9 || c == 0xA || c == 0xD)
            || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0x10FFFF);
  }

  /*
  Keeps only the characters allowed in XML 1.0 documents, walking the string by code point.
  */
  public static String sanitizeXmlCharsCP(String s) {
    // Null and empty strings are returned unchanged.
    if(s == null || s.isEmpty())
      return  s;
    try {
      StringBuilder newMessage = new StringBuilder();
      int length = s.length();

      // The offset advances by charCount, so U+1F600 consumes two chars and is kept whole. An
      // unpaired surrogate comes back from codePointAt as its own value in 0xD800 to 0xDFFF and is
      // dropped.
      for(int offset = 0; offset < length;) {
        int codepoint = s.codePointAt(offset);
        if (isValidXMLCP(codepoint))
          newMessage.appendCodePoint(codepoint);
        offset += Character.charCount(codepoint);
      }
      return newMessage.toString();
    } catch (Exception ex) {
      return removeInvalidXMLCharacters(s);
    }
  }

  /**
   * Returns -1 when oc does not occur in src.
   */
  public static int lastIndexOf(String src, String oc)
  {
    return src.lastIndexOf(oc);
  }

  public static void main(String[] args)
  {

  }
}

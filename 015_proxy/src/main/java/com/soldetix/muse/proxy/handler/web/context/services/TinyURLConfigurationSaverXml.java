/*
 * Turns a TinyURLConfiguration into an ICE-CONFIG DOM element holding the directory, timeout and
 * state-linger values as three text children. The caller must set a Document before calling save,
 * then read the result with getSavedElement. The element is only created by that Document and is
 * never attached to it, so placing it in a tree is left to the caller, and reset drops the
 * reference to the last result.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class to save the TinyURLConfiguration in XML format.
 *
 */
public class TinyURLConfigurationSaverXml implements Cloneable
{
  /**
   * Source of the three values written by save; set once by the constructor.
   */
  private TinyURLConfiguration tinyURLConfiguration = null;
  /** The xml document used for creating elements */
  private Document document = null;
  /** The saved Element */
  private Element savedElement = null;


  /**
   * Default constructor
   *
   * @param tinyURLConfiguration the TinyURLConfiguration that needs to be saved
   */
  public TinyURLConfigurationSaverXml(TinyURLConfiguration tinyURLConfiguration)
  {
    this.tinyURLConfiguration = tinyURLConfiguration;
  }


  /**
   * Sets the document
   *
   * @param document the Document to use for creating elements
   */
  public void setDocument(Document document)
  {
    this.document = document;
  }


  /**
   * Gets the saved Element
   *
   * @return the saved Element
   */
  public Element getSavedElement()
  {
    return savedElement;
  }


  /**
   * Saves the TinyURLConfiguration object as an xml element
   *
   * @throws Exception If any error
   */
  public void save() throws Exception
  {
    Element tinyURLsDirectoryElement = null;
    Element tinyURLsTimeoutElement = null;
    Element rwpStateLingerElement = null;

    // Each call builds a fresh root, so a second save replaces the previously saved element rather
    // than adding to it.
    savedElement = document.createElement("ICE-CONFIG");

    tinyURLsDirectoryElement = document.createElement("TINY_URLS_DIRECTORY");
    savedElement.appendChild(tinyURLsDirectoryElement);
    tinyURLsDirectoryElement.appendChild(document.createTextNode(tinyURLConfiguration.getTinyURLsDirectory()));

    tinyURLsTimeoutElement = document.createElement("TINY_URLS_TIMEOUT");
    savedElement.appendChild(tinyURLsTimeoutElement);
    // Concatenating with an empty string turns the value into its text form, so a timeout of 30
    // becomes the text 30; the linger value below is converted the same way.
    tinyURLsTimeoutElement.appendChild(document.createTextNode("" + tinyURLConfiguration.getTinyURLsTimeout()));

    rwpStateLingerElement = document.createElement("RWP_STATE_LINGER");
    savedElement.appendChild(rwpStateLingerElement);
    rwpStateLingerElement.appendChild(document.createTextNode("" + tinyURLConfiguration.getRwpStateLinger()));
  }


  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // The copy shares the configuration reference but starts with no document and no saved
    // element, so setDocument must be called on it before save.
    TinyURLConfigurationSaverXml clone = new TinyURLConfigurationSaverXml(tinyURLConfiguration);
    return clone;
  }


  /**
   * Clears the reference to the saved Element
   */
  public void reset()
  {
    savedElement = null;
  }
}

/*
 * Collects the fields of a multipart/form-data body into a map that keeps their arrival order.
 * Call readMultipartPOSTData once before getReadParameters; until then the map is empty. The body
 * comes from the request's temporary file when there is one, and from its string data otherwise.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.request;

import com.soldetix.muse.proxy.core.Request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import org.eclipse.jetty.http.MultiPartFormInputStream;

/**
 * Reads the parts of a multipart/form-data request body (RFC 7578) with Jetty's parser; the parts
 * stay in memory.
 */
public class MultipartRequest
{
  private Request request = null;

  private Map<String, MultipartRequestParameter> readParameters = new LinkedHashMap<String, MultipartRequestParameter>();

  public MultipartRequest(Request request)
  {
    this.request = request;
  }

  /**
   * Parses the body into parameters, keyed by their form field name; a repeated name keeps the first part.
   */
  public void readMultipartPOSTData() throws IOException
  {
    String contentType = request.getHeaderField("Content-Type");
    // The boundary is needed to split the body, so a missing header and a header without a
    // boundary both fail before any body is opened.
    if (contentType == null || !contentType.contains("boundary="))
    {
      throw new IOException("The multipart request has no boundary.");
    }
    InputStream body;
    if (request.getTemporaryFilePostData() != null)
    {
      body = Files.newInputStream(request.getTemporaryFilePostData().toPath());
    } else if (request.getData() != null)
    {
      // ISO-8859-1 turns each char from 0 to 255 into one byte, so a body held as such a string
      // gives back its original bytes.
      body = new ByteArrayInputStream(request.getData().getBytes(StandardCharsets.ISO_8859_1));
    } else
    {
      throw new IOException("The multipart request has no body.");
    }
    File temporaryDirectory = new File(System.getProperty("java.io.tmpdir"));
    try (InputStream in = body)
    {
      MultiPartFormInputStream parser = new MultiPartFormInputStream(in, contentType, new MultipartConfigElement(temporaryDirectory.getPath()), temporaryDirectory);
      for (Part part : parser.getParts())
      {
        // Each part is read fully here, while the stream is still open; putIfAbsent drops any
        // later part whose name was already seen.
        readParameters.putIfAbsent(part.getName(), new MultipartRequestParameter(part));
      }
    }
  }

  public Map<String, MultipartRequestParameter> getReadParameters()
  {
    return readParameters;
  }

  /**
   * One part of a multipart request: its content and its headers.
   */
  public static class MultipartRequestParameter
  {
    private final Part part;

    private final byte[] value;

    private MultipartRequestParameter(Part part) throws IOException
    {
      this.part = part;
      try (InputStream in = part.getInputStream())
      {
        // The whole part is held in one array, so a large upload costs its full size in heap.
        this.value = in.readAllBytes();
      }
    }

    /**
     * @return the content as UTF-8 text
     */
    public String getValue()
    {
      return new String(value, StandardCharsets.UTF_8);
    }

    public byte[] getValueBytes()
    {
      return value;
    }

    /**
     * @return the file name of an uploaded file for "filename", else the named header of the part
     */
    public String getProperty(String name)
    {
      // The name is matched without case, so "FileName" also returns the submitted file name.
      return "filename".equalsIgnoreCase(name) ? part.getSubmittedFileName() : part.getHeader(name);
    }
  }
}

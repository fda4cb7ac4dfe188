package com.soldetix.muse.proxy.handler.web.context.administrator.request;

import com.soldetix.muse.proxy.core.Request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the parts of a multipart/form-data request body (RFC 7578).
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
    String boundary = contentType == null ? null : headerParameter(contentType, "boundary");
    if (boundary == null || boundary.isEmpty())
    {
      throw new IOException("The multipart request has no boundary.");
    }
    byte[] body;
    if (request.getTemporaryFilePostData() != null)
    {
      body = Files.readAllBytes(request.getTemporaryFilePostData().toPath());
    } else if (request.getData() != null)
    {
      body = request.getData().getBytes(StandardCharsets.ISO_8859_1);
    } else
    {
      throw new IOException("The multipart request has no body.");
    }
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int position = indexOf(body, delimiter, 0);
    while (position >= 0)
    {
      int partStart = position + delimiter.length;
      // "--" after the delimiter closes the body
      if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-')
      {
        break;
      }
      partStart = skipLineEnd(body, partStart);
      int next = indexOf(body, delimiter, partStart);
      if (next < 0)
      {
        throw new IOException("The multipart request is not terminated.");
      }
      // the CRLF before the next delimiter belongs to it
      int partEnd = next;
      if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n')
      {
        partEnd -= 2;
      }
      readPart(body, partStart, partEnd);
      position = next;
    }
  }

  private void readPart(byte[] body, int start, int end)
  {
    byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int separator = indexOf(body, headerEnd, start);
    if (separator < 0 || separator > end)
    {
      return;
    }
    MultipartRequestParameter parameter = new MultipartRequestParameter();
    String headers = new String(body, start, separator - start, StandardCharsets.UTF_8);
    for (String header : headers.split("\r\n"))
    {
      int colon = header.indexOf(':');
      if (colon <= 0)
      {
        continue;
      }
      String name = header.substring(0, colon).trim();
      String value = header.substring(colon + 1).trim();
      parameter.properties.put(name.toLowerCase(Locale.ROOT), value);
      if ("content-disposition".equalsIgnoreCase(name))
      {
        for (String field : new String[] {"name", "filename"})
        {
          String fieldValue = headerParameter(value, field);
          if (fieldValue != null)
          {
            parameter.properties.put(field, fieldValue);
          }
        }
      }
    }
    parameter.value = Arrays.copyOfRange(body, separator + headerEnd.length, end);
    String name = parameter.getProperty("name");
    if (name != null && !readParameters.containsKey(name))
    {
      readParameters.put(name, parameter);
    }
  }

  public Map<String, MultipartRequestParameter> getReadParameters()
  {
    return readParameters;
  }

  /**
   * The value of a parameter such as boundary="x" or name=x in a header value; null when absent.
   */
  private static String headerParameter(String headerValue, String name)
  {
    for (String field : headerValue.split(";"))
    {
      field = field.trim();
      int equals = field.indexOf('=');
      if (equals > 0 && field.substring(0, equals).trim().equalsIgnoreCase(name))
      {
        String value = field.substring(equals + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  private static int skipLineEnd(byte[] data, int position)
  {
    if (position < data.length && data[position] == '\r')
    {
      position++;
    }
    if (position < data.length && data[position] == '\n')
    {
      position++;
    }
    return position;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
      {
        if (data[i + j] != pattern[j])
        {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * One part of a multipart request: its content and the fields of its headers (name, filename,
   * content-type, ...).
   */
  public static class MultipartRequestParameter
  {
    private Map<String, String> properties = new HashMap<String, String>();

    private byte[] value = new byte[0];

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

    public String getProperty(String name)
    {
      return properties.get(name.toLowerCase(Locale.ROOT));
    }
  }
}

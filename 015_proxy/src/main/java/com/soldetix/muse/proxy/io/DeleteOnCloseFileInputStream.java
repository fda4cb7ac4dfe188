/*
 * A file input stream that removes its file on close.
 */
package com.soldetix.muse.proxy.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it once the stream is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream
{
  private File file = null;

  public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException
  {
    super(file);
    this.file = file;
  }

  /**
   * The delete runs in finally, so it happens even when closing fails. Clearing the field makes a
   * second close skip the delete.
   */
  public void close() throws IOException
  {
    try
    {
      super.close();
    } finally
    {
      if (file != null)
      {
        // The boolean result is ignored, so a failed delete goes unnoticed.
        file.delete();
        file = null;
      }
    }
  }
}

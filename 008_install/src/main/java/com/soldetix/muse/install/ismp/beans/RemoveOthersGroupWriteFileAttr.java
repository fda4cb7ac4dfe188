/*
 * Clears attribute flags 16 and 128 on each configured file or directory and, for directories, on
 * everything beneath them, using the installer's file service through Util. execute resolves each
 * path string, skips paths that do not exist and hands the rest to the recursive removeWPerm.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;

/**
 * Description: This is a custom wizard bean for removing others and group write permission for files or directories.
 */
public class RemoveOthersGroupWriteFileAttr extends WizardBean
{

  private String[] fileToDirPaths = null;
  
  /**
   * Depth cap: the configured path is level 0, and entries at level 128 still get their flags
   * changed, but nothing below them is visited.
   */
  private final int MAX_LEVEL = 128;

  /**
   * Registers the BeanInfo class with the builder. A failure is printed, reported as a warning and
   * logged as an error, and the build continues.
   */
  public void build(WizardBuilderSupport builder)
  {
    super.build(builder);

    try
    {
      builder.putClass(RemoveOthersGroupWriteFileAttrBeanInfo.class.getName());
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
      Util.processException( getServices(), this, exception, "wrn" );
      builder.logEvent(this, "err", exception );
    }
  }

  //called when wizard moves forward
  public void execute(WizardBeanEvent event)
  {
      String fileToDirPath = "";
      
      // One try covers the whole loop, so an exception on one path stops the remaining paths and
      // is only logged. An unset fileToDirPaths ends up here the same way.
      try
      {
          for( int i=0; i < fileToDirPaths.length; i++)
          {
                // Expands installer variables in the configured path before it is used as a file
                // name.
                fileToDirPath = resolveString( fileToDirPaths[i]);      
                File theFile = new File( fileToDirPath);
                
                if (theFile.exists()) {
                    removeWPerm(theFile, 0);
                }
          }
      }      
      catch (Exception e)
      {
          Util.logWizardEvent(this,"Can't execute write permission changes: " + e.toString());
      }
  }

  /**
   * The flags are changed before the directory check, so plain files and directories are both
   * updated before any recursion.
   */
  private void removeWPerm(File dir, int level)
    throws IOException
  {
        FileAttributes fa = Util.getFileAttributes(getServices(), this, dir);
        // clear the write attribute flags
        fa.setAttributeState(16, false);
        fa.setAttributeState(128, false);
        Util.setFileAttributes(getServices(), this, dir, fa);
        if(!dir.isDirectory() || level >= MAX_LEVEL)
        { return; }
        String[] files = dir.list();
        for(String temp : files)
        {            
            File nextFile = new File(dir, temp);
            removeWPerm(nextFile, level + 1);                        
        }

  }  

  
  public void setFileToDirPaths( String[] fileToDirPaths )
  {
          this.fileToDirPaths = fileToDirPaths;
  }
  
  public String[] getFileToDirPaths()
  {
          return fileToDirPaths;
  }  
}

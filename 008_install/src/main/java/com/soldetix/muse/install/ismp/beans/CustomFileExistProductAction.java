/*
 * Does its work only while the installer is built, since install and uninstall do nothing. build
 * resolves fileName and checks whether that file exists on the build machine. If it exists, the
 * product action that follows this one in the tree is pointed at that file when it is a Files
 * action. If not, that following action is removed and a DoNothingProductAction is added under
 * this bean's parent.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.actions.Files;
import com.installshield.wizard.service.WizardServices;

import java.io.File;

public class CustomFileExistProductAction extends ProductAction
{
  /**
   * May hold installer variables; build overwrites it with the resolved path.
   */
  private String fileName = "";
  public CustomFileExistProductAction()
  {
  }
  
  public void install(ProductActionSupport support)
  {
  }
  
  public void replace(ProductAction oldAction, ProductActionSupport support)
  {
    install(support);
  }
  
  public void uninstall(ProductActionSupport support)
  {
  }
  
  public void build(ProductBuilderSupport support)
  {
    super.build(support);
    
    WizardServices wizardServices =getServices();
    try {
      fileName = wizardServices.resolveString(fileName);
      
      File file = new File(fileName);
      if( !file.exists())
      {
        // The sibling is removed without a type check, so whatever action follows this one is
        // dropped.
        getProductTree().remove(getProductTree().getNextSibling(this));
        
        DoNothingProductAction doNothingProductAction = new DoNothingProductAction();
        // The new bean id is derived from this bean's, so abc becomes abc_DoNothingProductAction.
        doNothingProductAction.setBeanId(getBeanId() + "_DoNothingProductAction");
        
        getProductTree().add( getParentComponent(), doNothingProductAction);
      }
      else // Point the following Files action at the existing file
      {
        ProductBean logonFiles = getProductTree().getNextSibling(this);
        // Only the first file entry of the Files action is redirected; a Files action with no
        // entries throws, and the exception is reported below.
        if( logonFiles instanceof Files)
        {
          ( (Files) logonFiles).getFiles()[0].setFileName( fileName);
        }
      }
      
    } catch (Exception e) {
      Util.processException( wizardServices, this, e, "err");
    }
  }
  
  public String getFileName()
  {
    return this.fileName;
  }
  
  public void setFileName(String newFileName)
  {
    this.fileName = newFileName;
  }

}

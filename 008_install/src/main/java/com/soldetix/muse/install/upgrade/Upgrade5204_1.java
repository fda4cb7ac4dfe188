/*
 * Removes obsolete files and folders from a MUSE installation during an upgrade. It targets
 * script, modal and library files in the adminRWP web context and a fixed set of jQuery UI theme
 * images in the MuseProxyFoundation skin. Each path is built from the shared muse_home and passed
 * to one recursive helper, which silently skips anything already absent. Running the step twice is
 * therefore harmless. Any exception is written to the upgrades.log opened by execute and then
 * rethrown, so the caller still sees the failure.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.IOException;

public class Upgrade5204_1 extends UpgradeBase{

    /**
     * The order of deletions does not matter, because every target is independent and a missing
     * one is simply ignored.
     */
    @Override
    public void upgradeStep() throws Exception {      
        try{
            // if there are files and directories from web context adminRWP that needs to be deleted
            // they are here

            // delete file checkSystemRequirements.js
            String  unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/js/controllers/checkSystemRequirements.js";
            File fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file musemobile.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/js/musemobile.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file checkSystemRequirements.html
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/modals/checkSystemRequirements.html";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete directory 1.5.7
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/angular/1.5.7";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            // This target is a whole directory. The helper empties it recursively before removing
            // it.
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file angular-animate.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/angular/angular-animate.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file angular-ui.filter.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/angular/angular-ui.filter.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file ng-pinch-zoom.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/angular/ng-pinch-zoom.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file ng-pinch-zoom.min.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/angular/ng-pinch-zoom.min.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);
            
            // delete file ui-bootstrap-tpls-0.12.0.min.js
            unnecessaryFiltersPathContextAdmin = muse_home + "/proxy/webcontexts/adminRWP/resources/lib/bootstrap/ui-bootstrap-tpls-0.12.0.min.js";
            fDels =new File(unnecessaryFiltersPathContextAdmin);
            deleteUnnecessaryFileOrDirectory(fDels);

            // delete images from jquery theme
            String base = muse_home + "/proxy/webcontexts/Applications/MuseProxyFoundation/www/static/skins/default/images/";
            // Only these exact names are removed from the images folder. Any other image there is
            // left untouched.
            String[] img ={"ui-bg_flat_0_aaaaaa_40x100.png",
                           "ui-bg_flat_55_fbf9ee_40x100.png",
                           "ui-bg_flat_65_2a6ebb_40x100.png",
                           "ui-bg_flat_75_2a6ebb_40x100.png",
                           "ui-bg_flat_75_e0e0e0_40x100.png",
                           "ui-bg_flat_75_f0f0f0_40x100.png",
                           "ui-bg_flat_75_ffffff_40x100.png",
                           "ui-bg_glass_55_fbf9ee_1x400.png",
                           "ui-bg_glass_65_ffffff_1x400.png",
                           "ui-bg_glass_75_dadada_1x400.png",
                           "ui-bg_glass_75_e6e6e6_1x400.png",
                           "ui-bg_glass_95_fef1ec_1x400.png",
                           "ui-bg_highlight-soft_75_cccccc_1x100.png",
                           "ui-icons_222222_256x240.png",
                           "ui-icons_2a6ebb_256x240.png",
                           "ui-icons_2ABB2F_256x240.png",
                           "ui-icons_2e83ff_256x240.png",
                           "ui-icons_454545_256x240.png",
                           "ui-icons_888888_256x240.png",
                           "ui-icons_cd0a0a_256x240.png"                                                      
                          };
            // Each name is appended directly to base, which already ends with a slash, giving a
            // path such as ".../images/ui-icons_222222_256x240.png".
            for (int i=0;i<img.length;i++){
                File unnecesaryFile = new File(base+img[i]);
                deleteUnnecessaryFileOrDirectory(unnecesaryFile);
            }            
            
        }catch(Exception e){
            // The exception is logged with its full stack trace before being rethrown. log writes
            // to the static upgradeFile, so this relies on execute having opened it.
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
 
    }

    /**
     * Runs the step standalone, taking MUSE_HOME from the JVM system properties through execute.
     */
    public static void main(String[] args) throws Exception {

        try{
            UpgradeBase up=new Upgrade5204_1();
            up.execute();
        } catch(Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * Deletes a file, or a directory together with its contents, depth first. Results of
     * File.delete are not checked, so a failure to delete is silent. A directory is removed only
     * once it is empty. If a child could not be deleted, the directory stays in place and no error
     * is raised. For example, for 1.5.7 containing a.js and sub/b.js, the helper deletes a.js,
     * then b.js, then sub, and finally 1.5.7.
     */
    private void deleteUnnecessaryFileOrDirectory(File directory) throws IOException {
        //do nothing if the directory/file does not exist
        if (directory != null && directory.exists()){
        
            // The directory is listed again after the children are processed, so that it is only
            // deleted when every child was actually removed.
            if (directory.isDirectory()){
                //list all the directory contents
                //if directory is empty, delete it
                if(directory.list().length == 0)
                    directory.delete();
                else {
                    //list all the directory contents
                    String files[] = directory.list();
                    //delete all its children
                    for (String temp : files) {
                        //construct the file structure
                        File fileDelete = new File(directory, temp);
                        //recursive delete
                        deleteUnnecessaryFileOrDirectory(fileDelete);
                    }
                    //delete the directory again if it is empty now
                    if(directory.list().length == 0)
                        directory.delete();
                }
            } else {
                //delete the file
                directory.delete();
            }            
        }
    }        

}

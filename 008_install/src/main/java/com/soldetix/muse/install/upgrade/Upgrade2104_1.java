/*
 * Rewrites the Users.properties file under muse_home so that designer users get the IB session
 * class instead of the plain admin session class. The whole file is read line by line into one
 * string. Any line containing the old assignment is rebuilt, and the same path is then overwritten
 * with the result. muse_home must already be filled in, which execute does through initProp before
 * it calls upgradeStep.
 */
package com.soldetix.muse.install.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Upgrade2104_1 extends UpgradeBase{

   
    private String        usersPropertiesFile = "/admin/Users.properties";
    private String        usersPropertiesLocation = "";

    @Override
    public void upgradeStep() throws Exception{
            BufferedReader reader;
            String line, content;
            usersPropertiesLocation=muse_home+usersPropertiesFile;
            try {
                reader = new BufferedReader(new FileReader(usersPropertiesLocation));
                line = "";
                content = "";
            }catch(Exception e){
                // Any failure opening the file is rethrown as a plain Exception with a fixed
                // message, and the original exception is not attached.
                throw new Exception("nu gasesc un fisier"); 
            }
            while ((line = reader.readLine()) != null) {
                int index=line.indexOf("designer.class=com.soldetix.muse.admin.FreemarkerAdminSession");
                if (index>-1){
                    // Only the text before the match is kept, so trailing text on that line is
                    // dropped. For example, "  designer.class=...FreemarkerAdminSession" becomes "
                    // designer.class=...FreemarkerAdminIBSession".
                    content += line.substring(0, index) + "designer.class=com.soldetix.muse.admin.FreemarkerAdminIBSession" + "\n";
                    System.out.println("DEBUG MESSAGE: session for designer users replaced.");
                }else{
                    // Every line is re-terminated with "\n", so the written file ends with a
                    // newline whatever the original line endings were.
                    content += line + "\n";                    
                }
            }
            reader.close();
            // FileWriter truncates the file on open. This is only done after the reader is closed
            // and the whole content is held in memory.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(usersPropertiesLocation)));
            out.write(content);
            out.close();
    }

    public static void main(String[] args) throws Exception{
            Upgrade2104_1 up=new Upgrade2104_1();
            up.execute();
    }
    
    public String getUsersPropertiesLocation() {
        return usersPropertiesLocation;
    }
}

/*
 * Base class for upgrade steps. Subclasses override upgradeStep. execute reads MUSE_HOME into the
 * static muse_home, opens upgrades.log there in append position, runs the step, and always closes
 * the log. The static helpers log, copy, getStackTraceString and removeIfExist depend on that
 * shared state: log needs upgradeFile to be open.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.Properties;

public class UpgradeBase{

    public static RandomAccessFile upgradeFile =null;
    /**
     * Static, so every step instance and the static helpers see the same installation root.
     */
    public static String muse_home = "";
    String newLine = System.getProperty("line.separator");

    /**
     * initProp overwrites muse_home on each execute. That is why setMuseHome also sets the system
     * property, so a value set before execute survives.
     */
    public void initProp(){
        Properties prop=System.getProperties();
        muse_home = (String)prop.get("MUSE_HOME");
    }

    public void setMuseHome(String value){
        System.setProperty("MUSE_HOME",value);
        muse_home = value;
    }

    public void initLog() throws Exception{
        upgradeFile=new RandomAccessFile(muse_home+"/upgrades.log","rw");
        // Seeking to the current length makes new entries append to existing log content.
        upgradeFile.seek(upgradeFile.length());
    }

    public void closeLog() throws Exception{
        upgradeFile.close();
    }

    public void upgradeStep() throws Exception{}

    public void execute() throws Exception{
        try{
            initProp();
            initLog();
            upgradeStep();
        } finally {
            closeLog();
        }
    }

    public static String getStackTraceString(Exception e){
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace (printWriter);
        return stringWriter.toString();
    }

    public static void log(String message) throws Exception{
        // writeBytes keeps only the low byte of each character and adds no line separator.
        upgradeFile.writeBytes(message);
    }

    public static void copy(String src_name, String dst_name) throws Exception {
        FileChannel src_channel = new FileInputStream(new File(src_name)).getChannel();
        FileChannel dst_channel = new FileOutputStream(new File(dst_name)).getChannel();
        // A single transferFrom call copies the file. The destination is created, or truncated if
        // it already exists.
        dst_channel.transferFrom(src_channel, 0, src_channel.size());
        src_channel.close();
        dst_channel.close();
    }

    /**
     * Null arrays and nonexistent paths are skipped. Deletion results are not reported.
     */
    public static void removeIfExist(String ...path){
        if (path!=null)
            for(int i=0;i<path.length;i++){
                File f = new File(path[i]);
                if (f.exists()){
                    f.delete();
                }
            }
    }
}

/*
 * Keeps the target of one short URL. The URL, optional POST data and a web context ID are first
 * set in memory. writeToDisk then saves them as KEY=value lines in a file named by the ID, inside
 * a folder picked from the creation time, and drops the in-memory copies. From then on the getters
 * read their values back from that file, and cleanup deletes it. The TinyURL manager is told the
 * file size on each write and each removal.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public abstract class TinyURLContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = null;

    private String url = null;

    private String postData = null;

    private String webContextID = null;

    /**
     * Creation time in milliseconds. Every path uses created / 100000 as its folder name, so files
     * fall into 100-second buckets; for example, 1700000123456 gives folder 17000001.
     */
    private long created;

    public TinyURLContext (String id) {
        this.id = id;
        this.created = System.currentTimeMillis ();
    }

    public String getID () {
        return id;
    }

    public void setURL (String url) {
        this.url = url;
    }

    public String getURL () {
        return getURL (true);
    }

    public abstract String getURL (boolean updateAccessTime);

    /**
     * The value comes from the saved file, not the field. It is null before writeToDisk, or when
     * no POST_DATA line was written.
     */
    public String getPostData () {
        return readFromDisk ("POST_DATA");
    }

    public String getWebContextID () {
        return readFromDisk ("WEB_CONTEXT_ID");
    }

    public void setPostData (String postData) {
        this.postData = postData;
    }

    public void setWebContextID (String webContextID) {
        this.webContextID = webContextID;
    }

    public void writeToDisk () throws IOException {
        File file = new File (getTinyURLDirectory () + "/" + (created / 100000l));
        if (!file.exists ()) {
            file.mkdirs ();
        }

        file = new File (file + "/" + id);
        FileWriter fileWriter = null;
        fileWriter = new FileWriter (file);

        if (url.endsWith ("?")) {
            url = url.substring (0, (url.length () - 1));
        }
        
        fileWriter.write ("URL=" + url);

        // Optional lines are written only when non-empty, so a missing line later reads back as
        // null.
        if ((postData != null) && (postData.length () > 0)) {
            fileWriter.write (Constants.CRLF + "POST_DATA=" + postData);
        }
        
        if ((webContextID != null) && (!webContextID.isEmpty())) {
        	fileWriter.write (Constants.CRLF + "WEB_CONTEXT_ID=" + webContextID);
        }

        fileWriter.flush ();
        fileWriter.close ();

        // Clears the in-memory values once saved, so from here on the getters see only the file.
        url = null;
        postData = null;
        webContextID = null;

        // increase cache file counter
        MuseProxy.getTinyURLManager ().onCreateCacheFile (file.length ());
    }

    /**
     * Scans the file line by line and returns the value of the first line whose key equals param.
     * Returns null when no line matches or the file cannot be read.
     */
    String readFromDisk (String param) {
        String result = null;

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader (new FileReader (getTinyURLDirectory () + "/" +
                    (created / 100000l) + "/" + id));

            String line = null;
            boolean stop = false;

            while ((!stop) && ((line = bufferedReader.readLine ()) != null)) {
                int pos = line.indexOf ("=");
                if (pos != -1) {
                    String key = line.substring (0, pos);
                    String value = line.substring (pos + 1);

                    if (key.equals (param)) {
                        result = value;
                        stop = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged at level 1 and the method returns null.
            MuseProxy.log (1, this,
                    MuseProxyServerUtils.getStackTrace (e));
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close ();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return result;
    }

    public boolean cleanup () {
        String tinyURLDir = getTinyURLDirectory ();
        File file = new File (tinyURLDir + "/" + (created / 100000l) + "/" + id);

        boolean result = false;

        // The size is reported before deleting, while the file still has a length to read.
        if (file.exists ()) {
            // decrease cache file counter
            MuseProxy.getTinyURLManager ().onRemoveCacheFile (file.length ());

            result = file.delete ();

            file = new File (tinyURLDir + "/" + (created / 100000l));
            // Also tries to remove the bucket folder. File.delete does nothing to a folder that
            // still holds other contexts' files.
            file.delete ();
        }

        id = null;

        return result;
    }

    public long getCreationTime () {
        return created;
    }

    public abstract long getLastAccessedTime ();

    public abstract void expire ();

    String getTinyURLDirectory () {
        return MuseProxy.getOptions ().getString ("WEB_TINY_URLS_DIRECTORY");
    }
}

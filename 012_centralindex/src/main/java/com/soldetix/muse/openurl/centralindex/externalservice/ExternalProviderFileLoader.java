/*
 * Maps a file name to a classpath resource under a folder, returning null when the normalized path
 * falls outside that folder.
 */
package com.soldetix.muse.openurl.centralindex.externalservice;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

public class ExternalProviderFileLoader {

    public Resource loadResource(String folder, String fileName, ResourceLoader resourceLoader) {
        String base = folder + "/";
        // cleanPath folds ".." segments, so "../x" becomes "x" and then fails the prefix check.
        String path = StringUtils.cleanPath(base + fileName);
        if (!path.startsWith(base)) {
            return null;
        }
        return resourceLoader.getResource("classpath:" + path);
    }
}

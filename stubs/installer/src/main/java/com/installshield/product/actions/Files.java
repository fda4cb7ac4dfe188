/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.product.actions;

import com.installshield.product.ProductAction;

/** An action that lays down files. */
public class Files extends ProductAction {
    private final FileItem[] files;

    public Files(String... fileNames) {
        files = new FileItem[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            files[i] = new FileItem(fileNames[i]);
        }
    }

    public FileItem[] getFiles() {
        return files;
    }

    /** One file of the action, by its source name. */
    public static class FileItem {
        private String fileName;

        public FileItem(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}

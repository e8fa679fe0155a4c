/*
 * Carries one petition file's details as the strings it was constructed with; the shared flag is
 * the only value that can change afterwards.
 */
package com.ixvelin.myesqng.domain;

public class PetitionFile {

    private String id;
    private String fileType;
    private String lastUpdater;
    private String lastUpdate;
    /**
     * Size and dates are kept as text, exactly as passed in; nothing here parses, converts or
     * checks them.
     */
    private String fileSize;
    private String fileName;
    private String mimeType;
    private String path;
    private boolean shared;

    public PetitionFile(String id, String fileType, String lastUpdater, String lastUpdate, String fileSize,
                        String fileName, String mimeType, String path, boolean shared) {
        this.id = id;
        this.fileType = fileType;
        this.lastUpdater = lastUpdater;
        this.lastUpdate = lastUpdate;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.path = path;
        this.shared = shared;
    }

    public String getType() {
        return fileType;
    }

    public String getSize() {
        return fileSize;
    }

    /**
     * Returns the last-update value, not a creation date.
     */
    public String getDate() {
        return lastUpdate;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * Changing the flag touches only this object; nothing here sends it anywhere.
     */
    public void setShared(boolean shared)
    {
        this.shared = shared;
    }
}

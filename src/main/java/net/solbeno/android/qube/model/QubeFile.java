/*
 * No methods and no checks; the code that reads and writes the rows sets every field.
 */
package net.solbeno.android.qube.model;

/**
 * A screenshot file as it is stored in the FILE table.
 */
public class QubeFile {
    public String storageId;
    public String storagePath;
    public String directoryPath;
    public String fileName;
    public String originalImagePath;
    public String cropParameters;
    public long lastModifiedTimestamp;
    public long collectedTimestamp;
    /**
     * Each timestamp sits beside its matching flag, such as trashedTimestamp with isTrashed, and
     * nothing here keeps the two in step.
     */
    public long trashedTimestamp;
    public long favoritedTimestamp;
    public long sharedTimestamp;
    public boolean isImported;
    public boolean isTutorial;
    public boolean isAvailable;
    public boolean isRemoved;
    public boolean isTrashed;
    public boolean isFavorite;
    public boolean isShared;
}

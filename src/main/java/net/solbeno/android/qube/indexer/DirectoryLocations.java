package net.solbeno.android.qube.indexer;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where screenshots are kept on external storage. With onlyExisting, the candidate directories
 * that don't exist are left out.
 */
public class DirectoryLocations {

    private final List<String> mScreenshotsDirectoryPaths = new ArrayList<>();

    public DirectoryLocations(boolean onlyExisting) {
        File[] candidates = {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")};
        for (File candidate : candidates) {
            if (!onlyExisting || candidate.isDirectory()) {
                mScreenshotsDirectoryPaths.add(candidate.getAbsolutePath());
            }
        }
    }

    /**
     * @return the first screenshots directory that exists, or null when there is none
     */
    public String getExistingScreenshotsDirectoryPath() {
        for (String path : mScreenshotsDirectoryPaths) {
            if (new File(path).isDirectory()) {
                return path;
            }
        }
        return null;
    }

    /**
     * The candidate paths, the preferred one first.
     */
    public List<String> getPotentialScreenshotsDirectoryPaths() {
        return mScreenshotsDirectoryPaths;
    }
}

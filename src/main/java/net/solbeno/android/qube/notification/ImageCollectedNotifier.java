package net.solbeno.android.qube.notification;

/**
 * Keeps which screenshot the app took itself and for which one no popup bar is shown.
 */
public class ImageCollectedNotifier {

    private static ImageCollectedNotifier instance;

    private String mLastProgrammaticScreenshotPath = "";
    private String mPopupbarDisabledPath = "";

    public static synchronized ImageCollectedNotifier getInstance() {
        if (instance == null) {
            instance = new ImageCollectedNotifier();
        }
        return instance;
    }

    private ImageCollectedNotifier() {
    }

    public synchronized void setLastProgrammaticScreenshotPath(String path) {
        mLastProgrammaticScreenshotPath = path;
    }

    public synchronized void disablePopupbarForPath(String path) {
        mPopupbarDisabledPath = path;
    }
}

package net.solbeno.android.qube.activity.preview;

import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.provider.QubeContent;

/**
 * The preview screens' data.
 */
public class ViewModel {

    /**
     * Loads a preview screen's items; meant to run off the UI thread.
     */
    public interface DataLoader {
        List<CollectedItem> loadDataInBg(QubeContent qubeContent);
    }
}

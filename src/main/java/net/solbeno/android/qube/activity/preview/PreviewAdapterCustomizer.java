package net.solbeno.android.qube.activity.preview;

import net.solbeno.android.qube.provider.QubeContent;

/**
 * Tells a preview screen which item events change an item it shows.
 */
public interface PreviewAdapterCustomizer {
    boolean isItemUpdateEvent(QubeContent.ItemEvent event);
}

/*
 * Decides which content events the preview adapter treats as item updates: general item updates,
 * favorite-status changes and both crop-related events count, and every other event type does not.
 */
package net.solbeno.android.qube.activity.preview.collection;

import net.solbeno.android.qube.activity.preview.PreviewAdapterCustomizer;
import net.solbeno.android.qube.provider.QubeContent;

public class CollectionAdapterCustomizer implements PreviewAdapterCustomizer {

    @Override
    public boolean isItemUpdateEvent(QubeContent.ItemEvent event) {
        return event instanceof QubeContent.ItemUpdatedEvent
                || event instanceof QubeContent.ItemFavoriteStatusEvent
                || event instanceof QubeContent.CropUpdatedEvent
                || event instanceof QubeContent.ItemCropParametersEvent;
    }

}

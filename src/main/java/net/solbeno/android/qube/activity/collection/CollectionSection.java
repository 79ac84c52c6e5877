package net.solbeno.android.qube.activity.collection;

import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.qube.R;

/**
 * Items shown together under one header, or under none.
 */
public class CollectionSection {

    /**
     * The collection's date groups, newest first, each with its header title, and the lists that
     * have one section without a header.
     */
    public enum SectionType {
        TODAY(R.string.section_today),
        YESTERDAY(R.string.section_yesterday),
        THIS_WEEK(R.string.section_this_week),
        OLDER(R.string.section_older),
        ALL_FAVORITES(0),
        RECENTLY_SHARED(0),
        TRASH(0);

        public final int title;

        SectionType(int title) {
            this.title = title;
        }
    }

    public final SectionType type;
    public final List<CollectedItem> items;

    public CollectionSection(SectionType type, List<CollectedItem> items) {
        this.type = type;
        this.items = items;
    }
}

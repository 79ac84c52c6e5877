package net.solbeno.android.qube.activity.collection;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;

public class CollectionSections {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Reads rows from the cursor's next one on for as long as they belong to the section, and
     * leaves the cursor on the last row it took. The cursor is sorted by collected time, newest
     * first; date sections are counted from the start of today.
     */
    public static CollectionSection createOneSection(Cursor cursor, Calendar today, CollectionSection.SectionType type) {
        long startOfToday = startOfDay(today);
        List<CollectedItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            CollectedItem item = new CollectedItem(cursor);
            if (!belongsTo(item.collectedTimestamp, startOfToday, type)) {
                cursor.moveToPrevious();
                break;
            }
            items.add(item);
        }
        return new CollectionSection(type, items);
    }

    private static boolean belongsTo(long collected, long startOfToday, CollectionSection.SectionType type) {
        switch (type) {
            case TODAY:
                return collected >= startOfToday;
            case YESTERDAY:
                return collected >= startOfToday - DAY && collected < startOfToday;
            case THIS_WEEK:
                return collected >= startOfToday - 6 * DAY && collected < startOfToday - DAY;
            case OLDER:
                return collected < startOfToday - 6 * DAY;
            default:
                return true;
        }
    }

    private static long startOfDay(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start.getTimeInMillis();
    }
}

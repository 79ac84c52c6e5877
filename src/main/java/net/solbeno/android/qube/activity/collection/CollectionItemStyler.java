/*
 * Declares one callback that fills a grid cell's GridLayoutManager layout params, size and
 * margins, from its position, section header index, column count and margin.
 */
package net.solbeno.android.qube.activity.collection;

import android.support.v7.widget.GridLayoutManager;

public interface CollectionItemStyler {
    void style(final GridLayoutManager.LayoutParams lp,
               final int itemWidth,
               final int position,
               final int sectionHeaderIndex,
               final int columnCount,
               final int itemMargin);
}

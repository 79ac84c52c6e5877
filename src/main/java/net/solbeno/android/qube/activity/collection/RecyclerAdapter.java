/*
 * Binds a RecyclerViewModel's flattened rows to a three-column grid. Header rows get their section
 * title, and item rows get a sized thumbnail, overlays and click handlers. Selection is kept as a
 * set of item ids, so it outlives the row objects that each load rebuilds, and reload drops ids
 * whose items are gone. The adapter calls back into its RecyclerFragment when data changes, when
 * selection mode starts and when the last item is unselected, so setFragment must be called before
 * reload or any long press.
 */
package net.solbeno.android.qube.activity.collection;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.utils.ImageUtils;
import net.solbeno.android.qube.utils.ScreenUtils;
import net.solbeno.qube.R;

/**
 * Shows a grid's header rows and items. A long press starts selection mode, in which taps select
 * and unselect; otherwise a tap goes to the ItemActionListener.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also used for RecyclerFragment's GridLayoutManager, so the adapter's width math and the
     * layout agree on the column count.
     */
    public static final int COLUMN_COUNT = 3;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Activity mActivity;
    private final RecyclerViewModel mViewModel;
    private final CollectionItemStyler mStyler;
    private final boolean mSharedOverlayEnabled;
    private final int mItemMargin;
    private final int mItemWidth;
    private boolean mFavoriteOverlayEnabled = true;
    private RecyclerFragment mFragment;
    private ItemActionListener mItemActionListener;
    private boolean mIsSelectionMode;
    /**
     * Stores ids rather than items, because every load creates new CollectedItem objects for the
     * same rows.
     */
    private final Set<Long> mSelectedIds = new HashSet<>();

    public RecyclerAdapter(Activity activity, RecyclerViewModel viewModel, CollectionItemStyler styler,
                           boolean sharedOverlayEnabled) {
        mActivity = activity;
        mViewModel = viewModel;
        mStyler = styler;
        mSharedOverlayEnabled = sharedOverlayEnabled;
        mItemMargin = ScreenUtils.dpToPx(activity, 2);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Takes two margins per gap between columns off the screen width and splits the rest. On a
        // 1080 px screen with a 4 px margin: (1080 - 2*4*2) / 3 = 1064 / 3 = 354 px, truncated by
        // integer division.
        mItemWidth = (screenWidth - 2 * mItemMargin * (COLUMN_COUNT - 1)) / COLUMN_COUNT;
    }

    public void setFragment(RecyclerFragment fragment) {
        mFragment = fragment;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        mItemActionListener = itemActionListener;
    }

    public void setFavoriteOverlayEnabled(boolean enabled) {
        mFavoriteOverlayEnabled = enabled;
    }

    public QubeContent getContent() {
        return mViewModel.getContent();
    }

    /**
     * Reloads the rows; selected items that are gone are unselected.
     */
    public void reload() {
        // The callback runs on the UI thread after the model has swapped in the new rows, so
        // getSelectedItems already sees only the items that are still present.
        mViewModel.load(new Runnable() {
            @Override
            public void run() {
                Set<Long> remaining = new HashSet<>();
                for (CollectedItem item : getSelectedItems()) {
                    remaining.add(item.id);
                }
                // Drops the ids that have no row now. Selection mode stays on even if this empties
                // the set.
                mSelectedIds.retainAll(remaining);
                notifyDataSetChanged();
                mFragment.onDataChanged();
            }
        });
    }

    public boolean isHeader(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current rows.
        return mViewModel.getItems().get(position).isHeader();
    }

    public boolean isSelectionMode() {
        return mIsSelectionMode;
    }

    /**
     * Walks the rows in display order, so the result follows grid order, not the order of tapping.
     * Selected ids with no current row are skipped.
     */
    public List<CollectedItem> getSelectedItems() {
        List<CollectedItem> selected = new ArrayList<>();
        for (RecyclerViewModel.ItemInfo info : mViewModel.getItems()) {
            if (!info.isHeader() && mSelectedIds.contains(info.item.id)) {
                selected.add(info.item);
            }
        }
        return selected;
    }

    public void clearSelection() {
        mIsSelectionMode = false;
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mViewModel.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        int layout = viewType == VIEW_TYPE_HEADER ? R.layout.item_section_header : R.layout.item_collected;
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract. Child views
        // are looked up again on each bind.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RecyclerViewModel.ItemInfo info = mViewModel.getItems().get(position);
        View view = holder.itemView;
        if (info.isHeader()) {
            ((TextView) view).setText(info.section.type.title);
            return;
        }
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Passes the row position and its header's index, which is -1 in lists without headers, so
        // the styler can size and place the item within its section.
        mStyler.style(lp, mItemWidth, position, info.sectionHeaderIndex, COLUMN_COUNT, mItemMargin);
        // Setting the edited params back makes them take effect. The thumbnail decoded next is
        // limited to mItemWidth squared pixels, e.g. 354 * 354.
        view.setLayoutParams(lp);

        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(ImageUtils.decodeSampledBitmapFromStream(
                mActivity, Uri.fromFile(new File(info.item.imagePath)), false, mItemWidth * mItemWidth));
        setVisible(view.findViewById(R.id.favorite_overlay), mFavoriteOverlayEnabled && info.item.isFavorite);
        setVisible(view.findViewById(R.id.shared_overlay), mSharedOverlayEnabled && info.item.isShared);
        // Each overlay is set in both directions, because a recycled view may still show the
        // previous item's overlays.
        setVisible(view.findViewById(R.id.selection_overlay), mSelectedIds.contains(info.item.id));

        // The listeners capture this bind's row. Binding the view again replaces them.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSelectionMode) {
                    toggleSelection(info.item);
                } else {
                    // Throws NullPointerException if no ItemActionListener was set.
                    mItemActionListener.onItemClicked(info.item);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts selection mode only once and then toggles like a tap.
                // Long-pressing an already selected item therefore unselects it and can end
                // selection mode.
                if (!mIsSelectionMode) {
                    mIsSelectionMode = true;
                    mFragment.onSelectionModeStarted();
                }
                toggleSelection(info.item);
                return true;
            }
        });
    }

    private void toggleSelection(CollectedItem item) {
        // remove returns false when the id was absent, so this one check serves as the toggle.
        if (!mSelectedIds.remove(item.id)) {
            mSelectedIds.add(item.id);
        }
        notifyDataSetChanged();
        // Unselecting the last item leaves selection mode through the fragment, which clears the
        // state and restores the drawer toggle.
        if (mSelectedIds.isEmpty()) {
            mFragment.onExitSelectionModeClicked();
        }
    }

    private static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

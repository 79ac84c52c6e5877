/*
 * Hosts one RecyclerAdapter in a grid. It is wired through create() rather than through arguments,
 * so a fragment the system recreates has no adapter and builds no view. onCreateView builds the
 * grid and the empty state, and onStart registers for EventBus item events, which onStop
 * unregisters. onResume sets the title, reloads and reports the screen once per visible period.
 * The adapter's callbacks drive selection mode, and while it is on, the menu and its actions come
 * from the MenuActionListener, which must be set before selection mode starts.
 */
package net.solbeno.android.qube.activity.collection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.analytics.events.BaseShareableTrashableCollectionAnalyticsEvents;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.qube.R;

/**
 * One grid of the collection screen with its empty state and its selection mode menu. The list
 * reloads on resume and on QubeContent's events.
 */
public class RecyclerFragment extends Fragment {

    private RecyclerAdapter mAdapter;
    /**
     * String resource ids for the empty state. The first may be 0 to hide its line.
     */
    private int mEmptyText1;
    private int mEmptyText2;
    private int mEmptyImage;
    private int mTitle;
    private boolean mHasSectionHeaders;
    private BaseShareableTrashableCollectionAnalyticsEvents mScreenAnalytics;
    private BaseShareableTrashableCollectionAnalyticsEvents mShareTrashAnalytics;
    private MenuActionListener mMenuActionListener;
    /**
     * A copy of the shared items, held between shareItems and onItemsShared.
     */
    private List<CollectedItem> mItemsBeingShared = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * True from the onResume that does the reload until onPause. Extra onResume calls in between
     * do nothing.
     */
    private boolean mIsShown;

    /**
     * @param emptyText1 0 for none
     * @param shareTrashAnalytics null where items can't be shared
     */
    public static RecyclerFragment create(RecyclerAdapter adapter, int emptyText1, int emptyText2, int emptyImage,
                                          int title, boolean hasSectionHeaders,
                                          BaseShareableTrashableCollectionAnalyticsEvents screenAnalytics,
                                          BaseShareableTrashableCollectionAnalyticsEvents shareTrashAnalytics) {
        RecyclerFragment fragment = new RecyclerFragment();
        fragment.mAdapter = adapter;
        fragment.mEmptyText1 = emptyText1;
        fragment.mEmptyText2 = emptyText2;
        fragment.mEmptyImage = emptyImage;
        fragment.mTitle = title;
        fragment.mHasSectionHeaders = hasSectionHeaders;
        fragment.mScreenAnalytics = screenAnalytics;
        fragment.mShareTrashAnalytics = shareTrashAnalytics;
        return fragment;
    }

    public void setMenuActionListener(MenuActionListener menuActionListener) {
        mMenuActionListener = menuActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system brought back without its adapter is replaced by the activity.
        if (mAdapter == null) {
            return null;
        }
        // Called only when an adapter exists, so a restored fragment that has none adds no menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        mEmptyView = view.findViewById(R.id.empty);
        ((ImageView) view.findViewById(R.id.empty_image)).setImageResource(mEmptyImage);
        TextView emptyText1 = (TextView) view.findViewById(R.id.empty_text_1);
        if (mEmptyText1 == 0) {
            emptyText1.setVisibility(View.GONE);
        } else {
            emptyText1.setText(mEmptyText1);
        }
        ((TextView) view.findViewById(R.id.empty_text_2)).setText(mEmptyText2);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), RecyclerAdapter.COLUMN_COUNT);
        if (mHasSectionHeaders) {
            // A header spans the full row, so each section's items start on a new row at the first
            // column.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });
        }
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Shows the empty state right away, e.g. before the first background load has filled the
        // model.
        onDataChanged();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Event handlers dereference mAdapter, so a fragment without an adapter is never
        // registered.
        if (mAdapter != null) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * CollectionActivity calls this too, so the screen is reported only on the first call after
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // getView() is null when onCreateView returned no view.
        if (mAdapter != null && getView() != null && !mIsShown) {
            mIsShown = true;
            getActivity().setTitle(mTitle);
            mAdapter.reload();
            Reporter.reportEvent(mScreenAnalytics.shown());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsShown = false;
    }

    /**
     * Every item event triggers a full reload. The onEventMainThread methods are delivered on the
     * UI thread, where reload's adapter notifications must run.
     */
    public void onEventMainThread(QubeContent.ItemEvent event) {
        mAdapter.reload();
    }

    public void onEventMainThread(QubeContent.ItemsChangedEvent event) {
        mAdapter.reload();
    }

    public void onEventMainThread(QubeContent.ItemsAddedEvent event) {
        mAdapter.reload();
    }

    public void onEventMainThread(QubeContent.ItemsDeletedEvent event) {
        mAdapter.reload();
    }

    /**
     * Shows the empty state when the grid has no rows.
     */
    void onDataChanged() {
        // Null until onCreateView has built the view, and for a fragment that has no adapter.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A new intent brings the newest screenshots to the top.
     */
    public void handleNewIntent(Intent intent) {
        // The scroll happens at once, before the background reload finishes.
        mAdapter.reload();
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Called by the adapter on the first long press. It hides the drawer toggle and rebuilds the
     * menu so onCreateOptionsMenu adds the selection entries. The host must be a
     * CollectionActivity, or the cast throws.
     */
    void onSelectionModeStarted() {
        ((CollectionActivity) getActivity()).showDrawerToggle(false);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Clears the selection first, so isSelectionMode is already false when the rebuilt menu asks.
     */
    public void onExitSelectionModeClicked() {
        mAdapter.clearSelection();
        ((CollectionActivity) getActivity()).showDrawerToggle(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * @return true when Back only left selection mode
     */
    public boolean onBackPressed() {
        if (mAdapter.isSelectionMode()) {
            onExitSelectionModeClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Outside selection mode this fragment adds no entries.
        if (mAdapter.isSelectionMode()) {
            inflater.inflate(mMenuActionListener.getMenuResource(), menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Asks the listener only in selection mode. Ids it does not handle fall through to the
        // default handling.
        if (mAdapter.isSelectionMode()
                && mMenuActionListener.onMenuItemClicked(item.getItemId(), mAdapter.getSelectedItems())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers the items to the apps that share images. The activity hears back with request code
     * 200 and calls onItemsShared.
     */
    public void shareItems(List<CollectedItem> items) {
        // Copied, so later changes to the caller's list don't change what gets marked shared.
        mItemsBeingShared = new ArrayList<>(items);
        ArrayList<Uri> uris = new ArrayList<>();
        for (CollectedItem item : items) {
            uris.add(Uri.fromFile(new File(item.imagePath)));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Started from the activity rather than the fragment, so the result arrives in the
        // activity's onActivityResult with request code 200.
        getActivity().startActivityForResult(Intent.createChooser(share, getString(R.string.share_chooser_title)), 200);
    }

    /**
     * Marks the items offered by shareItems as shared and leaves selection mode.
     */
    public void onItemsShared() {
        // Marks the list captured by shareItems, not the current selection, which may have changed
        // since.
        mAdapter.getContent().setItemsSharedTimestamp(mItemsBeingShared, QubeContent.EventNotification.Send);
        if (mShareTrashAnalytics != null) {
            Reporter.reportEvent(mShareTrashAnalytics.share());
        }
        // Reset, so a repeated callback marks nothing.
        mItemsBeingShared = new ArrayList<>();
        // Checked because selection mode may already be off when the result arrives.
        if (mAdapter.isSelectionMode()) {
            onExitSelectionModeClicked();
        }
    }
}

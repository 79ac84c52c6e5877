/*
 * Hosts four grid screens (collection, favorites, shared and trash) and switches between them from
 * a navigation drawer. Each screen is a RecyclerFragment built from a RecyclerViewModel over
 * QubeContent with its own data loader, adapter, item action listener and menu action listener.
 * Drawer positions 1–4 equal the fragment indices used by showFragment, while positions 6, 7 and 8
 * open settings, information or invite. onCreate builds the layout, drawer menu and all four
 * fragments before showing one, restoring the active index and drawer-open flag saved in
 * onSaveInstanceState. New intents, resume, back presses and successful share results are
 * forwarded to the active fragment, and the drawer adapter is on the EventBus only between onStart
 * and onStop.
 */
package net.solbeno.android.qube.activity.collection;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.LinearInterpolator;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;

import net.solbeno.android.qube.activity.ActivityTracker;
import net.solbeno.android.qube.activity.InviteBaseActivity;
import net.solbeno.android.qube.activity.collection.collection.CollectionDataLoader;
import net.solbeno.android.qube.activity.collection.collection.CollectionItemActionListener;
import net.solbeno.android.qube.activity.collection.collection.CollectionMenuActionListener;
import net.solbeno.android.qube.activity.collection.favorites.FavoritesDataLoader;
import net.solbeno.android.qube.activity.collection.favorites.FavoritesItemActionListener;
import net.solbeno.android.qube.activity.collection.navigation.CollectionNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.Divider;
import net.solbeno.android.qube.activity.collection.navigation.FavoritesNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.InformationNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.InviteNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.NavigationAdapter;
import net.solbeno.android.qube.activity.collection.navigation.NavigationHeader;
import net.solbeno.android.qube.activity.collection.navigation.NavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.SettingNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.SharedNavigationItem;
import net.solbeno.android.qube.activity.collection.navigation.TrashNavigationItem;
import net.solbeno.android.qube.activity.collection.shared.SharedDataLoader;
import net.solbeno.android.qube.activity.collection.shared.SharedItemActionListener;
import net.solbeno.android.qube.activity.collection.trash.TrashDataLoader;
import net.solbeno.android.qube.activity.collection.trash.TrashItemActionListener;
import net.solbeno.android.qube.activity.collection.trash.TrashMenuActionListener;
import net.solbeno.android.qube.activity.information.InformationActivity;
import net.solbeno.android.qube.activity.settings.SettingsActivity;
import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.service.ScreenshotService;
import net.solbeno.qube.R;

/**
 * Activity that presents the collection, favorites, shared and trash image grids behind a navigation drawer
 */
public class CollectionActivity extends InviteBaseActivity implements NavigationAdapter.OnItemClickListener {

    private static final String TAG = CollectionActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationAdapter mDrawerAdapter;
    private Toolbar mToolbar;
    /**
     * Index 1–4 of the screen on show, equal to its drawer menu position; saved under
     * "active-fragment-index" and restored in onCreate.
     */
    private int mActiveFragmentIndex;
    private RecyclerFragment mTrashFragment;
    private RecyclerFragment mSharedFragment;
    private RecyclerFragment mFavoritesFragment;
    private RecyclerFragment mCollectionFragment;
    /**
     * The fragment currently in frame_container, one of the four above and set only by
     * showFragment; onResume, onActivityResult and onBackPressed call into it directly, so the
     * showFragment call in onCreate must run before them.
     */
    private RecyclerFragment mActiveFragment;
    /**
     * Kept in step by the toggle's open and close callbacks so the drawer state can be saved and
     * the drawer reopened after recreation.
     */
    private boolean mIsDrawerOpen;
    /**
     * The toggle's default navigation click listener, captured so showDrawerToggle(true) can put
     * it back after selection mode has replaced it.
     */
    private View.OnClickListener mOriginalToolbarListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it picks the layout, with or without the tips overlay, that every later
        // findViewById call reads from.
        initLayout();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The home-as-up button shows the menu icon; the drawer toggle created below takes over
        // its clicks.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_menu);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
        // setupNavigationMenu creates mDrawerAdapter, which onStart registers on the EventBus;
        // initFragments builds all four screens up front, so switching only replaces which one is
        // in the container.
        setupNavigationMenu();
        initFragments();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both string arguments fill the toggle's open and close accessibility descriptions, so
        // both use the app name here.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu so it matches the closed drawer; the flag is what
                // onSaveInstanceState stores.
                invalidateOptionsMenu();
                mIsDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                mIsDrawerOpen = true;
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Read after the toggle is attached, so this is the listener that opens and closes the
        // drawer, kept for showDrawerToggle.
        mOriginalToolbarListener = mDrawerToggle.getToolbarNavigationClickListener();

        if (savedInstanceState != null) {
            // On recreation a missing key falls back to index 1 (collection) and a closed drawer,
            // the same as a fresh start.
            mActiveFragmentIndex = savedInstanceState.getInt("active-fragment-index", 1);
            mIsDrawerOpen = savedInstanceState.getBoolean("is-drawer-open", false);
        } else {
            mActiveFragmentIndex = 1;
            mIsDrawerOpen = false;
        }

        // The saved screen is shown first; the drawer is reopened afterwards only if it was open
        // when state was saved.
        showFragment(mActiveFragmentIndex);
        if (mIsDrawerOpen) mDrawerLayout.openDrawer(findViewById(R.id.navigation));
    }

    private void initLayout() {
        // Tips pending gives the first-launch layout with a tappable overlay; otherwise the plain
        // layout with free rotation.
        if (QubePreferences.getInstance().showCollectionTips()) {
            setContentView(R.layout.activity_collection_first_launch);
            // Portrait is locked only while the tips overlay is up; dismissing the overlay unlocks
            // rotation, and so does the plain layout when no tips are shown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Tapping the overlay turns tips off for good and fades it from alpha 1 to 0 linearly
            // over 300 ms.
            findViewById(R.id.overlay_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View tipsLayout) {
                    CollectionActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // Stored before the fade starts, so a rotation that recreates the activity
                    // during the fade already gets the plain layout.
                    QubePreferences.getInstance().setShowCollectionTips(false);
                    Animator alpha = ObjectAnimator.ofFloat(tipsLayout, "alpha", 1.0f, 0.0f);
                    alpha.setInterpolator(new LinearInterpolator());
                    alpha.setDuration(300L);
                    alpha.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            // Made GONE at the end because a view at alpha 0 still takes layout
                            // space and still receives clicks.
                            tipsLayout.setVisibility(View.GONE);
                        }
                    });
                    alpha.start();
                }
            });
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setContentView(R.layout.activity_collection);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity goes to the screen on show; nothing happens
        // if no fragment has been chosen.
        if (mActiveFragment != null) {
            mActiveFragment.handleNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While tips are still pending, the saved floating screenshot button position is cleared
        // and, after 500 ms, ScreenshotService is started with ACTION_APPLY_SETTINGS.
        if (QubePreferences.getInstance().showCollectionTips()) {
            QubePreferences.getInstance().setFloatingScreenshotButtonPosition(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScreenshotService.startService(CollectionActivity.this,
                            ScreenshotService.ACTION_APPLY_SETTINGS);
                }
            }, 500L);
        }
        ActivityTracker.getInstance().onActivityVisible(this);
        // Paired with unregister in onStop, so the drawer adapter receives events only while the
        // activity is visible.
        EventBus.getDefault().register(mDrawerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the drawer items, then forwards resume to the active fragment chosen in
        // onCreate or by a drawer tap.
        mDrawerAdapter.updateItems();
        mActiveFragment.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.getInstance().onActivityInvisible();
        EventBus.getDefault().unregister(mDrawerAdapter);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the share request code
        if (200 == requestCode && resultCode == RESULT_OK) {
            // Only a successful share reaches the fragment; other request codes and cancelled
            // results stop here.
            mActiveFragment.onItemsShared();
        }
    }

    /**
     * The collection screen builds its own header-aware styler in createCollectionFragment;
     * favorites, shared and trash share the one below, which ignores section headers.
     */
    private void initFragments() {
        mCollectionFragment = createCollectionFragment();

        // Makes each cell an itemWidth square and sets horizontal margins by column so adjacent
        // cells are separated.
        CollectionItemStyler itemStylerWithOutHeaders = new CollectionItemStyler() {
            @Override public void style(final GridLayoutManager.LayoutParams lp,
                                        final int itemWidth,
                                        final int position,
                                        final int sectionHeaderIndex,
                                        final int columnCount,
                                        final int itemMargin) {
                lp.height = itemWidth;
                lp.width = itemWidth;

                // The column comes from position alone because these grids have no header rows
                // shifting positions.
                final int column = position % columnCount;
                // With an even column count only column 0 takes a right margin and every other
                // column a left margin; with 2 columns that puts a gap of twice itemMargin between
                // them.
                if (columnCount % 2 == 0) { // even
                    if (column == 0) { // first column
                        lp.rightMargin = itemMargin;
                        lp.leftMargin = 0;
                    } else {
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = 0;
                    }
                } else { // odd
                    // Column 0 takes a right margin, column 2 a left margin, and any other column
                    // both; e.g. columnCount 3, position 4 gives column 1, the middle, with left
                    // and right itemMargin.
                    if (column == 0) { // first column
                        lp.rightMargin = itemMargin;
                        lp.leftMargin = 0;
                    } else if (column == 2) { // last column
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = 0;
                    } else { // the middle column
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = itemMargin;
                    }
                }

                // Only positions 0 to columnCount-1, the first row, get a top margin; every row
                // gets twice itemMargin below, which spaces the rows apart.
                if (position < columnCount) {
                    lp.topMargin = itemMargin;
                } else {
                    lp.topMargin = 0;
                }

                lp.bottomMargin = itemMargin * 2;
            }
        };

        mFavoritesFragment = createFavoritesFragment(itemStylerWithOutHeaders);
        mSharedFragment = createSharedFragment(itemStylerWithOutHeaders);
        mTrashFragment = createTrashFragment(itemStylerWithOutHeaders);
    }

    private RecyclerFragment createCollectionFragment() {

        // Counts columns from the item's section header, so each section restarts its column
        // pattern.
        CollectionItemStyler itemStylerWithHeaders = new CollectionItemStyler() {
            @Override public void style(final GridLayoutManager.LayoutParams lp,
                                        final int itemWidth,
                                        final int position,
                                        final int sectionHeaderIndex,
                                        final int columnCount,
                                        final int itemMargin) {
                lp.height = itemWidth;
                lp.width = itemWidth;

                // The first item after a header has offset 1, so with three columns offsets 1, 2,
                // 3 map to columns 1, 2, 0; e.g. header 10, position 14 gives (14-10)%3 = 1.
                final int column = (position - sectionHeaderIndex) % columnCount;
                // With an even count column 0 takes a left margin and the rest a right one; with 2
                // columns, offsets 1 and 2 give right then left margins.
                if (columnCount % 2 == 0) { // even
                    if (column == 0) {
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = 0;
                    } else {
                        lp.rightMargin = itemMargin;
                        lp.leftMargin = 0;
                    }
                } else { // odd
                    // For three columns: the first cell of a row (column 1) gets a right margin,
                    // the middle (column 2) both, the last (column 0) a left margin.
                    if (column == 1) {
                        lp.rightMargin = itemMargin;
                        lp.leftMargin = 0;
                    } else if (column == 2) {
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = itemMargin;
                    } else {
                        lp.leftMargin = itemMargin;
                        lp.rightMargin = 0;
                    }
                }

                // Offsets 1 to columnCount form a section's first row and get no top margin; e.g.
                // columnCount 3, offset 4 gets twice itemMargin on top; no cell gets a bottom
                // margin.
                if (columnCount >= position - sectionHeaderIndex) {
                    lp.topMargin = 0;
                } else {
                    lp.topMargin = itemMargin * 2;
                }

                lp.bottomMargin = 0;
            }
        };


        // Each screen has its own QubeContent over the application's content resolver, plus a
        // loader deciding which items it lists.
        RecyclerViewModel viewModel = new RecyclerViewModel(new QubeContent(getApplicationContext().getContentResolver()), new CollectionDataLoader());
        RecyclerAdapter adapter = new RecyclerAdapter(this, viewModel, itemStylerWithHeaders, true);

        // Unlike the other three screens, the collection passes 0 where they pass a first
        // empty-state string, and true in the flag position where they pass false.
        RecyclerFragment fragment = RecyclerFragment.create(adapter,
                                                            0, R.string.collection_empty_text_2, R.mipmap.ic_empty_collection,
                                                            R.string.collection_fragment_title, true, UiAnalyticsEvents.collectionScreenAnalytics, UiAnalyticsEvents.collectionScreenAnalytics);
        // Adapter and fragment refer to each other: the fragment is created from the adapter, then
        // handed back to it before listeners are attached.
        adapter.setFragment(fragment);

        ItemActionListener itemActionListener = new CollectionItemActionListener(this);
        adapter.setItemActionListener(itemActionListener);

        // The menu listener receives the adapter, the fragment, a screen name string and this
        // screen's analytics object.
        MenuActionListener menuActionListener = new CollectionMenuActionListener(adapter, fragment, "collection", UiAnalyticsEvents.collectionScreenAnalytics);
        fragment.setMenuActionListener(menuActionListener);

        return fragment;
    }

    /**
     * Same wiring as the collection screen but with the given styler; the favorites item listener
     * also receives the fragment.
     */
    private RecyclerFragment createFavoritesFragment(final CollectionItemStyler itemStyler) {
        RecyclerViewModel viewModel = new RecyclerViewModel(new QubeContent(getApplicationContext().getContentResolver()), new FavoritesDataLoader());
        RecyclerAdapter adapter = new RecyclerAdapter(this, viewModel, itemStyler, true);
        RecyclerFragment fragment = RecyclerFragment.create(adapter,
                                                            R.string.favorites_empty_text_1, R.string.favorites_empty_text_2, R.mipmap.favorites_empty,
                                                            R.string.favorites_fragment_title, false, UiAnalyticsEvents.likesScreenAnalytics, UiAnalyticsEvents.likesScreenAnalytics);
        adapter.setFragment(fragment);

        ItemActionListener itemActionListener = new FavoritesItemActionListener(this, fragment);
        adapter.setItemActionListener(itemActionListener);

        MenuActionListener menuActionListener = new CollectionMenuActionListener(adapter, fragment, "favorites", UiAnalyticsEvents.likesScreenAnalytics);
        fragment.setMenuActionListener(menuActionListener);

        return fragment;
    }

    /**
     * Same wiring with the shared-items loader and item listener, using the given styler.
     */
    private RecyclerFragment createSharedFragment(final CollectionItemStyler itemStyler) {
        RecyclerViewModel viewModel = new RecyclerViewModel(new QubeContent(getApplicationContext().getContentResolver()), new SharedDataLoader());
        RecyclerAdapter adapter = new RecyclerAdapter(this, viewModel, itemStyler, true);
        RecyclerFragment fragment = RecyclerFragment.create(adapter,
                                                            R.string.shared_empty_text_1, R.string.shared_empty_text_2, R.mipmap.shared_empty,
                                                            R.string.shared_fragment_title, false, UiAnalyticsEvents.sharesScreenAnalytics, UiAnalyticsEvents.sharesScreenAnalytics);
        adapter.setFragment(fragment);

        ItemActionListener itemActionListener = new SharedItemActionListener(this);
        adapter.setItemActionListener(itemActionListener);

        MenuActionListener menuActionListener = new CollectionMenuActionListener(adapter, fragment, "shared", UiAnalyticsEvents.sharesScreenAnalytics);
        fragment.setMenuActionListener(menuActionListener);

        return fragment;
    }

    /**
     * Differs from the others: the adapter flag is false, the favorite overlay is off, null is
     * passed as the last analytics argument, and the trash menu listener takes no screen name.
     */
    private RecyclerFragment createTrashFragment(final CollectionItemStyler itemStyler) {
        RecyclerViewModel viewModel = new RecyclerViewModel(new QubeContent(getApplicationContext().getContentResolver()), new TrashDataLoader());
        RecyclerAdapter adapter = new RecyclerAdapter(this, viewModel, itemStyler, false);
        adapter.setFavoriteOverlayEnabled(false);
        RecyclerFragment fragment = RecyclerFragment.create(adapter, R.string.trash_empty_text_1, R.string.trash_empty_text_2, R.mipmap.trash_empty,
                                                            R.string.trash_fragment_title, false, UiAnalyticsEvents.trashScreenAnalytics, null);
        adapter.setFragment(fragment);

        ItemActionListener itemActionListener = new TrashItemActionListener(this);
        adapter.setItemActionListener(itemActionListener);

        MenuActionListener menuActionListener = new TrashMenuActionListener(adapter, fragment);
        fragment.setMenuActionListener(menuActionListener);

        return fragment;
    }

    // Build the navigation drawer menu
    private void setupNavigationMenu() {
        RecyclerView menu = (RecyclerView) findViewById(R.id.navigation_menu);
        // The drawer list's size does not depend on its contents, so RecyclerView can skip
        // re-measuring when items change.
        menu.setHasFixedSize(true);
        menu.setLayoutManager(new LinearLayoutManager(this));
        // Insertion indices fix the positions that onClick and showFragment rely on: 0 header, 1–4
        // the four screens, 5 divider, 6 settings, 7 information, 8 invite.
        List<NavigationItem> menuItems = new LinkedList<>();

        menuItems.add(0, new NavigationHeader());
        menuItems.add(1, new CollectionNavigationItem(this));
        menuItems.add(2, new FavoritesNavigationItem(this));
        menuItems.add(3, new SharedNavigationItem(this));
        menuItems.add(4, new TrashNavigationItem(this));
        menuItems.add(5, new Divider());
        menuItems.add(6, new SettingNavigationItem(this));
        menuItems.add(7, new InformationNavigationItem(this));

        // Invite is added at 8 only when invites are supported and the preference allows it;
        // otherwise the list holds eight entries, 0 to 7.
        if (isInviteSupported() && QubePreferences.getInstance().showInviteInMenu()) {
            menuItems.add(8, new InviteNavigationItem(this));
        }
        // Passing this activity as the click listener routes drawer taps to onClick with the
        // tapped position.
        mDrawerAdapter = new NavigationAdapter(getResources(), new QubeContent(getApplicationContext().getContentResolver()), menuItems, this);
        menu.setAdapter(mDrawerAdapter);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("active-fragment-index", mActiveFragmentIndex);
        outState.putBoolean("is-drawer-open", mIsDrawerOpen);
    }

    /**
     * For indices 1–4 sets the title and active fragment; any other index changes neither, and the
     * current fragment is put in the container again.
     */
    private void showFragment(int fragmentIndex) {
        switch (fragmentIndex) {
            case 1:
                getSupportActionBar().setTitle(getResources().getString(R.string.collection_fragment_title));
                mActiveFragment = mCollectionFragment;
                break;
            case 2:
                getSupportActionBar().setTitle(getResources().getString(R.string.favorites_fragment_title));
                mActiveFragment = mFavoritesFragment;
                break;
            case 3:
                getSupportActionBar().setTitle(getResources().getString(R.string.shared_fragment_title));
                mActiveFragment = mSharedFragment;
                break;
            case 4:
                getSupportActionBar().setTitle(getResources().getString(R.string.trash_fragment_title));
                mActiveFragment = mTrashFragment;
                break;
        }
        // replace removes whatever fragment frame_container holds; commit schedules the
        // transaction rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, mActiveFragment).commit();
    }

    @Override
    public void onClick(final View view, final int position) {
        // Position 0 (header), 5 (divider) and any other unlisted position fall to default and do
        // nothing.
        switch (position) {
            // Re-selecting the screen already shown skips showFragment but still closes the
            // drawer.
            case 1:
            case 2:
            case 3:
            case 4:
                // Switch to the selected fragment (menu positions match the fragment indices)
                if (mActiveFragmentIndex != position) {
                    mActiveFragmentIndex = position;
                    showFragment(position);
                }
                // Close the drawer
                mDrawerLayout.closeDrawers();
                break;
            case 6:
                // Settings, information and invite leave the drawer open and the current screen
                // unchanged.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 7:
                startActivity(new Intent(this, InformationActivity.class));
                break;
            case 8:
                onInviteClicked();
                break;
            default:
                break;
        }


    }

    /**
     * Swaps the toolbar navigation button between the drawer indicator and the up arrow used while
     * items are being selected.
     */
    public void showDrawerToggle(boolean show) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(show);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!show) {
            // With the indicator hidden, a navigation tap asks the active fragment to leave
            // selection mode instead of toggling the drawer.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    mActiveFragment.onExitSelectionModeClicked();
                }
            });
        } else {
            // Showing the indicator again restores the listener captured in onCreate, so taps
            // toggle the drawer once more.
            mDrawerToggle.setToolbarNavigationClickListener(mOriginalToolbarListener);
        }
    }

    @Override
    public void onBackPressed() {

        // The active fragment handles back first; only when it returns false does default handling
        // run.
        if (!mActiveFragment.onBackPressed()) {
            super.onBackPressed();
        }

    }
}

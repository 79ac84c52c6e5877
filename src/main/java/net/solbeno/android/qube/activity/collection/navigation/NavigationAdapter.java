/*
 * Binds the drawer's rows to a RecyclerView: header, divider and menu rows each inflate their own
 * layout, and only menu rows get an icon, title, count and click handler. updateItems refreshes
 * the count of every menu item in a background task and redraws all rows when it finishes. The
 * four onEventMainThread handlers run that refresh for each kind of item event. Counts are stored
 * in the items themselves, written off the UI thread and read while binding.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Shows the drawer's rows. The lists' counts are read off the UI thread, and again whenever
 * QubeContent posts an event while the adapter is registered with EventBus.
 */
public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the tapped row's view and the position it had when it was last bound.
     */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    private final Resources mResources;
    private final QubeContent mContent;
    private final List<NavigationItem> mItems;
    private final OnItemClickListener mListener;

    public NavigationAdapter(Resources resources, QubeContent content, List<NavigationItem> items,
                             OnItemClickListener listener) {
        mResources = resources;
        mContent = content;
        mItems = items;
        mListener = listener;
    }

    public void updateItems() {
        // The queries run in doInBackground, and the redraw waits for onPostExecute, which runs on
        // the UI thread, where views may be changed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (NavigationItem item : mItems) {
                    // Headers and dividers have no count to load.
                    if (item instanceof MenuNavigationItem) {
                        ((MenuNavigationItem) item).updateInBg(mContent);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A full redraw, since any count may have changed.
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Any item event can change the size of a list, so each handler does the same full refresh.
     */
    public void onEventMainThread(QubeContent.ItemEvent event) {
        updateItems();
    }

    public void onEventMainThread(QubeContent.ItemsChangedEvent event) {
        updateItems();
    }

    public void onEventMainThread(QubeContent.ItemsAddedEvent event) {
        updateItems();
    }

    public void onEventMainThread(QubeContent.ItemsDeletedEvent event) {
        updateItems();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than header or divider falls back to the menu row layout.
        int layout = viewType == NavigationItem.VIEW_TYPE_HEADER ? R.layout.navigation_header
                : viewType == NavigationItem.VIEW_TYPE_DIVIDER ? R.layout.navigation_divider : R.layout.navigation_item;
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; child views are
        // looked up by id when the row is bound.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NavigationItem item = mItems.get(position);
        // Header and divider rows have fixed layouts and no data to bind.
        if (!(item instanceof MenuNavigationItem)) {
            return;
        }
        MenuNavigationItem menuItem = (MenuNavigationItem) item;
        View view = holder.itemView;
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(mResources.getDrawable(menuItem.icon));
        ((TextView) view.findViewById(R.id.title)).setText(menuItem.title);
        ((TextView) view.findViewById(R.id.count)).setText(menuItem.showsItemCount ? menuItem.getItemCount() : "");
        // A new listener is set on every bind, so the position it reports is the one from the
        // latest bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(v, position);
            }
        });
    }
}

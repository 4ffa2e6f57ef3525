/*
 * Shows a schedule of Planning entries, each row with a thumbnail, a title and a start hour drawn
 * in MainActivity.secondaryColor. The adapter keeps its own copy of the entries plus a dayKey
 * string, and updateItems swaps both together before redrawing every row. Each bind fills the
 * holder and sets a click listener that reads the holder's current item. The click needs the
 * host's menu tab fragment to be a MenuWrapperFragment, whose child fragment manager places the
 * details over the menu anchor and onto the back stack.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailsFragment;
import com.telvenia.radioxdevel.model.Planning;

import java.util.ArrayList;

/**
 * RecyclerView.Adapter for Planning entries; a click opens PlanningDetailsFragment for the entry
 * inside the menu tab, carrying the adapter's current dayKey.
 */
public class PlanningAdapter extends RecyclerView.Adapter {

    private static final String TAG = "h";

    private ArrayList<Planning> items = new ArrayList<>(); // to be modified

    private final PlaybackControls host;
    /**
     * Read when a click fires, not when a row is bound, so a click made after updateItems carries
     * the new key.
     */
    private String dayKey;

    /**
     * The dayKey is handed to every details fragment opened from this list and is replaced by
     * updateItems.
     */
    public PlanningAdapter(ArrayList<Planning> items, PlaybackControls host, String dayKey) {
        this.host = host;

        this.items.addAll(items);

        this.dayKey = dayKey;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlanningItem((PlanningViewHolder) holder, position);
    }

    public void bindPlanningItem(final PlanningViewHolder holder, final int position) {
        holder.bind(items.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {
                    // The menu tab must hold a MenuWrapperFragment; if getFragment returns null,
                    // the next statement throws NullPointerException.
                    MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex);
                    // replace swaps out whatever fragment sits in menu_wrapper_anchor, and
                    // addToBackStack lets Back return to this list.
                    menuWrapperFragment.getChildFragmentManager().beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, PlanningDetailsFragment.newInstance(holder.item, dayKey), PlanningDetailsFragment.TAG)
                                .addToBackStack(PlanningDetailsFragment.TAG)
                                .commit();
                }
            }
        });
    }

    /**
     * Entries and key are replaced before the redraw, so clicks on the new rows carry the new
     * day's key.
     */
    public void updateItems(ArrayList<Planning> planning, String dayKey) {
        this.items.clear();
        this.items.addAll(planning);

        this.dayKey = dayKey;

        notifyDataSetChanged(); // recyclerview method to notify adapter
    }

    public PlanningViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_planning_item, parent, false);
        return new PlanningViewHolder(view);
    }

    public class PlanningViewHolder extends RecyclerView.ViewHolder {

        Planning item;

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView hourView;

        PlanningViewHolder(View view) {
            super(view);

            rootView = view;

            thumbnailView = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.planning_title_textview);
            hourView = (AppCompatTextView) view.findViewById(R.id.planning_item_hour_start_textview);

            titleView.setTextColor(MainActivity.secondaryColor);
            hourView.setTextColor(MainActivity.secondaryColor);
        }

        void bind(Planning planning) {
            item = planning;

            Log.d(TAG, "planning.thumbnail " + planning.thumbnail);
            String uri = planning.thumbnail;

            // An empty string becomes null because Picasso throws on an empty path; failed loads
            // show the launcher icon.
            if (planning.thumbnail==null || planning.thumbnail.equals("")) uri = null;

            Picasso.with(rootView.getContext()).load(uri)
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnailView);

            titleView.setText(planning.title);
            // Title and hour are set as given, even when empty; unlike the news rows, no view is
            // hidden here.
            hourView.setText(planning.hourStart);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}

/*
 * Lists radio frequencies in a RecyclerView, one row per RadioFrequency showing its description
 * and frequency text. The adapter keeps its own list, filled from the constructor argument.
 * replaceFrequences later refills that list and notifies the view so every row rebinds.
 * onBindViewHolder passes the item at the given index to the holder's bind, and rows have no tap
 * handling.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radiobahia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackControls;
import com.telvenia.radioxdevel.model.RadioFrequency;

import java.util.ArrayList;

public class FrequenceAdapter extends RecyclerView.Adapter {

    private final PlaybackControls host;

    private static final String TAG = "d";

    /**
     * Copy of the list taken at construction, which the rows show. replaceFrequences refills it
     * in place.
     */
    private ArrayList<RadioFrequency> frequenceCopy;

    public FrequenceAdapter(ArrayList<RadioFrequency> frequences, PlaybackControls host) {
        this.frequenceCopy = new ArrayList<>();
        this.host = host;
        // Because the items are copied, later changes to the caller's list never reach the rows;
        // only replaceFrequences changes them.
        this.frequenceCopy.addAll(frequences);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFrequence((FrequenceViewHolder) holder, position);
    }


    /**
     * pos indexes frequenceCopy, the list replaceFrequences refills.
     */
    public void bindFrequence(final FrequenceViewHolder holder, final int pos) {
        holder.bind(frequenceCopy.get(pos));
    }

    public void replaceFrequences(ArrayList<RadioFrequency> newFrequences) {
        // The list is cleared and refilled in place rather than reassigned. notifyDataSetChanged
        // then makes the view re-read getItemCount and rebind every row, and an empty list leaves
        // no rows.
        this.frequenceCopy.clear();
        this.frequenceCopy.addAll(newFrequences);
        notifyDataSetChanged();
    }

    public FrequenceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_frequence_item, parent, false);
        return new FrequenceViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return frequenceCopy.size();
    }


    public class FrequenceViewHolder extends RecyclerView.ViewHolder {
        final View rootView;

        final AppCompatTextView descView;
        final AppCompatTextView freqView;


        RadioFrequency frequence;



        FrequenceViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            descView = (AppCompatTextView) rootView.findViewById(R.id.frequence_desc_textview);
            freqView = (AppCompatTextView) rootView.findViewById(R.id.frequence_freq_textview);

            // Colors are set once, when the holder is created, from the static colors MainActivity
            // holds at that moment.
            descView.setTextColor(MainActivity.accentColor);
            freqView.setTextColor(MainActivity.secondaryColor);

        }

        void bind(RadioFrequency frequence){
            this.frequence = frequence;
            descView.setText(frequence.description);
            freqView.setText(frequence.frequency);
        }


        @Override
        public String toString() {

            // frequence is null before the first bind, so the holder must have been bound.
            return super.toString() + " '" + frequence.description + " " + frequence.frequency + "'";
        }
    }
}

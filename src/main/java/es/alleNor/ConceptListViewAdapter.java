/*
 * Binds each Concept to a row view. getView inflates dictionary_item only when the list passes no
 * recycled row, then writes the concept's term into its title text view. The layout inflater is
 * fetched from the context on first use and kept for later rows.
 */
package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.alleNor.datamodel.Concept;

import java.util.ArrayList;

/**
 * List adapter over the dictionary's concepts: one dictionary_item row each, showing the term.
 */
public class ConceptListViewAdapter extends ArrayAdapter<Concept> {

    private LayoutInflater mInflater;

    public ConceptListViewAdapter(Context context, int resource, ArrayList<Concept> concepts) {
        super(context, resource, concepts);
    }

    public View getView(int pos, View v, ViewGroup parent) {

        if (mInflater == null) {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Reuse the recycled row when there is one.
        if (v == null) {
            // Passing the parent with false lets the row take the list's layout parameters without
            // being attached, since the list view adds the row itself.
            v = mInflater.inflate(R.layout.dictionary_item, parent, false);
        }

        Concept concept = getItem(pos);

        // With a null item the row is returned untouched, so a recycled row keeps its earlier
        // text.
        if (concept != null) {
            TextView txtView = (TextView) v.findViewById(R.id.DictionaryItemTitleTextView);
            txtView.setText(concept.getTerm());
        }

        return v;
    }
}

/*
 * Supplies the rows of an autocomplete list of synonyms. The filter takes the synonyms from the
 * full list whose normalized name contains the typed text with its accents removed, and stores
 * them as the shown list. getView then renders each shown row by its concept term. The count, item
 * and position methods all read that filtered list, not the list passed to the superclass.
 */
package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import es.alleNor.datamodel.Synonym;

import java.text.Normalizer;
import java.util.ArrayList;

public class ConceptAutoListViewAdapter extends ArrayAdapter<Synonym>{

    /**
     * Filtered list read by getCount, getItem and getPosition; it is assigned only in
     * publishResults.
     */
    private ArrayList<Synonym> synonyms;
    /**
     * Full list given to the constructor; every filtering pass starts from it.
     */
    private ArrayList<Synonym> originalSynonyms;
    private LayoutInflater mInflater;

    public ConceptAutoListViewAdapter(Context context, int resource, ArrayList<Synonym> originalSynonyms) {
        super(context, resource, originalSynonyms);
        this.originalSynonyms = originalSynonyms;
    }

    public int getCount() {
        return synonyms.size();
    }

    public Synonym getItem(int position) {
        return synonyms.get(position);
    }

    public int getPosition(Synonym item) {
        return synonyms.indexOf(item);
    }

    public Filter getFilter() {
        return new Filter() {

            protected void publishResults(CharSequence constraint, FilterResults results) {
                synonyms = (ArrayList<Synonym>) results.values;
                // A non-empty result tells the list to redraw; an empty one marks the data set
                // invalidated instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Synonym> result = null;
                // The typed text is lowercased, split by NFD into base letters and combining
                // marks, and stripped of non-ASCII characters, so 'Fiébre' becomes 'fiebre' and is
                // searched for as a substring of each lowercased normalized name.
                if (constraint != null && constraint.length() > 0) {
            	    result = new ArrayList<Synonym>(); 
            	    for (int i = 0; i < originalSynonyms.size(); i++)
            		    if (constraint.length() > 0 && originalSynonyms.get(i).getNormalizedSynonymName().toLowerCase().contains(Normalizer.normalize(constraint.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))) 
            			    result.add(originalSynonyms.get(i));

                } else {
                    // With no text typed, a fresh copy of the whole list is shown.
                    result = new ArrayList<Synonym>(originalSynonyms);
                }
                filterResults.values = result;
                filterResults.count= result.size();
                return filterResults;
            }
        };
    }

    public View getView(int pos, View v, ViewGroup parent){

        if (mInflater == null) {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        //crear una vista nueva si no podemos reutilizar una no utilizada
        if(v == null){
            v = mInflater.inflate(R.layout.dictionary_item, null);
        }

        // getItem reads the filtered list, so pos indexes the current matches.
        Synonym synonym = getItem(pos);

        // The row shows the concept term of the synonym, not the synonym's own name.
        if(synonym != null){

            //conseguir el txtView
            TextView txtView = (TextView) v.findViewById(R.id.DictionaryItemTitleTextView);
            //poner el nombre del termino
            txtView.setText(synonym.getConceptTerm());
        }

        return v;
    }
}

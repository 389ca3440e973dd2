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

/**
 * Adaptador utilizado para gestionar el listado de síntomas registrados sobre la base de datos y que pueden ser
 * seleccionados dentro de la pantalla de nuestra aplicación.
 */
public class SymptomsAutoListViewAdapter extends ArrayAdapter<Synonym> {

	/**
	 * Objeto para poder acceder al layout del activity.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Listado de sínromas a mostrar por defecto.
	 */
	private ArrayList<Synonym> originalSynonyms;
	
	/**
	 * Listado sobre el que realizar todos los filtrados de síntomas.
	 */
	private ArrayList<Synonym> synonyms;

	/**
	 * Cargamos los componentes principales que se le pasan como argumento.
	 * 
	 * @param context Contexto desde donde se ha hecho la llamada al constructor.
	 * @param textViewResourceId ID del selector contra el que se realiza el match.
	 * @param originalSynonyms Listado de síntomas registrados sobre la base de datos de síntomas.
	 */
	public SymptomsAutoListViewAdapter(final Context context, final int textViewResourceId, final ArrayList<Synonym> originalSynonyms) {
		super(context, textViewResourceId, originalSynonyms);

		// The filtered list starts as a copy of the full list and is replaced when a filter
		// publishes its results.
		this.originalSynonyms = originalSynonyms;
		this.synonyms = new ArrayList<Synonym>(originalSynonyms);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
    public int getCount() {
        // The count, items and positions all come from the filtered list, not from the list held
        // by the base adapter.
        return synonyms.size();
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
    @Override
    public Synonym getItem(int pos) {
        return synonyms.get(pos);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getPosition(java.lang.Object)
     */
    @Override
    public int getPosition(Synonym item) {
    	return synonyms.indexOf(item);
    }

    /* 
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getFilter()
     */
    @Override 
    public Filter getFilter() { 
        Filter filter = new Filter() { 
            @SuppressWarnings("unchecked") 
            @Override 
            protected void publishResults(CharSequence constraint, FilterResults results) { 
            	// A result of zero matches invalidates the data set instead of just notifying a
            	// change.
            	synonyms = (ArrayList<Synonym>) results.values; 
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                } 
            } 

            @Override 
            protected FilterResults performFiltering(CharSequence constraint) { 
                FilterResults filterResults = new FilterResults();
                ArrayList<Synonym> result;
                // A null or empty query returns a copy of the full list. A copy is used so that
                // the filtered list never aliases the original.
                if (constraint != null && constraint.length() > 0) {
                    result = new ArrayList<Synonym>();

                    for (int i=0; i<originalSynonyms.size(); i++) {
	                    // The query is lowercased and NFD-normalized, and then its non-ASCII marks
	                    // are stripped, so "fiébre" matches "fiebre". The match uses contains, so
	                    // it can hit any part of the name.
	                    if ((constraint.length() > 0) && originalSynonyms.get(i).getNormalizedSynonymName().toLowerCase().contains(Normalizer.normalize(constraint.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))) {
	                    	result.add(originalSynonyms.get(i));
	                    }
                    }
                } else {
                	result = new ArrayList<Synonym>(originalSynonyms);
                }
                
                filterResults.values = result;
                filterResults.count = result.size();
                
                return filterResults;
            } 
        };

        return filter; 
    }
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (mInflater == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Si no se reutiliza una vista existente, creamos la fila a partir de su layout
		if (view == null) {
			view = mInflater.inflate(R.layout.symptoms_item, null);
		}

		// Obtenemos el objeto "Synonym" en la posición seleccionada
		final Synonym synonym = getItem(position);
		if (synonym != null) {
			// Obtenemos el elemento de texto sobre el que escribiremos el título del síntoma
			TextView txtView = (TextView) view.findViewById(R.id.SymptomsItemTitleTextView);
			txtView.setText(synonym.getSynonymName());
		}

		return view;
	}
}

/*
 * Binds each Symptom to a row view. getView inflates symptoms_item only when no recycled view is
 * given, then sets the symptom's name in the row's title text view. It fetches the layout inflater
 * lazily and keeps it for later calls.
 */
package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.alleNor.datamodel.Symptom;

import java.util.ArrayList;

/**
 * The symptom list of SymptomsActivity: one symptoms_item row per symptom, showing its name.
 */
public class SymptomListViewAdapter extends ArrayAdapter<Symptom> {

	private LayoutInflater mInflater;

	public SymptomListViewAdapter(final Context context, final int textViewResourceId, final ArrayList<Symptom> symptoms) {
		super(context, textViewResourceId, symptoms);
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (mInflater == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (view == null) {
			// With a null root, the layout parameters of symptoms_item's root element are ignored.
			view = mInflater.inflate(R.layout.symptoms_item, null);
		}
		Symptom symptom = getItem(position);
		// A null item returns the view unchanged, so a recycled row keeps the name it showed
		// before.
		if (symptom != null) {
			TextView txtView = (TextView) view.findViewById(R.id.SymptomsItemTitleTextView);
			txtView.setText(symptom.getSymptomName());
		}
		return view;
	}
}

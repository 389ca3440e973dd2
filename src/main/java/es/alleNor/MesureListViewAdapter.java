package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Mesure;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adaptor utilizado para gestionar los datos mostrados sobre cada una de las filas que contiene el ListView dentro de la pantalla principal de nuestra aplicación cuando
 * esta se encuentra en modo visualización gráfica.
 */
public class MesureListViewAdapter extends ArrayAdapter<Mesure> {

	/**
	 * Objeto para poder acceder al layout del activity.
	 */
	private LayoutInflater mInflater;

	/**
	 * Lista de mediciones disponibles sobre dicha gráfica.
	 */
	private ArrayList<Mesure> mesures;

	/**
	 * Sistema de unidades seleccionado por el usuario.
	 */
	private int unitsOfMeasurement = -1;
	
	/**
	 * Cargamos los componentes principales que se le pasan como argumento.
	 * 
	 * @param context Contexto desde donde se ha hecho la llamada al constructor.
	 * @param textViewResourceId ID del selector contra el que se realiza el match.
	 * @param mesures Lista de mediciones disponibles sobre dicha gráfica.
	 * @param unitsOfMeasurement Sistema de medida seleccionado por el usuario.
	 */
	public MesureListViewAdapter(final Context context, final int textViewResourceId, final ArrayList<Mesure> mesures,
			final int unitsOfMeasurement) {
		// The list passed in is shared with the base adapter, so changes made through add or
		// remove on the adapter also show up in mesures.
		super(context, textViewResourceId, mesures);

		this.mesures = mesures;
		this.unitsOfMeasurement = unitsOfMeasurement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// The inflater is fetched once, on the first row drawn, and reused for every later row.
		if (mInflater == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// Si no se reutiliza una vista existente, creamos la fila a partir de su layout
		if (view == null) {
			// Rows handed back for reuse keep whatever text and visibility they last had, so every
			// branch below sets visibility explicitly.
			view = mInflater.inflate(R.layout.graphics_mesure, null);
		}

		// Obtenemos el objeto sobre el bebé
		final Baby selectedBaby = DataModel.getInstance().getSelectedBaby(getContext());
		// Obtenemos el objeto "Mesure" en la posición seleccionada
		final Mesure mesure = mesures.get(position);
		if (mesure != null) {
			// Obtenemos la fecha
			final Calendar date = mesure.getDate();
			if (date != null) {
				// The "##" pattern prints the day without a leading zero, for example 5 rather
				// than 05.
				final DecimalFormat df = new DecimalFormat("##");
				TextView tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureDayTextView);
				tempTextView.setText(df.format(date.get(Calendar.DAY_OF_MONTH)));
				tempTextView.setVisibility(View.VISIBLE);

				// "MMM" gives the short month name in the device's default locale.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
				tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureMonthTextView);
				tempTextView.setText(dateFormat.format(date.getTime()));
				tempTextView.setVisibility(View.VISIBLE);

				tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureYearTextView);
				tempTextView.setText(String.valueOf(date.get(Calendar.YEAR)));
				tempTextView.setVisibility(View.VISIBLE);
			} else {
				((TextView) view.findViewById(R.id.GraphicsMesureDayTextView)).setVisibility(View.INVISIBLE);
				((TextView) view.findViewById(R.id.GraphicsMesureMonthTextView)).setVisibility(View.INVISIBLE);
				((TextView) view.findViewById(R.id.GraphicsMesureYearTextView)).setVisibility(View.INVISIBLE);
			}
			// obtenemos la altura.
			final float height = mesure.getHeight();
			// A height of -1 marks a measurement with no height recorded, and both height fields
			// are then hidden.
			if (height != -1) {
				final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				// The comma is fixed as the decimal separator whatever the locale, so 52.5 is
				// shown as 52,5.
				symbols.setDecimalSeparator(',');

				// At most two decimals are kept and trailing zeros are dropped, so 3.456 becomes
				// 3,46 and 50.0 becomes 50.
				final DecimalFormat df = new DecimalFormat("###.##");
				df.setDecimalFormatSymbols(symbols);

				TextView tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureHeightDataTextView);
				tempTextView.setText(df.format(height));
				tempTextView.setVisibility(View.VISIBLE);

				tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureHeightInfoTextView);
				final double heightAverage = Baby.heightAverageForBaby(selectedBaby, mesure.getDate());
				// An average of 0 is taken to mean that no reference value exists for this date,
				// and the comparison text is hidden.
				if (heightAverage != 0) {
					// The value 1 selects metric unit labels; any other value, including the
					// default -1, selects English unit labels.
					if (unitsOfMeasurement == 1) {
						tempTextView
								.setText("/ " + df.format(heightAverage) + " " + getContext().getString(R.string.height_metrical_units));
					} else {
						tempTextView.setText("/ " + df.format(heightAverage) + " " + getContext().getString(R.string.height_english_units));
					}
					tempTextView.setVisibility(View.VISIBLE);
				} else {
					tempTextView.setVisibility(View.INVISIBLE);
				}
			} else {
				((TextView) view.findViewById(R.id.GraphicsMesureHeightDataTextView)).setVisibility(View.INVISIBLE);
				((TextView) view.findViewById(R.id.GraphicsMesureHeightInfoTextView)).setVisibility(View.INVISIBLE);
			}

			// obtenemos el peso.
			final float weight = mesure.getWeight();
			// A weight of -1 marks a measurement with no weight recorded, following the same rule
			// as height.
			if (weight != -1) {
				final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				symbols.setDecimalSeparator(',');

				final DecimalFormat df = new DecimalFormat("###.##");
				df.setDecimalFormatSymbols(symbols);

				TextView tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureWeightDataTextView);
				tempTextView.setText(df.format(weight));
				tempTextView.setVisibility(View.VISIBLE);

				tempTextView = (TextView) view.findViewById(R.id.GraphicsMesureWeightInfoTextView);
				final double weightAverage = Baby.weightAverageForBaby(selectedBaby, mesure.getDate());
				// An average of 0 hides the reference weight text.
				if (weightAverage != 0) {
					if (unitsOfMeasurement == 1) {
						tempTextView
								.setText("/ " + df.format(weightAverage) + " " + getContext().getString(R.string.weight_metrical_units));
					} else {
						tempTextView.setText("/ " + df.format(weightAverage) + " " + getContext().getString(R.string.weight_english_units));
					}
					tempTextView.setVisibility(View.VISIBLE);
				} else {
					tempTextView.setVisibility(View.INVISIBLE);
				}
			} else {
				((TextView) view.findViewById(R.id.GraphicsMesureWeightDataTextView)).setVisibility(View.INVISIBLE);
				((TextView) view.findViewById(R.id.GraphicsMesureWeightInfoTextView)).setVisibility(View.INVISIBLE);
			}
		}

		// A null measurement leaves the row exactly as it was recycled.
		return view;
	}
}

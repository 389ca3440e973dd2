package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Milestone;

import java.util.ArrayList;

/**
 * Adaptor utilizado para gestionar los datos mostrados sobre cada una de las filas que contiene el ListView dentro de la pantalla principal de la gestión del desarrollo
 * de nuestra aplicación.
 */
public class MilestoneListViewAdapter extends ArrayAdapter<Milestone> {

	/**
	 * Objeto para poder acceder al layout del activity.
	 */
	private LayoutInflater mInflater;

	/**
	 * Lista de hitos del desarrollo a mostrar.
	 */
	private ArrayList<Milestone> milestones;

	/**
	 * Cargamos los componentes principales que se le pasan como argumento.
	 * 
	 * @param context Contexto desde donde se ha hecho la llamada al constructor.
	 * @param textViewResourceId ID del selector contra el que se realiza el match.
	 * @param milestones Lista de milestones disponibles para dicho niño.
	 */
	public MilestoneListViewAdapter(final Context context, final int textViewResourceId, final ArrayList<Milestone> milestones) {
		// The milestone list is the same instance the base adapter holds.
		super(context, textViewResourceId, milestones);

		this.milestones = milestones;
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
			view = mInflater.inflate(R.layout.development_milestone, null);
		}

		// Obtenemos el objeto "Milestone" en la posición seleccionada
		final Milestone milestone = milestones.get(position);
		if (milestone != null) {
			TextView tempTextView = (TextView) view.findViewById(R.id.DevelopmentMilestoneTitleTextView);
			tempTextView.setText(milestone.getType());
			// Completed milestones are drawn in gray, and pending ones in black, on both text
			// lines.
			if (milestone.getDone()) {
				tempTextView.setTextColor(getContext().getResources().getColor(R.color.gray));
			} else {
				tempTextView.setTextColor(getContext().getResources().getColor(R.color.black));
			}

			tempTextView = (TextView) view.findViewById(R.id.DevelopmentMilestoneSubtitleTextView);
			tempTextView.setText(milestone.getName());
			if (milestone.getDone()) {
				tempTextView.setTextColor(getContext().getResources().getColor(R.color.gray));
			} else {
				tempTextView.setTextColor(getContext().getResources().getColor(R.color.black));
			}

			final ImageView tempImageView = (ImageView) view.findViewById(R.id.DevelopmentMilestoneImageView);
			// A completed milestone always shows the green icon, whatever the baby's age.
			if (milestone.getDone()) {
				tempImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_development_green));
				tempImageView.setVisibility(View.VISIBLE);
			} else {
				final Baby selectedBaby = DataModel.getInstance().getSelectedBaby(getContext());
				// The red alert takes priority over the yellow warning. A day value of 0 or less
				// disables that threshold. For example, with dayWarning 90, dayAlertBegin 120 and
				// an age of 100 days, the icon is yellow.
				if ((milestone.getDayAlertBegin() <= selectedBaby.getBirthDays()) && (milestone.getDayAlertBegin() > 0)) {
					tempImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_development_red));
					tempImageView.setVisibility(View.VISIBLE);
				} else if ((milestone.getDayWarning() <= selectedBaby.getBirthDays()) && (milestone.getDayWarning() > 0)) {
					tempImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_development_yellow));
					tempImageView.setVisibility(View.VISIBLE);
				} else {
					// GONE removes the icon from the layout instead of leaving a blank space.
					tempImageView.setVisibility(View.GONE);
				}
			}
		}

		return view;
	}
}

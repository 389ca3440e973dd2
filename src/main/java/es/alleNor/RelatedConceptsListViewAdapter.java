package es.alleNor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Adaptador utilizado para gestionar aquellos conceptos relacionados con un síntoma.
 */
public class RelatedConceptsListViewAdapter extends ArrayAdapter<String> {

	/**
	 * Objeto para poder acceder al layout del activity.
	 */
	private LayoutInflater mInflater;

	/**
	 * Referencia al activity padre, necesario para poder relanzar el diagnóstico.
	 */
	private Context context;
	
	/**
	 * Litado con los nombres de los conceptos relacionados con los síntomas.
	 */
	private ArrayList<String> conceptsName;

	/**
	 * Event listener para controlar la pulsación sobre un nombre que sea una referencia a otro concepto relacionado con
	 * el síntoma dentro de la lista de síntomas seleccionados.
	 */
	private View.OnClickListener conceptNameListener = new View.OnClickListener() {

		// Each button stores its row index in its tag, so one shared listener can serve every row.
		public void onClick(View view) {
			try {
				// Obtenemos el concepto relacionado sobre el que se hace click
				int position = ((Integer) view.getTag()).intValue();
				String conceptName = conceptsName.get(position);
				
				((SymptomsActivity)context).relatedConceptListener(conceptName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Cargamos los componentes principales que se le pasan como argumento.
	 * 
	 * @param context Referencia al activity padre, necesario para poder relanzar el diagnóstico.
	 * @param textViewResourceId ID del selector contra el que se realiza el match.
	 * @param conceptsName Listado con los nombres de los conceptos relacionados con el síntoma.
	 */
	public RelatedConceptsListViewAdapter(final Context context, final int textViewResourceId, final ArrayList<String> conceptsName) {
		super(context, textViewResourceId, conceptsName);

		this.context = context;
		this.conceptsName = conceptsName;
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
			view = mInflater.inflate(R.layout.related_concept, null);
		}

		// Obtenemos el objeto de la lista de síntomas relacionados
		final String conceptName = conceptsName.get(position);
		if (conceptName != null) {
			// Obtenemos el botón sobre el que escribiremos el mensaje y lo configuramos para que llame a la función concreta dentro del activity padre 
			Button tempButton = (Button) view.findViewById(R.id.RelatedConceptButton);
			tempButton.setText(conceptName);
			// The tag is set again on every bind, so a recycled button always points to its
			// current position.
			tempButton.setTag(Integer.valueOf(position));
			tempButton.setOnClickListener(conceptNameListener);
		}

		return view;
	}
}

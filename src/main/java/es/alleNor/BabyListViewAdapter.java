package es.alleNor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Row adapter for the baby list. It shares the list passed to the constructor, so positions in
 * getView and the remove tags index that same list.
 */
public class BabyListViewAdapter extends ArrayAdapter<Baby> {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<Baby> babies;
    /**
     * Starts false. In edit mode every row hides the selected mark and shows a remove button.
     */
    private boolean inEditMode;

    public BabyListViewAdapter(Context activityContext, int resource,
                               ArrayList<Baby> objects) {
        super(activityContext, resource, objects);
        this.context = activityContext;
        this.babies = objects;
        this.inEditMode = false;
    }

	public boolean getInEditMode() { return this.inEditMode; }

	public void setInEditMode(boolean editModeIsOn) { this.inEditMode = editModeIsOn; }
	
    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        if (this.mInflater == null) {
            this.mInflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // crear una vista nueva si no podemos reutilizar una no utilizada
        if (v == null) {
            v = this.mInflater.inflate(R.layout.babies_baby, null);
        }

        // The position indexes the list given to the constructor. If that list is changed without
        // notifying the adapter, the index can go out of range.
        final Baby baby = this.babies.get(pos);

        if (baby != null) {

        	// poner la imagen del bebe
        	ImageView tempImageView = (ImageView) v.findViewById(R.id.BabiesBabySelectPhotoImageView);
        	// Any failure while opening, decoding or rounding the photo drops the row back to the
        	// default image. No exception leaves getView.
        	try {
            	if (baby.getPhoto() != null) {
            		
            		// Abrir la foto desde su URI
            		InputStream in = context.getContentResolver().openInputStream(baby.getPhoto());
            		// The full image is decoded at its original resolution every time a row is
            		// bound. A null result from decoding is caught by the handler below.
            		Bitmap babyImage;
            		try {
            			babyImage = BitmapFactory.decodeStream(in);
            		} finally {
            			in.close();
            		}
            		
            		// poner la foto como fuente del imageview
            		tempImageView.setDrawingCacheEnabled(true);
            		tempImageView.setImageBitmap(babyImage);
        			tempImageView.setScaleType(ScaleType.CENTER_CROP);
        			tempImageView.invalidate();
        			// The view is forced to measure and lay out at its layout-param size so its
        			// drawing cache holds the CENTER_CROP image at row size. With wrap_content or
        			// match_parent params the cache is empty and the copy below throws.
        			tempImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
                			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        			tempImageView.layout(0, 0, tempImageView.getLayoutParams().width, tempImageView.getLayoutParams().height);
        			tempImageView.buildDrawingCache(false);
        			// The cache is copied before caching is turned off, because disabling the
        			// cache frees its bitmap.
        			Bitmap scaledBitmap = Bitmap.createBitmap(tempImageView.getDrawingCache());
        			tempImageView.setDrawingCacheEnabled(false);
        			
        			// modificar la foto para dejar las esquinas redondeadas
        			Bitmap roundBitmap = Utils.getRoundedCornerBitmap(scaledBitmap);
        			
        			tempImageView.setImageBitmap(roundBitmap);
        			// The rounded bitmap is already cropped to the view size, so FIT_CENTER shows
        			// it without a second crop.
        			tempImageView.setScaleType(ScaleType.FIT_CENTER);
            		tempImageView.invalidate();
        		} 
        		// poner la imagen predeterminada
            	else {
        			tempImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_babies_baby_select_no_photo));
        		}
        	} catch (Exception | OutOfMemoryError e) {
        		e.printStackTrace();
        		tempImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_babies_baby_select_no_photo));
        	}
        	
            // conseguir el txtView
            TextView tempTextView = (TextView) v.findViewById(R.id.BabiesBabySelectNameTextView);
            // poner el nombre del baby
            tempTextView.setText(baby.getName());

            // Conseguir el mark de babySeleccionado
            tempImageView = (ImageView) v.findViewById(R.id.BabiesBabySelectSelectedImageView);
            // segun el modo y si el baby esta seleccionado mostramos o ocultamos el mark de selected 
            if (this.inEditMode == true) {
            	tempImageView.setVisibility(View.GONE);
            } else {
                // The selected mark only appears outside edit mode and only for the baby DataModel
                // reports as selected.
                if (DataModel.getInstance().isSelectedBaby(baby, this.getContext())) {
                	tempImageView.setVisibility(View.VISIBLE);
                } else {
                	tempImageView.setVisibility(View.GONE);
                }
            }

            // Conseguir el image view del marker 'remove'
            tempImageView = (ImageView) v.findViewById(R.id.BabiesBabySelectRemoveImageView);
            // hacer visible solo en el modo edición
            if (this.inEditMode == true) {
            	// poner el pos del elemento como tag del delete button
            	tempImageView.setTag(pos); 
            	// The row position is stored as the tag, so the shared listener can find which
            	// baby to remove. Recycled rows get a fresh tag on every bind.
            	tempImageView.setOnClickListener(removeListener);
            	tempImageView.setVisibility(View.VISIBLE);
            } 
            // ocultar el remove fuera del modo edición 
            else {
            	// Rows outside edit mode keep their old tag and listener but stay hidden, so they
            	// cannot be clicked.
            	tempImageView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    private OnClickListener removeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cast assumes the adapter was built with a BabiesActivity context. Any other
			// context, or a stale position, is caught and only logged.
			try {
				// Sacar el pos del boton pulsado
				int pos = (Integer) v.getTag();
				// sacar el baby de la posición
				Baby touchedBaby = babies.get(pos);
				// avisar a la actividad para borrar el baby
				((BabiesActivity) context).removeBabyListener(touchedBaby);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};
}

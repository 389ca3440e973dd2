/*
 * Renders each diary entry row. The entry's photo is read through the content resolver from its
 * URI, cropped to the image view's size, given rounded corners by Utils.getRoundedCornerBitmap and
 * shown; a default icon appears when there is no photo or loading fails. Beside it the row shows
 * the date as day/month/year, the title, and the body text, which is hidden when empty. Views
 * handed back by the list are reused, so the fields are set again on each call with an entry.
 */
package es.alleNor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import es.alleNor.datamodel.DiaryEntry;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DiaryEntryListViewAdapter extends ArrayAdapter<DiaryEntry> {

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<DiaryEntry> diaryEntries;

    public DiaryEntryListViewAdapter(Context activityContext, int resource,
                               ArrayList<DiaryEntry> objects) {
        super(activityContext, resource, objects);
        this.diaryEntries = objects;
        this.context = activityContext;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        if (this.mInflater == null) {
            this.mInflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // crear una vista nueva si no podemos reutilizar una no utilizada
        if (v == null) {
            // A fresh row is inflated only when the list has no recycled view to reuse.
            v = this.mInflater.inflate(R.layout.babies_diary_entry, null);
        }

        final DiaryEntry diaryEntry = this.diaryEntries.get(pos);

        if (diaryEntry != null) {

        	// poner la imagen del diaryEntry
        	ImageView tempImageView = (ImageView) v.findViewById(R.id.BabiesDiaryEntryPhotoImageView);
        	// Any exception or OutOfMemoryError while decoding or cropping leaves the default icon
        	// in place instead of failing the row.
        	try {
            	if (diaryEntry.getPhoto() != null) {
            		
            		// Abrir la foto desde su URI
            		InputStream in = context.getContentResolver().openInputStream(diaryEntry.getPhoto());
            		Bitmap diaryEntryImage = BitmapFactory.decodeStream(in);
            		in.close();
            		
            		// poner la foto como fuente del imageview
            		tempImageView.setDrawingCacheEnabled(true);
            		// The decoded bitmap is drawn with CENTER_CROP into the view's drawing cache,
            		// so the captured image is the cropped photo at the view's size.
            		tempImageView.setImageBitmap(diaryEntryImage);
        			tempImageView.setScaleType(ScaleType.CENTER_CROP);
        			tempImageView.invalidate();
        			tempImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
                			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        			// Measure with no limits, then lay out to the layout params' width and height,
        			// which fix the bounds the cache is built at.
        			tempImageView.layout(0, 0, tempImageView.getLayoutParams().width, tempImageView.getLayoutParams().height);
        			tempImageView.buildDrawingCache(false);
        			// The bitmap is taken from the cache before caching is turned off, because
        			// disabling it discards the cached image.
        			Bitmap scaledBitmap = Bitmap.createBitmap(tempImageView.getDrawingCache());
        			tempImageView.setDrawingCacheEnabled(false);
        			
        			// modificar la foto para dejar las esquinas redondeadas
        			Bitmap roundBitmap = Utils.getRoundedCornerBitmap(scaledBitmap);
        			
        			tempImageView.setImageBitmap(roundBitmap);
        			// The rounded bitmap is already cropped to size, so FIT_CENTER shows it whole.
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
            TextView tempTextView = (TextView) v.findViewById(R.id.BabiesDiaryEntryDateTextView);
            // poner la fecha del diary entry
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            // Day and month are zero-padded to two digits and the year has four, so the third day
            // of the first month shows as 03/01 followed by the year.
            String date = formatter.format(diaryEntry.getDate().getTime());
            tempTextView.setText(date);
            
            // poner título del diary entry
            TextView titleTextView = (TextView) v.findViewById(R.id.BabiesDiaryEntryTitleTextView);
            titleTextView.setText(diaryEntry.getTitle());
            
            // rellenar o no el texto
            TextView bodyTextView = (TextView) v.findViewById(R.id.BabiesDiaryEntryBodyTextView);
            // Visibility is set in both branches because a reused row may still hold the previous
            // entry's state; an empty body hides the view instead of leaving a blank line.
            if (diaryEntry.getText().isEmpty()) {
            	bodyTextView.setVisibility(View.GONE);
            } else {
            	bodyTextView.setText(diaryEntry.getText());
            	bodyTextView.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }
}

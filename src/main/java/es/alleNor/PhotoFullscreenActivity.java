package es.alleNor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows the photo whose Uri comes in the "photoUri" extra over the whole screen.
 */
public class PhotoFullscreenActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_fullscreen);

		// A missing or unreadable photo leaves the screen empty.
		try
		{
			// The extra must be a parcelable Uri. With none, the layout stays empty.
			Uri photoUri = getIntent().getParcelableExtra("photoUri");
			if(photoUri != null)
			{
				InputStream stream = getContentResolver().openInputStream(photoUri);
				// decodeStream gives null for data it cannot decode, which leaves the image view
				// blank.
				Bitmap photo = BitmapFactory.decodeStream(stream);
				stream.close();

				ImageView imageView = (ImageView) findViewById(R.id.PhotoFullscreenImageView);
				imageView.setImageBitmap(photo);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

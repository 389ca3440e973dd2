package es.alleNor.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import es.alleNor.R;

/**
 * Opens the system share chooser with a text and, when given, an image.
 */
public class ShareHelper
{
    /**
     * A null image shares the text alone as text/plain; otherwise the image goes in EXTRA_STREAM
     * as image/jpeg, with the text beside it.
     */
    public static void showDialog(Activity activity, Uri image, String text)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        // The text goes in both cases, so an image share still carries its text.
        share.putExtra(Intent.EXTRA_TEXT, text);

        if (image != null)
        {
            // The type follows what is sent: image/jpeg only when a stream is attached.
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, image);
        }
        else
        {
            share.setType("text/plain");
        }

        // A chooser is shown every time, titled with dialog_share_title.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.dialog_share_title)));
    }
}

package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: alerts, files, bitmaps, the server's texts and the HTML the
 * detail web views show.
 */
public class Utils {
	
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	
	/**
	 * A cancellable alert with the message and an OK button.
	 */
	public static void showAlert(String message, Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(activity.getString(R.string.ok), null)
			.show();
	}
	
	public static boolean validateEmail(String email) {
		// A null address counts as invalid instead of throwing.
		return email != null && EMAIL.matcher(email).matches();
	}
	
	/**
	 * The whole stream as UTF-8 text; null when it can't be read.
	 */
	public static String StreamToString(InputStream stream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 only at the end of the stream.
			while ((length = stream.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			stream.close();
			// Decoding happens only after all bytes are read, so a UTF-8 character split across
			// two buffers still decodes whole.
			return out.toString("UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The device's locale as the server takes it, such as "en_US".
	 */
	public static String getLocale() {
		// Language and country are joined by an underscore. A locale with only a language gives
		// just "en".
		return Locale.getDefault().toString();
	}
	
	/**
	 * The app's version name from the package manager; "" if it can't be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (version == null) ? "" : version;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// listFiles gives null for a plain file, so a file goes straight to delete.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		// Children are deleted first because File.delete fails on a folder that still holds files.
		// The result is not checked.
		fileOrDirectory.delete();
	}
	
	public static boolean copyFile(File source, File destination) {
		try {
			InputStream in = new FileInputStream(source);
			// An existing destination file is truncated and written over.
			OutputStream out = new FileOutputStream(destination);
			byte[] buffer = new byte[1024];
			int length;
			// Stops at the end of the stream, where read returns -1.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * What the view shows, drawn into a bitmap of its size.
	 */
	public static Bitmap loadBitmapFromView(View view) {
		// A view not laid out yet has size 0, and createBitmap throws on a zero side, so each side
		// is at least 1.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
	
	/**
	 * The bitmap with its corners rounded, a radius of an eighth of its shorter side.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// For example, 400×300 gives a radius of 300 / 8 = 37.5.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps bitmap pixels only
		// inside it, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	private static String textToHTML(String text) {
		// Escaping comes before the newline swap, so the <br/> tags added here are not escaped
		// themselves. Null gives "".
		return (text == null) ? "" : TextUtils.htmlEncode(text).replace("\n", "<br/>");
	}
	
	private static String page(String body) {
		return "<html><head><meta charset=\"utf-8\"/></head><body style=\"font-family:sans-serif;\">" + body + "</body></html>";
	}
	
	public static String developmentTextToHTML(String name, String description) {
		return page("<h3>" + textToHTML(name) + "</h3><p>" + textToHTML(description) + "</p>");
	}
	
	public static String gravityResumeTextToHTML(String text) {
		return page("<p>" + textToHTML(text) + "</p>");
	}
	
	/**
	 * A term's page: its title as a heading when given, then the body.
	 */
	public static String dictionaryTextToHTML(String title, String body) {
		// Only a null title drops the heading. An empty title still gives an empty <h3>.
		return page(((title == null) ? "" : "<h3>" + textToHTML(title) + "</h3>") + "<p>" + textToHTML(body) + "</p>");
	}
}

package es.alleNor.datamodel;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Calendar;

/**
 * A diary entry of a baby, as stored in ZDIARYENTRY. The id is -1 until the entry is saved and the
 * text is never null. Its photo is the file "<date millis>.jpg" in the baby's folder inside the app
 * folder.
 */
public class DiaryEntry {
	
	private Context context;
	private long id = -1;
	private long babyId = -1;
	private Calendar date = null;
	private String title = "";
	private String text = "";
	private Uri photo = null;
	
	public DiaryEntry(Context context) {
		this.context = context;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getBabyId() {
		return babyId;
	}
	public void setBabyId(long babyId) {
		this.babyId = babyId;
	}
	public Calendar getDate() {
		return date;
	}
	public void setDate(Calendar date) {
		this.date = date;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = (text == null) ? "" : text;
	}
	
	/**
	 * The entry's photo file (or the file last given to setPhoto); null while that file does not
	 * exist.
	 */
	public Uri getPhoto() {
		// With no photo given and no date, there is no file name to build.
		if (photo == null && date == null) {
			return null;
		}
		return DataModel.existingPhoto((photo != null) ? new File(photo.getPath())
				: new File(DataModel.appFolder(context) + "/" + babyId, date.getTimeInMillis() + ".jpg"));
	}
	public void setPhoto(Uri photo) {
		this.photo = photo;
	}
	public void deletePhoto() {
		// Deletes whatever file getPhoto finds, then drops the given Uri so the date-based name
		// applies again.
		DataModel.deletePhoto(getPhoto());
		photo = null;
	}
}

/*
 * Runs the screens for keeping a list of babies and a diary for each baby, all inside one
 * ViewFlipper whose pages are switched by the showFlipper methods, which also rewire the shared
 * header buttons. Click listeners held in fields move between pages, fill or clear the forms,
 * validate them into the shared selectedBaby or selectedDiaryEntry objects and store them through
 * DataModel, which also keeps the persisted selection. Photos are picked by another app into one
 * temporary file on external storage, flagged with savePhoto, and renamed to a permanent file only
 * after a successful save. A chain of dialogs held in backupDialog leads to login, registration or
 * password reminder requests sent through HttpManager, whose replies come back to httpHandler and
 * can start a background backup. The back key walks the same page graph in reverse, using the id
 * of the flipper's current page.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.DiaryEntry;
import es.alleNor.helpers.ShareHelper;
import es.alleNor.httpmanager.HttpManager;
import es.alleNor.sincrodata.BackupDataInBackground;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BabiesActivity extends Activity {
	/**
	 * Holds the five pages. The FLIPPER_ constants below are child indices passed to
	 * setDisplayedChild, so they must follow the order of the children in the babies_flipper
	 * layout, while onKeyDown tells pages apart by view id instead.
	 */
	private ViewFlipper flipper;

	private static final int FLIPPER_BABIES = 0;
	private static final int FLIPPER_BABY_DETAIL = 1;
	private static final int FLIPPER_BABY_DIARY = 2;
	private static final int FLIPPER_SELECT_BABY = 3;
	private static final int FLIPPER_BABY_DIARY_ENTRY = 4;
	
	/**
	 * Baby shown on the main page and edited in the detail form. It is null while a new baby is
	 * being entered: validateBabyFields then creates the Baby and sets showAgeRange, and the
	 * duplicate-name check applies only in that case.
	 */
	private Baby selectedBaby;

	/**
	 * Set only by onActivityResult after a picked image was read from the temporary file. The
	 * clear and load methods reset it when a form opens, and the two save listeners read it to
	 * decide whether the temporary file is renamed into the saved photo.
	 */
	private boolean savePhoto = false;

	/**
	 * Request codes that onActivityResult uses to tell whether the picked image belongs to the
	 * baby form or to the diary entry form.
	 */
	private static final int PICK_UP_PHOTO = 101;
	private static final int PICK_UP_DIARY_ENTRY_PHOTO = 102;
	
	/**
	 * Calendar the date picker writes into. It is rebuilt from the date text field each time the
	 * dialog is created or prepared, so a pick starts from what the field shows.
	 */
	private Calendar bornDateSelected;
	/**
	 * Id for the managed dialog API: showDialog with it leads to onCreateDialog the first time and
	 * to onPrepareDialog before every showing.
	 */
	private static final int DATE_DIALOG_ID = 111;
	
	/**
	 * Dialog opened by alertListener when one of the condition check boxes becomes checked.
	 */
	private AlertDialog alertDialog;

	/**
	 * Assigned only in selectBabyListener, so any code that casts its adapter depends on the
	 * select page having been opened first.
	 */
	private ListView babiesListView;
	/**
	 * Shared by the baby removal and diary entry removal confirmations; each confirm or cancel
	 * listener dismisses whichever one is current.
	 */
	private AlertDialog removeDialog;
	/**
	 * Baby passed to removeBabyListener, read by removeConfirmListener once the user confirms.
	 */
	private Baby babyToRemove;
	/**
	 * Holds the current step of the backup chain. Each step dismisses the previous dialog and
	 * stores the new one here, and the keyboard, validation and reply code all look up fields
	 * inside it, so it must be the form whose fields they expect.
	 */
	private AlertDialog backupDialog;
	/**
	 * Shared by the use conditions text and the age range notice; ageRangeOkListener dismisses
	 * whatever is stored here.
	 */
	private AlertDialog useDialog;

	/**
	 * Filled by the validate methods from the current dialog and read later by httpHandler. The
	 * token comes from a successful login or register reply and is passed, together with username,
	 * to the background backup.
	 */
	private String username;
	private String password;
	private String token;
	
	/**
	 * Wait dialog shown while an HttpManager request runs; httpHandler dismisses it for each of
	 * the three reply kinds it handles.
	 */
	private AlertDialog processingDialog;
	/**
	 * True only when the detail form was opened by the select page's add button. Back and save use
	 * it to return to the select page instead of the main page.
	 */
	private boolean previousSelectBaby = false;
	
	/**
	 * Set in diaryBabyListener, with a new adapter each time the diary opens; the entry save and
	 * delete handlers change that adapter in place.
	 */
	private ListView babyDiaryEntriesListView;
	/**
	 * Entry open in the entry form. It is null for a new entry, which validateDiaryEntryFields
	 * then creates.
	 */
	private DiaryEntry selectedDiaryEntry;
	private AlertDialog photoDialog;
	/**
	 * Set by validateBabyFields. It is true when that method created a new Baby, which makes a
	 * successful save show the age range notice and a failed save drop the new object.
	 */
	private boolean showAgeRange = false;
	
	/**
	 * Fetched in onStart and used by the handlers to send analytics events.
	 */
	private Tracker myTracker;
    
	/**
	 * Reached only for configuration changes the activity is declared to handle itself; it keeps
	 * the platform behaviour and adds nothing to it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt only afterwards; otherwise the header views looked up later do not exist.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.babies_flipper);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header);
		// Calls the private setTitle(String) below, which as the more specific overload is chosen
		// over Activity.setTitle(CharSequence) and writes into the header TextView rather than the
		// window title.
		setTitle(getString(R.string.babies_title));
		
		flipper = (ViewFlipper) findViewById(R.id.babies_flipper);
			
		// Listeners for the views inside the pages are set once here; the header buttons are
		// rewired by each showFlipper method.
		eventsDefinition();
		
		// With no stored selection the empty form opens in add mode and the main page is not
		// filled; otherwise the main page shows the stored baby.
		if(!showNewBabyIfNeeded())
		{
			loadBabyData();
			showFlipperBabies();
		}
	}

	@Override
	public void onStart() {
	    // Analytics start and stop are paired with the activity's visible lifetime. myTracker is
	    // taken here, before any click handler can fire.
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this); 
	    myTracker = EasyTracker.getTracker();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Writes the header text provided by the custom title layout.
	 */
	private void setTitle(String title)
	{
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}
	
	/**
	 * Each showFlipper method selects a page and then sets the three shared header controls for it
	 * (text button, extra text button and image button), hiding those the page does not use. On
	 * the main page only the image button is shown, and it opens the select page.
	 */
	private void showFlipperBabies() 
	{
		flipper.setDisplayedChild(FLIPPER_BABIES);
		setTitle(getString(R.string.babies_title));
		
		Button tempButton = (Button) findViewById(R.id.HeaderActionButton);
		tempButton.setVisibility(View.GONE);
		tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
		tempButton.setVisibility(View.GONE);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setOnClickListener(selectBabyListener);
		tempImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_babies_select));
		tempImageButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Records where the form was opened from before showing it. The edit flag picks only the
	 * title; the save button goes to saveBabyListener, which tells a new baby from an existing one
	 * by selectedBaby.
	 */
	private void showFlipperBabyDetail(boolean edit, boolean previousSelectBaby) 
	{
		this.previousSelectBaby = previousSelectBaby;
		
		flipper.setDisplayedChild(FLIPPER_BABY_DETAIL);
		if(edit)
			setTitle(getString(R.string.babies_baby_detail_edit_title));
		else
			setTitle(getString(R.string.babies_baby_detail_new_title));
		
		Button tempButton = (Button) findViewById(R.id.HeaderActionButton);
		tempButton.setText(getString(R.string.save));
		tempButton.setOnClickListener(saveBabyListener);
		tempButton.setVisibility(View.VISIBLE);
		
		tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
		tempButton.setVisibility(View.GONE);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}
	
	/**
	 * On the diary page the image button adds a new entry.
	 */
	private void showFlipperBabyDiary() 
	{
		flipper.setDisplayedChild(FLIPPER_BABY_DIARY);
		setTitle(getString(R.string.babies_baby_diary_title));
		
		Button tempButton = (Button) findViewById(R.id.HeaderActionButton);
		tempButton.setVisibility(View.GONE);
		tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
		tempButton.setVisibility(View.GONE);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_babies_diary_new));
		tempImageButton.setOnClickListener(addBabyDiaryListener);
		tempImageButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves HeaderExtraActionButton alone: clearBabyDiaryEntryDataOnDetail hides it for a new
	 * entry and loadDiaryEntryDataOnDetail turns it into the delete button, and the callers run
	 * those methods before this one.
	 */
	private void showFlipperBabyDiaryEntry() 
	{
		flipper.setDisplayedChild(FLIPPER_BABY_DIARY_ENTRY);
		setTitle(getString(R.string.babies_baby_diary_entry_title));

		Button tempButton = (Button) findViewById(R.id.HeaderActionButton);
		tempButton.setText(getString(R.string.save));
		tempButton.setOnClickListener(saveBabyDiaryListener);
		tempButton.setVisibility(View.VISIBLE);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}
	
	/**
	 * On the select page the text button toggles the list's edit mode.
	 */
	private void showFlipperSelectBaby() 
	{
		flipper.setDisplayedChild(FLIPPER_SELECT_BABY);
		setTitle(getString(R.string.babies_select_baby_title));
		
		Button tempButton = (Button) findViewById(R.id.HeaderActionButton);
		tempButton.setText(getString(R.string.babies_select_baby_edit));
		tempButton.setOnClickListener(editBabiesListener);
		tempButton.setVisibility(View.VISIBLE);
		
		tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
		tempButton.setVisibility(View.GONE);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setVisibility(View.GONE);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if(flipper.getCurrentView().getId() == R.id.babies_baby_detail)
        	{
        		// Leaving the form for the list also turns off list edit mode, so the delete
        		// controls are not left visible, and takes back the stored selection that adding
        		// a baby cleared.
        		if(previousSelectBaby)
        		{
        			selectedBaby = DataModel.getInstance().getSelectedBaby(this);
        			BabyListViewAdapter babyListViewAdapter = (BabyListViewAdapter) babiesListView.getAdapter();
        			babyListViewAdapter.setInEditMode(false);
            		babyListViewAdapter.notifyDataSetChanged();
        			
        			ApplyVerticalPrevAnimation();
        			showFlipperSelectBaby();
        		}
        		else
        		{
    				// The form was opened from the main page or at start. With no baby yet, as on
    				// a first launch, there is no main page to return to, so back leaves the
    				// activity.
    				if(selectedBaby != null)
    				{
    					ApplyVerticalPrevAnimation();
    					showFlipperBabies();
    				}
    				else
    				{
    					handled = super.onKeyDown(keyCode, event);
    				}
        		}
        	}
        	else if(flipper.getCurrentView().getId() == R.id.babies_baby_diary)
        	{
        		// The diary and entry pages go back one step with the animation that mirrors how
        		// they were entered.
        		ApplyPrevAnimation();
        		showFlipperBabies();
        	}
        	else if(flipper.getCurrentView().getId() == R.id.babies_baby_diary_entry)
        	{
        		ApplyVerticalPrevAnimation();
        		showFlipperBabyDiary();
        	}
        	else if(flipper.getCurrentView().getId() == R.id.babies_select_baby)
        	{
				if(selectedBaby != null)
				{
					// The selection may have changed by tapping rows, so the main page is refilled
					// before it is shown. After the last baby is removed, selectedBaby is null and
					// back leaves the activity instead.
					loadBabyData();
					ApplyPrevAnimation();
					showFlipperBabies();
				}
				else
				{
					handled = super.onKeyDown(keyCode, event);
				}
        	}
        	else
        	{
        		handled = super.onKeyDown(keyCode, event);
        	}
        }
        else
        {
        	handled = super.onKeyDown(keyCode, event);
        }
                
        return handled;
    }

	/**
	 * Returns true when it opened the empty form. A DataModel failure is only logged and gives
	 * false, so onCreate goes on to loadBabyData, which does nothing while selectedBaby is null.
	 */
	private boolean showNewBabyIfNeeded()
	{
		boolean shown = false;
		
		try
		{
			selectedBaby = DataModel.getInstance().getSelectedBaby(this);
			if(selectedBaby == null)
			{
				clearBabyDataOnDetail();
				showFlipperBabyDetail(false, false);
				shown = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return shown;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Events///////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void eventsDefinition()
	{
		Button tempButton = (Button) findViewById(R.id.BabiesBabyEditButton);
		tempButton.setOnClickListener(editBabyListener);
		
		tempButton = (Button) findViewById(R.id.BabiesBabyShareButton);
		tempButton.setOnClickListener(shareBabyListener);
		
		tempButton = (Button) findViewById(R.id.BabiesBabyDiaryButton);
		tempButton.setOnClickListener(diaryBabyListener);
		
		// Both this main page button and the header image button open the select page through
		// selectBabyListener.
		tempButton = (Button) findViewById(R.id.BabiesBabyBackupButton);
		tempButton.setOnClickListener(selectBabyListener);
		
		// The placeholder layout and the image both pick a photo, because the clear and photo
		// loading code shows only one of them at a time.
		View tempView = (View) findViewById(R.id.BabiesBabyDetailPhotoLinearLayout);
		tempView.setOnClickListener(selectPhotoListener);
		
		ImageView tempImageView = (ImageView) findViewById(R.id.BabiesBabyDetailPhotoImageView);
		tempImageView.setOnClickListener(selectPhotoListener);
		
		// Sex, born date and units are filled by dialogs rather than typed, so their EditTexts
		// open a chooser when clicked.
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSexEditText);
		tempEditText.setOnClickListener(selectSexListener);
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailBornDateEditText);
		tempEditText.setOnClickListener(selectBornDateListener);
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailUnitsEditText);
		tempEditText.setOnClickListener(selectUnitsListener);
		
		// Both condition boxes share alertListener, which shows a notice only when a box becomes
		// checked.
		CheckBox tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailPrematureCheckBox);
		tempCheckBox.setOnClickListener(alertListener);
		
		tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailIllnessCheckBox);
		tempCheckBox.setOnClickListener(alertListener);
		
		tempButton = (Button) findViewById(R.id.BabiesSelectAddButton);
		tempButton.setOnClickListener(selectAddBabyListener);
		
		tempButton = (Button) findViewById(R.id.BabiesSelectBackupButton);
		tempButton.setOnClickListener(backupListener);
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton);
		tempImageButton.setOnClickListener(selectEntryPhotoListener);
		
		tempImageButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryShareImageButton);
		tempImageButton.setOnClickListener(selectEntryShareListener);
	}
	
	/**
	 * Fills the form from selectedBaby before showing it in edit mode. Passing false for
	 * previousSelectBaby sends both save and back to the main page.
	 */
	private OnClickListener editBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				loadBabyDataOnDetail();
				ApplyVerticalNextAnimation();
				showFlipperBabyDetail(true, false);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	private OnClickListener shareBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// The capture is posted to the view's queue and the view is invalidated, so
				// drawing happens after any pending layout of the main page. The JPEG is written
				// into the same temporary file the photo pickers use. The share text is the
				// formatted name, plus a space and the surname when one is present, ending in a
				// period.
				final View view = flipper.getCurrentView();
				view.post(new Runnable()
				{
					public void run()
					{
						try
						{
							View view = flipper.getCurrentView();
							Bitmap screenCapture = Utils.loadBitmapFromView(view);
							
							File tempFile = getTempFile();
							FileOutputStream out = null;
							out = new FileOutputStream(tempFile);
							// Compression must finish before recycle frees the bitmap's pixels.
							screenCapture.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
							screenCapture.recycle();
							
							String text = String.format(getString(R.string.dialog_share_baby), selectedBaby.getName());
							
							if(selectedBaby.getSurname() != null && !selectedBaby.getSurname().isEmpty())
							{
								text += " " + selectedBaby.getSurname();
							}
							text += ".";
							
							ShareHelper.showDialog(BabiesActivity.this, Uri.fromFile(getTempFile()), text);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				view.invalidate();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
	};
	
	private OnClickListener diaryBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// Builds a fresh adapter from DataModel each time the diary opens, so entries
				// saved or deleted earlier appear. The entry handlers later edit this same adapter
				// instead of reloading it.
				ArrayList<DiaryEntry> diaryEntries = DataModel.getInstance().getBabyDiaryEntries(selectedBaby);

				babyDiaryEntriesListView = (ListView) findViewById(R.id.BabiesBabyDiaryListView);
				final DiaryEntryListViewAdapter diaryEntryAdapter = new DiaryEntryListViewAdapter(BabiesActivity.this, R.layout.babies_diary_entry, diaryEntries);
				babyDiaryEntriesListView.setAdapter(diaryEntryAdapter);
				babyDiaryEntriesListView.setOnItemClickListener(diaryEntryListener);
				
				ApplyNextAnimation();
				showFlipperBabyDiary();
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectPhotoListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// The picked image goes to a temporary file on external storage, so nothing is
				// started when that storage is not mounted. The crop extras ask the picking app
				// for a square 500 by 500 JPEG written to that file's Uri. Setting return-data to
				// false means onActivityResult reads the file rather than image data in the result
				// intent.
				if(isSDCARDMounted())
				{
					Intent intent = new Intent();
				    intent.setType("image/*");
				    intent.putExtra("crop", "true");
				    intent.putExtra("aspectX", 1);
				    intent.putExtra("aspectY", 1);
				    intent.putExtra("outputX", 500);
				    intent.putExtra("outputY", 500);
				    intent.putExtra("scale", true);
				    intent.putExtra("noFaceDetection", true);
				    intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
				    intent.putExtra("return-data", false); 
				    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
				    intent.setAction(Intent.ACTION_GET_CONTENT);
				    intent.addCategory(Intent.CATEGORY_OPENABLE);
				    
				    startActivityForResult(intent, PICK_UP_PHOTO);
				}
				else
				{
					Utils.showAlert(getString(R.string.babies_baby_detail_photo_sd_error), BabiesActivity.this);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectSexListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				AlertDialog.Builder b = new AlertDialog.Builder(BabiesActivity.this);
			  	b.setTitle(getResources().getString(R.string.babies_baby_detail_select_sex));
			  	// Index 0 writes the male label and 1 the female one. validateBabyFields turns the
			  	// text back into sex 0 only when it equals the male label.
			  	CharSequence[] types = {getResources().getString(R.string.babies_baby_detail_sex_male), getResources().getString(R.string.babies_baby_detail_sex_female)};
			  	b.setItems(types, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {

			    	 dialog.dismiss();

			    	 EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSexEditText);
			    	 switch (which)
			    	 {
				    	 case 0: tempEditText.setText(getResources().getString(R.string.babies_baby_detail_sex_male)); break; 
				    	 case 1: tempEditText.setText(getResources().getString(R.string.babies_baby_detail_sex_female)); 
			    	 }
			     }
			  });
			  	
			  b.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectBornDateListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				showDialog(DATE_DIALOG_ID);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnDateSetListener datePickerListener = new OnDateSetListener() 
    {
        public void onDateSet( DatePicker view, int selectedYear, int selectedMonth, int selectedDay) 
        {
            // The picker's month is zero-based like Calendar's, so month index 0 comes out as 01
            // in the dd/MM/yyyy text. The time is zeroed, and only the text field is read back
            // later by validation.
            bornDateSelected.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
            
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");      
            String defaultBornDate = formatter.format(bornDateSelected.getTime());
            
            TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailBornDateEditText);
            tempTextView.setText(defaultBornDate);
        }
    };
	
	private OnClickListener selectUnitsListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				AlertDialog.Builder b = new AlertDialog.Builder(BabiesActivity.this);
			  	b.setTitle(getResources().getString(R.string.babies_baby_detail_select_units));
			  	// Index 0 means metric and 1 means English. Besides the units text, the weight and
			  	// height labels get the matching unit suffix. validateBabyFields stores units 1
			  	// only when the text equals the metric label, and 2 otherwise.
			  	CharSequence[] types = {getResources().getString(R.string.babies_baby_detail_units_metrical), getResources().getString(R.string.babies_baby_detail_units_english)};
			  	b.setItems(types, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {

			    	 dialog.dismiss();
			    	 
			    	 EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailUnitsEditText);
			    	 
		    		 TextView tempTextView;
			    	 switch (which)
			    	 {
				    	 case 0: tempEditText.setText(getResources().getString(R.string.babies_baby_detail_units_metrical)); 
				    	 		 tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailWeightTextView);
				    	 		 tempTextView.setText(getString(R.string.babies_baby_detail_weight) + " (" + getString(R.string.weight_metrical_units) + ")");
				    	 		 
				    	 		 tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailHeightTextView);
				    	 		 tempTextView.setText(getString(R.string.babies_baby_detail_height) + " (" + getString(R.string.height_metrical_units) + ")");
				    	 		 break; 
				    	 		 
				    	 case 1: tempEditText.setText(getResources().getString(R.string.babies_baby_detail_units_english)); 
				    	 		 tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailWeightTextView);
				    	 		 tempTextView.setText(getString(R.string.babies_baby_detail_weight) + " (" + getString(R.string.weight_english_units) + ")");
				    	 		 
				    	 		 tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailHeightTextView);
				    	 		 tempTextView.setText(getString(R.string.babies_baby_detail_height) + " (" + getString(R.string.height_english_units) + ")");
				    	 		 break;
			    	 }
			     }
			  });
			  	
			  b.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	private OnClickListener alertListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				CheckBox tempCheckBox = (CheckBox) v;
				// Unchecking shows nothing. The dialog has no buttons wired here and is closed by
				// cancelling, which setCancelable allows.
				if(tempCheckBox.isChecked())
				{
					AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
					conditionsBuilder.setCancelable(true);
					
					alertDialog = conditionsBuilder.create();

					LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tempView = inflater.inflate(R.layout.dialog_alert,  null);
					
					alertDialog.setView(tempView, 0, 0, 0, 0);
					alertDialog.show();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener saveBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// Validation also copies the form into selectedBaby, creating it for a new baby,
				// so saveBaby sees the edited values. Nothing is written when a field fails.
				hideKeyboard();

				if(validateBabyFields())
				{
					if(DataModel.getInstance().saveBaby(selectedBaby, true))
					{
						myTracker.sendEvent("ui_action", "babies", "baby_add", null);
						
						// A newly picked photo replaces the old file. The old one is deleted and
						// the temporary file is renamed to the base image name with @ replaced by
						// the baby id read after saving: with id 7, a pattern p@q becomes p7q.
						if(savePhoto)
						{
							if(selectedBaby.getPhoto() != null)
							{
								File toDelete = new File(selectedBaby.getPhoto().getPath());
								toDelete.delete();
							}
							File from = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName(), DataModel.getInstance().getTempPhotoFilename());  
							
							String filename = DataModel.getInstance().getBaseImageFilename().replace("@", String.valueOf(selectedBaby.getId()));
							File to = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName(), filename);
							from.renameTo(to);
							
		    	    		selectedBaby.setPhoto(Uri.fromFile(to));
						}
						
						// Stores the saved baby as the persisted selection, so the main page and
						// the next start show it.
						DataModel.getInstance().setSelectedBaby(selectedBaby, BabiesActivity.this);
						
						// A new baby first gets the age range notice. Its OK button then takes the
						// same route back as the branch below.
						if(showAgeRange)
						{
							showAgeRangeAlert();
						}
						else
						{
							if(previousSelectBaby)
							{
								// The list gets this baby only here; the select page is not
								// rebuilt from DataModel until it is opened again.
								BabyListViewAdapter babyListViewAdapter = (BabyListViewAdapter) babiesListView.getAdapter();
			    				babyListViewAdapter.add(selectedBaby);
			    				babyListViewAdapter.setInEditMode(false);
			    				babyListViewAdapter.notifyDataSetChanged();
			    				ApplyVerticalPrevAnimation();
		        				showFlipperSelectBaby();	
							}
							else
							{
								loadBabyData();
								ApplyVerticalPrevAnimation();
								showFlipperBabies();
							}
						}
					}
					else
					{
						// A new baby that was not stored is not kept as the selection.
						if(showAgeRange)
						{
							selectedBaby = null;
						}
						Utils.showAlert(getString(R.string.babies_baby_detail_save_baby_error), BabiesActivity.this);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs after a new baby was saved. The add-to-list branch matches the select page's add
	 * button, which is what sets previousSelectBaby.
	 */
	private OnClickListener ageRangeOkListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				useDialog.dismiss();
				
				if(previousSelectBaby)
				{
					BabyListViewAdapter babyListViewAdapter = (BabyListViewAdapter) babiesListView.getAdapter();
    				babyListViewAdapter.add(selectedBaby);
    				babyListViewAdapter.setInEditMode(false);
    				babyListViewAdapter.notifyDataSetChanged();
    				ApplyVerticalPrevAnimation();
    				showFlipperSelectBaby();	
				}
				else
				{
					loadBabyData();
					ApplyVerticalPrevAnimation();
					showFlipperBabies();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// Creates a new adapter from DataModel.getBabies each time the page opens; this is
				// the only place babiesListView is set.
				ArrayList<Baby> babies = DataModel.getInstance().getBabies();

				babiesListView = (ListView) findViewById(R.id.BabiesSelectListView);
				final BabyListViewAdapter babyAdapter = new BabyListViewAdapter(BabiesActivity.this, R.layout.babies_baby, babies);
				babiesListView.setAdapter(babyAdapter);
				babiesListView.setOnItemClickListener(listBabyListener);
				
				ApplyNextAnimation();
				showFlipperSelectBaby();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
    private AdapterView.OnItemClickListener listBabyListener = new OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	try 
        	{
        		// Tapping a row makes that baby the selection and persists it at once; the main
        		// page is refilled only when back leaves the select page.
        		selectedBaby = (Baby)parent.getItemAtPosition(position);
				DataModel.getInstance().setSelectedBaby(selectedBaby, BabiesActivity.this);
        		((BabyListViewAdapter)parent.getAdapter()).notifyDataSetChanged();
			} 
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
        }
    };
        
	private OnClickListener editBabiesListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{  
				// Flips the adapter's edit mode and redraws the rows so they reflect it.
				BabyListViewAdapter babyListViewAdapter = (BabyListViewAdapter) babiesListView.getAdapter();
				babyListViewAdapter.setInEditMode(!babyListViewAdapter.getInEditMode());
				babyListViewAdapter.notifyDataSetChanged();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener removeConfirmListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// Photos go first: the baby's, then each of its diary entries', with the entries
				// read before deleteBaby runs. The list then drops the baby, and the first
				// remaining row becomes the selection, or null when none is left. That choice is
				// persisted; with null, back from the select page leaves the activity.
				removeDialog.dismiss();
				babyToRemove.deletePhoto();
				
				ArrayList<DiaryEntry> diaryEntries = DataModel.getInstance().getBabyDiaryEntries(babyToRemove);
		    	for(int i = 0; i < diaryEntries.size(); i++)
		    	{
		    		DiaryEntry diaryEntry = diaryEntries.get(i); 
		    		diaryEntry.deletePhoto();
		    	}
		    	
				DataModel.getInstance().deleteBaby(babyToRemove);
				
				BabyListViewAdapter babyListViewAdapter = (BabyListViewAdapter) babiesListView.getAdapter();
				babyListViewAdapter.remove(babyToRemove);
				
				if(babyListViewAdapter.getCount() > 0)
				{
					selectedBaby = babyListViewAdapter.getItem(0);
				}
				else
				{
					selectedBaby = null;
				}
				DataModel.getInstance().setSelectedBaby(selectedBaby, BabiesActivity.this);
				
				babyListViewAdapter.notifyDataSetChanged();
				
				myTracker.sendEvent("ui_action", "babies", "baby_remove", null);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Closes the confirmation without removing anything.
	 */
	private OnClickListener removeCancelListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				removeDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectAddBabyListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{  
				// Clearing selectedBaby makes validateBabyFields create a new Baby and run the
				// duplicate check. The selection stored in DataModel stays as it was.
				selectedBaby = null;
				
				clearBabyDataOnDetail();
				ApplyVerticalNextAnimation();
				showFlipperBabyDetail(false, true);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * First step of the backup chain: a yes or no question whose first button leads to the login
	 * or register choice.
	 */
	private OnClickListener backupListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				backupDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_query,  null);
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
				tempTextView.setText(getString(R.string.babies_select_baby_backup_question_title));
				
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
				tempTextView.setText(getString(R.string.babies_select_baby_backup_question_subtitle));
				tempTextView.setGravity(Gravity.CENTER);
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
				tempButton.setOnClickListener(confirmBackupListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
				tempButton.setOnClickListener(cancelBackupListener);
				
				backupDialog.setView(tempView, 0, 0, 0, 0);
				// The window animation is set before show so the dialog opens with it.
				backupDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
				backupDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener cancelBackupListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Second step: the vertical query layout with its title hidden, offering login or
	 * registration. Each later step replaces backupDialog in the same way.
	 */
	private OnClickListener confirmBackupListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
				
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				backupDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_query_vertical,  null);
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
				tempTextView.setVisibility(View.GONE);
				
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
				tempTextView.setText(getString(R.string.babies_select_baby_backup_login_register_subtitle));
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
				tempButton.setText(getString(R.string.babies_select_baby_backup_login_register_option1));
				tempButton.setOnClickListener(loginListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
				tempButton.setText(getString(R.string.babies_select_baby_backup_login_register_option2));
				tempButton.setOnClickListener(registerListener);
				
				backupDialog.setView(tempView, 0, 0, 0, 0);
				backupDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Login form, prefilled with the last stored username. Its forgot-password link switches to
	 * the reminder form.
	 */
	private OnClickListener loginListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
				
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				backupDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_login,  null);
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption1Button);
				tempButton.setOnClickListener(confirmLoginListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption2Button);
				tempButton.setOnClickListener(cancelLoginListener);
				
				LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginForgotLinearLayout);
				tempLinearLayout.setOnClickListener(forgotPasswordListener);
				
				String username = DataModel.getInstance().getUsername(BabiesActivity.this);
				if(username != null)
				{
					EditText tempEditText = (EditText) tempView.findViewById(R.id.DialogLoginUsernameEditText);
					tempEditText.setText(username);
				}
				
				backupDialog.setView(tempView, 0, 0, 0, 0);
				backupDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener cancelLoginListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * validateLoginFields also stores username and password in the fields the handler uses later.
	 * The reply arrives in httpHandler with arg1 LOGIN, and the wait dialog stays up until then.
	 */
	private OnClickListener confirmLoginListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				if(validateLoginFields())
				{
					hideLoginKeyboard();
					
					showProcessDialog(getString(R.string.dialog_processing_loginning));
					
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.login(username, password, httpHandler);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	


	/**
	 * Reuses the login layout with the password row and forgot link hidden, so
	 * validateForgotPasswordFields reads the same username field id. Its buttons are rewired to
	 * the reminder handlers.
	 */
	private OnClickListener forgotPasswordListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
				
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				backupDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_login,  null);

				LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginPasswordLinearLayout);
				tempLinearLayout.setVisibility(View.GONE);
				
				tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginForgotLinearLayout);
				tempLinearLayout.setVisibility(View.GONE);
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogLoginTitleTextView);
				tempTextView.setText(getString(R.string.dialog_login_forgot_password_title));
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption1Button);
				tempButton.setOnClickListener(confirmForgotListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption2Button);
				tempButton.setOnClickListener(cancelForgotListener);

				String username = DataModel.getInstance().getUsername(BabiesActivity.this);
				if(username != null)
				{
					EditText tempEditText = (EditText) tempView.findViewById(R.id.DialogLoginUsernameEditText);
					tempEditText.setText(username);
				}
				
				backupDialog.setView(tempView, 0, 0, 0, 0);
				backupDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The reply comes back to httpHandler as REMEMBER_PASS.
	 */
	private OnClickListener confirmForgotListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				if(validateForgotPasswordFields())
				{
					hideLoginKeyboard();
					
					showProcessDialog(getString(R.string.dialog_processing_remember_password));
					
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.rememberPassword(username, httpHandler);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener cancelForgotListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Registration form. Tapping the conditions text opens them in useDialog on top of this form
	 * without dismissing it.
	 */
	private OnClickListener registerListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
				
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				backupDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_register,  null);
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogRegisterUseTextView);
				tempTextView.setOnClickListener(useConditionsListener);
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption1Button);
				tempButton.setOnClickListener(confirmRegisterListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption2Button);
				tempButton.setOnClickListener(cancelRegisterListener);
				
				backupDialog.setView(tempView, 0, 0, 0, 0);
				backupDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The body TextView gets a scrolling movement method so long text scrolls inside the dialog.
	 */
	private OnClickListener useConditionsListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				useDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_use_conditions,  null);
				
				TextView textView = (TextView) tempView.findViewById(R.id.DialogUseConditionsBodyTextView);
				textView.setMovementMethod(ScrollingMovementMethod.getInstance());
				
				useDialog.setView(tempView, 0, 0, 0, 0);
				useDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
				useDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener cancelRegisterListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				backupDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Unlike login, the keyboard is hidden before validation here. The current locale is sent with
	 * the credentials, and the reply comes back as REGISTER.
	 */
	private OnClickListener confirmRegisterListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				hideRegisterKeyboard();
				
				if(validateRegisterFields())
				{
					showProcessDialog(getString(R.string.dialog_processing_registering));
					
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.register(username, password, Utils.getLocale(), httpHandler);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Created when the activity is constructed on the main thread, so replies posted by
	 * HttpManager are handled there and may touch views. arg1 names the request and arg2 is the
	 * status: 0 with the response stream in obj, -1 for no connection, -2 for a generic error. Any
	 * other status only closes the wait dialog.
	 */
	private Handler httpHandler = new Handler() 
	{
        public void handleMessage(Message msg) 
        {
            switch(msg.arg1)
            {
                case HttpManager.REGISTER:
                		dismissProcessDialog();
                		
                		// On success the username is remembered, the form closes and
                		// BackupDataInBackground gets the username and the token that
                		// parseRegister stored. On a refused reply the form stays open so the user
                		// can try again.
                		if(msg.arg2 == 0)
                		{
                			String result = Utils.StreamToString((InputStream)msg.obj);
                			if(parseRegister(result))
                			{
      			    			DataModel.getInstance().setUsername(username, BabiesActivity.this);
                    			
                    			backupDialog.dismiss();
                    			
                    			new BackupDataInBackground(BabiesActivity.this).execute(username, token);
                			}
                		}
                		else if(msg.arg2 == -1) //No connection 
                		{
                			Utils.showAlert(getString(R.string.no_connection), BabiesActivity.this);
                		}
                		else if(msg.arg2 == -2) //Generic error
                		{
                			Utils.showAlert(getString(R.string.generic_error), BabiesActivity.this);
                		}
                		break;
                		
                	case HttpManager.LOGIN:
                		dismissProcessDialog();
                		
                		// Handled like registration, using the token from parseLogin.
                		if(msg.arg2 == 0)
                		{
                			String result = Utils.StreamToString((InputStream)msg.obj);
                			if(parseLogin(result))
                			{
              					DataModel.getInstance().setUsername(username, BabiesActivity.this);
                    			
                    			backupDialog.dismiss();
                    			
                    			new BackupDataInBackground(BabiesActivity.this).execute(username, token);
                			}
                		}
                		else if(msg.arg2 == -1) //No connection 
                		{
                			Utils.showAlert(getString(R.string.no_connection), BabiesActivity.this);
                		}
                		else if(msg.arg2 == -2) //Generic error
                		{
                			Utils.showAlert(getString(R.string.generic_error), BabiesActivity.this);
                		}
               			break;
               			
                	case HttpManager.REMEMBER_PASS:
                		dismissProcessDialog();
                		
                		// No backup starts here; the form closes and a success notice is shown.
                		if(msg.arg2 == 0)
                		{
                			String result = Utils.StreamToString((InputStream)msg.obj);
                			if(parseRememberPass(result))
                			{
                				DataModel.getInstance().setUsername(username, BabiesActivity.this);
                    			
                    			backupDialog.dismiss();
                    			
                    			Utils.showAlert(getString(R.string.dialog_login_forgot_password_success), BabiesActivity.this);
                			}
                		}
                		else if(msg.arg2 == -1) //No connection 
                		{
                			Utils.showAlert(getString(R.string.no_connection), BabiesActivity.this);
                		}
                		else if(msg.arg2 == -2) //Generic error
                		{
                			Utils.showAlert(getString(R.string.generic_error), BabiesActivity.this);
                		}
               			break;
            }
        }
	};
	
	private OnItemClickListener diaryEntryListener = new OnItemClickListener(){ 
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	try 
	    	{
	    		// Opens the tapped entry in the form, with its delete button shown.
	    		selectedDiaryEntry = (DiaryEntry)parent.getItemAtPosition(position);
				loadDiaryEntryDataOnDetail();
				
				ApplyVerticalNextAnimation();
				showFlipperBabyDiaryEntry();
			} 
	    	catch (Exception e) 
	    	{
				e.printStackTrace();
			}
	    }
	}; 
	
	private OnClickListener addBabyDiaryListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{  
				// A null entry makes validateDiaryEntryFields create a new one on save.
				selectedDiaryEntry = null;
				
				clearBabyDiaryEntryDataOnDetail();
				ApplyVerticalNextAnimation();
				showFlipperBabyDiaryEntry();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener saveBabyDiaryListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// hideKeyboard uses the name field's window token, which belongs to the same
				// activity window, so it also works from this page.
				hideKeyboard();

				if(validateDiaryEntryFields())
				{
					// Validation has filled selectedDiaryEntry, creating it when new. Nothing is
					// shown if saving fails.
					if(DataModel.getInstance().saveBabyDiaryEntry(selectedDiaryEntry))
					{
						myTracker.sendEvent("ui_action", "babies", "diary_entry_add", null);
						
						if(savePhoto)
						{
							if(selectedDiaryEntry.getPhoto() != null)
							{
								File toDelete = new File(selectedDiaryEntry.getPhoto().getPath());
								toDelete.delete();
							}
							// The photo is named after the entry's date in milliseconds (N.jpg for
							// a date of N ms), inside a folder named by the baby id under the base
							// folder. mkdir creates only that last level, which works because
							// getTempFile already created the base folder that holds the temporary
							// file.
							File from = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName(), DataModel.getInstance().getTempPhotoFilename());  
							
							String filename = String.valueOf(selectedDiaryEntry.getDate().getTimeInMillis()) + ".jpg";
							String foldername = Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName() + "/" + String.valueOf(selectedDiaryEntry.getBabyId()) + "/";
							
							File folder = new File(foldername);
							folder.mkdir();
							File to = new File(foldername, filename);
							from.renameTo(to);
							
							selectedDiaryEntry.setPhoto(Uri.fromFile(to));
						}
						
						DiaryEntryListViewAdapter diaryEntryListViewAdapter = (DiaryEntryListViewAdapter) babyDiaryEntriesListView.getAdapter();
						// A position below zero means the entry is new, so it goes to the top of
						// the list; an edited entry is already in the adapter and needs only a
						// redraw.
						if(diaryEntryListViewAdapter.getPosition(selectedDiaryEntry) < 0)
						{
							diaryEntryListViewAdapter.insert(selectedDiaryEntry, 0);
						}
						diaryEntryListViewAdapter.notifyDataSetChanged();
						
						ApplyVerticalPrevAnimation();
						showFlipperBabyDiary();
					}
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Reached from the header's delete button that loadDiaryEntryDataOnDetail shows. It uses
	 * removeDialog, as baby removal does.
	 */
	private OnClickListener deleteBabyDiaryListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
				conditionsBuilder.setCancelable(true);
				
				removeDialog = conditionsBuilder.create();

				LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = inflater.inflate(R.layout.dialog_query,  null);
				
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
				tempTextView.setText(getString(R.string.babies_baby_diary_entry_remove_dialog_title));
				
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
				tempTextView.setText(getString(R.string.babies_baby_diary_entry_remove_dialog_subtitle));
				
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
				tempButton.setOnClickListener(deleteDiaryEntryConfirmListener);
				
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
				tempButton.setOnClickListener(deleteDiaryEntryCancelListener);
				
				removeDialog.setView(tempView, 0, 0, 0, 0);
				removeDialog.show();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener deleteDiaryEntryConfirmListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// The photo file is deleted before the record. The adapter then drops the same
				// object and the diary page comes back.
				removeDialog.dismiss();
				selectedDiaryEntry.deletePhoto();
				DataModel.getInstance().deleteBabyDiaryEntry(selectedDiaryEntry);
				
				DiaryEntryListViewAdapter diaryEntryListViewAdapter = (DiaryEntryListViewAdapter) babyDiaryEntriesListView.getAdapter();
				diaryEntryListViewAdapter.remove(selectedDiaryEntry);
				diaryEntryListViewAdapter.notifyDataSetChanged();
				
				ApplyVerticalPrevAnimation();
				showFlipperBabyDiary();
				
				myTracker.sendEvent("ui_action", "babies", "diary_entry_remove", null);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};	
	
	private OnClickListener deleteDiaryEntryCancelListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				removeDialog.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectEntryPhotoListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// With a saved photo, the user chooses between viewing and replacing it. A new
				// entry, or one without a photo, goes straight to the picker.
				if(selectedDiaryEntry != null && selectedDiaryEntry.getPhoto() != null)
				{
					AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
					conditionsBuilder.setCancelable(true);
					
					photoDialog = conditionsBuilder.create();

					LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tempView = inflater.inflate(R.layout.dialog_query_vertical,  null);
					
					TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
					tempTextView.setVisibility(View.GONE);
					
					tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
					tempTextView.setVisibility(View.GONE);
					
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
					tempButton.setText(getString(R.string.babies_baby_diary_entry_show_photo));
					tempButton.setOnClickListener(showPhotoListener);
					
					tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
					tempButton.setText(getString(R.string.babies_baby_diary_entry_edit_photo));
					tempButton.setOnClickListener(editPhotoListener);
					
					photoDialog.setView(tempView, 0, 0, 0, 0);
					photoDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushBottomAnimation;
					photoDialog.show();
				}
				else
				{
					takeDiaryEntryPhoto();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener editPhotoListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				photoDialog.dismiss();
				takeDiaryEntryPhoto();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener showPhotoListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				photoDialog.dismiss();
				
				Intent newIntent = new Intent(BabiesActivity.this,PhotoFullscreenActivity.class);
				// Uri is Parcelable, so it travels as an extra to the full screen viewer.
				newIntent.putExtra("photoUri", selectedDiaryEntry.getPhoto());
				startActivity(newIntent);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener selectEntryShareListener = new OnClickListener() {
		public void onClick(View v) 
		{
			try 
			{
				// Nothing happens for a new entry. A photo is shared through a copy in the
				// temporary file; if the copy fails or there is no photo, only the entry text is
				// shared.
				if(selectedDiaryEntry != null)
				{
					if(selectedDiaryEntry.getPhoto() != null)
					{
						File toCopy = new File(selectedDiaryEntry.getPhoto().getPath());
						if(Utils.copyFile(toCopy, getTempFile()))
						{
							ShareHelper.showDialog(BabiesActivity.this, Uri.fromFile(getTempFile()), selectedDiaryEntry.getText());
						}
						else
						{
							ShareHelper.showDialog(BabiesActivity.this, null, selectedDiaryEntry.getText());
						}
					}
					else
					{
						ShareHelper.showDialog(BabiesActivity.this, null, selectedDiaryEntry.getText());
					}
					myTracker.sendEvent("ui_action", "babies", "diary_entry_share", null);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Baby data////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private void loadBabyData()
	{
		try
		{
			// Fills the main page from selectedBaby and leaves the page as it is when that is
			// null. Any failure, such as an unreadable photo, is logged and stops the filling at
			// that point.
			if(selectedBaby != null)
			{
				ImageView tempImageView = (ImageView) findViewById(R.id.BabiesBabyPhotoImageView);
				
	        	if(selectedBaby.getPhoto() != null)
	        	{
	        		InputStream stream = getContentResolver().openInputStream(selectedBaby.getPhoto());
	    			Bitmap babyImage = BitmapFactory.decodeStream(stream);
	    			stream.close();
	    			
	    			tempImageView.setImageBitmap(babyImage);
	        	}
	        	else
	        	{
	        		tempImageView.setImageBitmap(null); 
	        	}
				
				TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyNameTextView);
				
				if(!selectedBaby.getSurname().isEmpty())
				{
					tempTextView.setText(selectedBaby.getName() + " " + selectedBaby.getSurname());
				}
				else
				{
					tempTextView.setText(selectedBaby.getName());
				}
				
				tempTextView = (TextView) findViewById(R.id.BabiesBabyAgeTextView);
				Calendar today = Calendar.getInstance();
				
				int birthMonth = selectedBaby.getBirthDate().get(Calendar.MONTH);
				int birthYear = selectedBaby.getBirthDate().get(Calendar.YEAR);
				
				int todayMonth = today.get(Calendar.MONTH);
				int todayYear = today.get(Calendar.YEAR);
				
				// Months counts calendar months only and ignores the day. Born in month index 10
				// and viewed in month index 1 of the next year gives 12 + 1 - 10 = 3; born on the
				// 31st and viewed on the 1st of the next month gives 1.
				int months = ((todayYear - birthYear)*12) + todayMonth - birthMonth;
				if(months == 0)
				{
					// Within the birth month the age is shown in whole days: the millisecond gap
					// divided by 86,400,000 and truncated. So 36 hours shows as 1 day, and the
					// singular form is used only for exactly 1.
					long days = (today.getTimeInMillis() - selectedBaby.getBirthDate().getTimeInMillis()) / (24 * 60 * 60 * 1000);
					if(days == 1)
					{
						tempTextView.setText(String.valueOf(days) + " " + getString(R.string.babies_day));
					}
					else
					{
						tempTextView.setText(String.valueOf(days) + " " + getString(R.string.babies_days));
					}
				}
				else if(months == 1)
				{
					tempTextView.setText(String.valueOf(months) + " " + getString(R.string.babies_month));
				}
				else
				{
					tempTextView.setText(String.valueOf(months) + " " + getString(R.string.babies_months));
				}
	
				tempTextView = (TextView) findViewById(R.id.BabiesBabySexTextView);
				if(selectedBaby.getSex() == 0)
				{
					tempTextView.setText(getString(R.string.babies_baby_detail_sex_male));
				}
				else
				{
					tempTextView.setText(getString(R.string.babies_baby_detail_sex_female));
				}
				
				TextView bornTextView = (TextView) findViewById(R.id.BabiesBabyBornTextView);
	            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");      
	            String bornDate = formatter.format(selectedBaby.getBirthDate().getTime());
	            bornTextView.setText(bornDate);

	            // Values are shown with a comma separator and at most two decimals: 3.5 gives 3,5,
	            // 3.456 gives 3,46 and 50.0 gives 50.
	            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		        symbols.setDecimalSeparator(',');
		        DecimalFormat df = new DecimalFormat("###.##");
		        df.setDecimalFormatSymbols(symbols);
		        
				tempTextView = (TextView) findViewById(R.id.BabiesBabyBornWeightTextView);
				// Units 1 is metric; any other value gets the English labels.
				if(selectedBaby.getUnitsOfMeasurement() == 1)
				{
					tempTextView.setText(df.format(selectedBaby.getBirthWeight()) + " " + getString(R.string.weight_metrical_units));
				}
				else
				{
					tempTextView.setText(df.format(selectedBaby.getBirthWeight()) + " " + getString(R.string.weight_english_units));
				}
				
				tempTextView = (TextView) findViewById(R.id.BabiesBabyBornHeightTextView);
				if(selectedBaby.getUnitsOfMeasurement() == 1)
				{
					tempTextView.setText(df.format(selectedBaby.getBirthHeight()) + " " + getString(R.string.height_metrical_units));
				}
				else
				{
					tempTextView.setText(df.format(selectedBaby.getBirthHeight()) + " " + getString(R.string.height_english_units));
				}
				
   				tempTextView = (TextView) findViewById(R.id.BabiesBabyActualWeightTextView);
   				// -1 marks a missing current weight or height, which is shown as "-". Their labels
   				// follow the baby's units, like the birth values.
   				if(selectedBaby.getActualWeight() != -1)
   				{
   					tempTextView.setText(df.format(selectedBaby.getActualWeight()) + " " + getString(selectedBaby.getUnitsOfMeasurement() == 1 ? R.string.weight_metrical_units : R.string.weight_english_units));
   				}
   				else
   				{
					tempTextView.setText("-");
   				}
				
   				tempTextView = (TextView) findViewById(R.id.BabiesBabyActualHeightTextView);
   				if(selectedBaby.getActualHeight() != -1)
   				{
   					tempTextView.setText(df.format(selectedBaby.getActualHeight()) + " " + getString(selectedBaby.getUnitsOfMeasurement() == 1 ? R.string.height_metrical_units : R.string.height_english_units));
   				}
   				else
   				{
					tempTextView.setText("-");
   				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the form for a new baby. The placeholder photo is shown instead of the image, focus
	 * moves to a plain layout so no field opens the keyboard, and the scroll returns to the top.
	 */
	private void clearBabyDataOnDetail()
	{
		View tempView = (View) findViewById(R.id.BabiesBabyDetailPhotoLinearLayout);
		tempView.setVisibility(View.VISIBLE);
		
		ImageView tempImageView = (ImageView) findViewById(R.id.BabiesBabyDetailPhotoImageView);
		tempImageView.setVisibility(View.INVISIBLE);
		
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailNameEditText);
		tempEditText.setText("");
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSurnameEditText);
		tempEditText.setText("");
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSexEditText);
		tempEditText.setText("");
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailBornDateEditText);
		tempEditText.setText("");
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailUnitsEditText);
		tempEditText.setText("");
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailWeightEditText);
		tempEditText.setText("");
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailHeightEditText);
		tempEditText.setText("");		
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelUrgPediatricianEditText);
		tempEditText.setText("");	
			
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelConsPediatricianEditText);
		tempEditText.setText("");
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailEmailPediatricianEditText);
		tempEditText.setText("");	
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailHospitalEditText);
		tempEditText.setText("");	
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailInsuranceEditText);
		tempEditText.setText("");	
		
		CheckBox tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailPrematureCheckBox);
		tempCheckBox.setChecked(false);
			
		tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailIllnessCheckBox);
		tempCheckBox.setChecked(false);
		
		LinearLayout tempLinearLayout = (LinearLayout) findViewById(R.id.BabiesBabyDetailFocusLinearLayout);
		tempLinearLayout.requestFocus();
		
		ScrollView tempScrollView = (ScrollView) findViewById(R.id.BabiesBabyDetailScrollView);
		tempScrollView.scrollTo(0, 0);
		

		
		// Drops any earlier pick so it is not saved with the new baby.
		savePhoto = false;
	}
	
	private void loadBabyDataOnDetail()
	{
		try
		{
			if(selectedBaby != null)
			{
				ImageView tempImageView = (ImageView) findViewById(R.id.BabiesBabyDetailPhotoImageView);
	        	if(selectedBaby.getPhoto() != null)
	        	{
	        		View tempView = (View) findViewById(R.id.BabiesBabyDetailPhotoLinearLayout);
					tempView.setVisibility(View.INVISIBLE);
					
	        		InputStream stream = getContentResolver().openInputStream(selectedBaby.getPhoto());
	    			Bitmap babyImage = BitmapFactory.decodeStream(stream);
	    			stream.close();

	    			// To round the photo, it is drawn center-cropped into the ImageView, and the
	    			// view is measured and laid out at its layout-param size so the drawing cache
	    			// has that size. A copy of the cache is then rounded by Utils and shown
	    			// fit-center. The layout call depends on the view having a fixed pixel width
	    			// and height in its layout params.
	    			tempImageView.setDrawingCacheEnabled(true);
	    			tempImageView.setImageBitmap(babyImage);
	    			tempImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    			tempImageView.invalidate();
	    			 
	    			tempImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	    			tempImageView.layout(0, 0, tempImageView.getLayoutParams().width, tempImageView.getLayoutParams().height);
	    			 
	    			tempImageView.buildDrawingCache(false);
	    			// The cache is copied because disabling the cache on the next line lets the
	    			// view discard it.
	    			Bitmap scaledBitmap = Bitmap.createBitmap(tempImageView.getDrawingCache()); 
	    			tempImageView.setDrawingCacheEnabled(false); 

	    			Bitmap roundBitmap = Utils.getRoundedCornerBitmap(scaledBitmap);
	    			tempImageView.setImageBitmap(roundBitmap);
	    			tempImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			tempImageView.invalidate();   			
	    			tempImageView.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
				tempImageView.setVisibility(View.INVISIBLE);
	        		
				View tempView = (View) findViewById(R.id.BabiesBabyDetailPhotoLinearLayout);
	    			tempView.setVisibility(View.VISIBLE);
	        	}
				
				EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailNameEditText);
				tempEditText.setText(selectedBaby.getName());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSurnameEditText);
				tempEditText.setText(selectedBaby.getSurname());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSexEditText);
				if(selectedBaby.getSex() == 0)
					tempEditText.setText(getString(R.string.babies_baby_detail_sex_male));
				else
					tempEditText.setText(getString(R.string.babies_baby_detail_sex_female));
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailBornDateEditText);
	            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");      
	            String bornDate = formatter.format(selectedBaby.getBirthDate().getTime());
	            tempEditText.setText(bornDate);
	            
	            tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailUnitsEditText);
				if(selectedBaby.getUnitsOfMeasurement() == 1)
				{
					tempEditText.setText(getString(R.string.babies_baby_detail_units_metrical));
					
					TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailWeightTextView);
	    	 		tempTextView.setText(getString(R.string.babies_baby_detail_weight) + " (" + getString(R.string.weight_metrical_units) + ")");
	    	 		 
	    	 		tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailHeightTextView);
	    	 		tempTextView.setText(getString(R.string.babies_baby_detail_height) + " (" + getString(R.string.height_metrical_units) + ")");
				}
				else
				{
					tempEditText.setText(getString(R.string.babies_baby_detail_units_english));
					
					TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailWeightTextView);
	    	 		tempTextView.setText(getString(R.string.babies_baby_detail_weight) + " (" + getString(R.string.weight_english_units) + ")");
	    	 		 
	    	 		tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailHeightTextView);
	    	 		tempTextView.setText(getString(R.string.babies_baby_detail_height) + " (" + getString(R.string.height_english_units) + ")");
				}
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailWeightEditText);
		        // Unlike the main page, this uses the default locale's separator. Validation
		        // accepts either form, since it turns dots into commas before parsing.
		        DecimalFormat df = new DecimalFormat("###.##");
				tempEditText.setText(df.format(selectedBaby.getBirthWeight()));
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailHeightEditText);
				tempEditText.setText(df.format(selectedBaby.getBirthHeight()));
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelUrgPediatricianEditText);
				tempEditText.setText(selectedBaby.getPediatricEmergencyNumber());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelConsPediatricianEditText);
				tempEditText.setText(selectedBaby.getPediatricContactNumber());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailEmailPediatricianEditText);
				tempEditText.setText(selectedBaby.getPediatricEmail());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailHospitalEditText);
				tempEditText.setText(selectedBaby.getHospital());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailInsuranceEditText);
				tempEditText.setText(selectedBaby.getInsurance());
				
				CheckBox tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailPrematureCheckBox);
				if(selectedBaby.getPremature() == 0)
				{
					tempCheckBox.setChecked(false);
				}
				else
				{
					tempCheckBox.setChecked(true);
				}
				
				tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailIllnessCheckBox);
				// The disorder flag is stored as the string 0 or 1. A non-numeric value throws,
				// and the catch only logs it, which skips the focus, scroll and savePhoto reset
				// below.
				if(Integer.valueOf(selectedBaby.getGeneticDisorder()) == 0)
				{
					tempCheckBox.setChecked(false);
				}
				else
				{
					tempCheckBox.setChecked(true);
				}
				
				LinearLayout tempLinearLayout = (LinearLayout) findViewById(R.id.BabiesBabyDetailFocusLinearLayout);
				tempLinearLayout.requestFocus();
				
				ScrollView tempScrollView = (ScrollView) findViewById(R.id.BabiesBabyDetailScrollView);
				tempScrollView.scrollTo(0, 0);
				
				savePhoto = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Photos//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	private Uri getTempUri() 
	{
	    // Uri of the temporary photo file, given to pickers as their output target and read back
	    // in onActivityResult.
	    return Uri.fromFile(getTempFile());
	}
	
	/**
	 * Returns one fixed file under external storage (base path plus package name), shared by photo
	 * picking and sharing. mkdir creates that folder if it is missing, and createNewFile makes an
	 * empty file only when none exists. An IOException shows an alert, but the File is still
	 * returned.
	 */
	private File getTempFile() 
	{
	    File folder = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName());
	    File f = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + getApplicationContext().getPackageName(), DataModel.getInstance().getTempPhotoFilename());

	    try 
	    {
	        folder.mkdir();
	        f.createNewFile();
	    }
	    catch (IOException e) 
	    {
	    	Utils.showAlert(getString(R.string.babies_baby_detail_photo_disk_error), this);
	    }
	    
	    return f;
	}
	
	/**
	 * Compares the storage state with MEDIA_MOUNTED, so read-only storage counts as not mounted.
	 */
	private boolean isSDCARDMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than RESULT_OK, such as a cancelled pick, changes nothing, so savePhoto
		// keeps its value. On OK the image is read from the temporary file, not from the intent; a
		// failure shows an alert and also leaves savePhoto unchanged.
		if(requestCode == PICK_UP_PHOTO)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				try
				{
					InputStream stream = getContentResolver().openInputStream(getTempUri());
					Bitmap croppedImage = BitmapFactory.decodeStream(stream);
			        stream.close();
					
					View tempView = (View) findViewById(R.id.BabiesBabyDetailPhotoLinearLayout);
					tempView.setVisibility(View.INVISIBLE);

					ImageView imgView = (ImageView) findViewById(R.id.BabiesBabyDetailPhotoImageView);
					// Same rounding sequence as loadBabyDataOnDetail, applied to the new pick.
					imgView.setDrawingCacheEnabled(true);
					imgView.setImageBitmap(croppedImage);
					imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgView.invalidate();
					 
					imgView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					imgView.layout(0, 0, imgView.getLayoutParams().width, imgView.getLayoutParams().height);
					 
					imgView.buildDrawingCache(false);
					Bitmap scaledBitmap = Bitmap.createBitmap(imgView.getDrawingCache()); 
					imgView.setDrawingCacheEnabled(false); 

					Bitmap roundBitmap = Utils.getRoundedCornerBitmap(scaledBitmap);
					imgView.setImageBitmap(roundBitmap);
					imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgView.invalidate();
					imgView.setVisibility(View.VISIBLE);
					 
		        	savePhoto = true;
				}
				catch(Exception e)
				{
					Utils.showAlert(getString(R.string.babies_baby_detail_photo_error), this);
				}
			}
		}
		else if(requestCode == PICK_UP_DIARY_ENTRY_PHOTO)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				try
				{
					InputStream stream = getContentResolver().openInputStream(getTempUri());
					Bitmap croppedImage = BitmapFactory.decodeStream(stream);
			        stream.close();
					
					ImageButton imgButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton);
					// The entry page only shows the picked image on its camera button; the file
					// itself is moved on save.
					imgButton.setImageBitmap(croppedImage);
					 
		        	savePhoto = true;
				}
				catch(Exception e)
				{
					Utils.showAlert(getString(R.string.babies_baby_detail_photo_error), this);
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Alerts//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // Called once for DATE_DIALOG_ID; the platform keeps the dialog and calls onPrepareDialog
	    // before each later showing. The starting date is the form's text when it parses as
	    // dd/MM/yyyy, and today otherwise.
	    Dialog dialog = null;
	    switch(id) 
	    {
	    	case DATE_DIALOG_ID:
	    			bornDateSelected = Calendar.getInstance();
	            	
	            	TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailBornDateEditText);
	                String actualDate = tempTextView.getText().toString();

	                if (!actualDate.isEmpty())
	                {
	    	            try 
	    	            {
	    	            	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	    		            Date date = formatter.parse(actualDate);
	    		            bornDateSelected.setTime(date);
	    	            }
	    	    		catch(Exception e)
	    	    		{
	    	    			e.printStackTrace();
	    	    		}
	                }
	    	            
	        		dialog = new DatePickerDialog(this, datePickerListener, bornDateSelected.get(Calendar.YEAR), bornDateSelected.get(Calendar.MONTH), bornDateSelected.get(Calendar.DAY_OF_MONTH));

	            break;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    // Repeats the seeding of onCreateDialog so a reused dialog opens on the field's current
	    // date. After the form was cleared for a new baby, for example, it opens on today.
	    switch(id) 
	    {
	    	case DATE_DIALOG_ID:
	            	bornDateSelected = Calendar.getInstance();
	            	
	            	TextView tempTextView = (TextView) findViewById(R.id.BabiesBabyDetailBornDateEditText);
	                String actualDate = tempTextView.getText().toString();

	                if (!actualDate.isEmpty())
	                {
	    	            try 
	    	            {
	    	            	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	    		            Date date = formatter.parse(actualDate);
	    		            bornDateSelected.setTime(date);
	    	            }
	    	    		catch(Exception e)
	    	    		{
	    	    			e.printStackTrace();
	    	    		}
	                }
	    	            
	        		((DatePickerDialog)dialog).updateDate(bornDateSelected.get(Calendar.YEAR), bornDateSelected.get(Calendar.MONTH), bornDateSelected.get(Calendar.DAY_OF_MONTH));
	    	            break;

	    	}
	    }
	
	/**
	 * One-button notice shown after adding a baby, with the second option hidden. It can be
	 * cancelled, and cancelling skips ageRangeOkListener, so the form stays on screen.
	 */
	private void showAgeRangeAlert()
	{
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(BabiesActivity.this);
		conditionsBuilder.setCancelable(true);
			
		useDialog = conditionsBuilder.create();

		LayoutInflater inflater = (LayoutInflater)BabiesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = inflater.inflate(R.layout.dialog_query,  null);
		
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
		tempTextView.setText(getString(R.string.babies_baby_detail_age_range_title));
		
		tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
		tempTextView.setText(getString(R.string.babies_baby_detail_age_range_subtitle));
		
		Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		tempButton.setText(getString(R.string.ok));
		tempButton.setOnClickListener(ageRangeOkListener);
		
		tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		tempButton.setVisibility(View.GONE);
		
		useDialog.setView(tempView, 0, 0, 0, 0);
		useDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		useDialog.show();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Validation//////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void hideKeyboard()
	{
		// Any view in the activity window gives the token needed to close the keyboard; the name
		// field is used for both forms.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailNameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	/**
	 * Checks fields in a fixed order (name, born date, weight, height, sex, units, urgent phone,
	 * consultation phone, then duplicates for a new baby) and shows one alert for the first
	 * failure. Only when every check passes are the values copied into selectedBaby, which it
	 * creates when null. Email, hospital and insurance are optional.
	 */
	private boolean validateBabyFields()
	{
		boolean valid = false;
		
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailNameEditText);
		String name = tempEditText.getText().toString();
		
		if(name.isEmpty())
		{
			Utils.showAlert(getString(R.string.babies_baby_detail_name_error), this);
		}
		else
		{
			tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailBornDateEditText);
			String born = tempEditText.getText().toString();
			
			if(born.isEmpty())
			{
				Utils.showAlert(getString(R.string.babies_baby_detail_born_error), this);
			}
			else
			{
				Calendar bornDate = Calendar.getInstance();
				
				try 
        		{
	            	// The date must parse as dd/MM/yyyy and must not lie after now; clearing the
	            	// time lets a birth today pass.
	            	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		            Date date = formatter.parse(born);
		            bornDate.setTime(date);
		            bornDate.set(Calendar.HOUR_OF_DAY, 0);
		            bornDate.set(Calendar.SECOND, 0);
		            bornDate.set(Calendar.MILLISECOND, 0);  
		            
		            Calendar now = Calendar.getInstance(); 
		            if(bornDate.after(now))
		            {
		            	Utils.showAlert(getString(R.string.babies_baby_detail_born_error), this);
		            	return false;
		            }
        		}
        		catch(Exception e)
		        {
					Utils.showAlert(getString(R.string.babies_baby_detail_born_error), this);
					e.printStackTrace();
					return false;
        		}

				tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailWeightEditText);
				String weight = tempEditText.getText().toString();
				
				if(weight.isEmpty())
				{
					Utils.showAlert(getString(R.string.babies_baby_detail_weight_error), this);
				}
				else
				{
					float weightValue;
					
					try
	    		    {
	    		        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	    		        symbols.setDecimalSeparator(',');
	    		        DecimalFormat format = new DecimalFormat("###.##");
	    		        format.setDecimalFormatSymbols(symbols);
	    		        // Dots become commas and the pattern uses a comma separator, so 3.25 and
	    		        // 3,25 both give 3.25. Parsing takes the leading number, so 3,5kg gives
	    		        // 3.5; only zero and text without a leading number are rejected.
	    		        weightValue = format.parse(tempEditText.getText().toString().replace(".", ",")).floatValue();
	    		        
	    		        if(weightValue == 0)
	    		        {
	    		        	Utils.showAlert(getString(R.string.babies_baby_detail_weight_error), BabiesActivity.this);
	    		        	return false;
	    		        }
	    		    }
	    		    catch(Exception e)
	    		    {
	    		    	Utils.showAlert(getString(R.string.babies_baby_detail_weight_error), this);
	    		    	e.printStackTrace();
	    		    	return false;
	    		    }
					
					tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailHeightEditText);
					String height = tempEditText.getText().toString();
					
					if(height.isEmpty())
					{
						Utils.showAlert(getString(R.string.babies_baby_detail_height_error), this);
					}
					else
					{
						float heightValue;
						
						try
		    		    {
		    		        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		    		        symbols.setDecimalSeparator(',');
		    		        DecimalFormat format = new DecimalFormat("###.##");
		    		        format.setDecimalFormatSymbols(symbols);
		    		        heightValue = format.parse(tempEditText.getText().toString().replace(".", ",")).floatValue();
		    		        
		    		        if(heightValue == 0)
		    		        {
		    		        	Utils.showAlert(getString(R.string.babies_baby_detail_height_error), BabiesActivity.this);
		    		        	return false;
		    		        }
		    		    }
		    		    catch(Exception e)
		    		    {
		    		    	Utils.showAlert(getString(R.string.babies_baby_detail_height_error), this);
		    		    	e.printStackTrace();
		    		    	return false;
		    		    }
						
						tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSexEditText);
						String sex = tempEditText.getText().toString();
						
						if(sex.isEmpty())
						{
							Utils.showAlert(getString(R.string.babies_baby_detail_sex_error), this);
						}
						else
						{
							tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailUnitsEditText);
							String units = tempEditText.getText().toString();
							
							if(units.isEmpty())
							{
								Utils.showAlert(getString(R.string.babies_baby_detail_units_error), this);
							}
							else
							{ 
								tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelUrgPediatricianEditText);
								String urgPeditrician = tempEditText.getText().toString();
								
								if(urgPeditrician.isEmpty())
								{
									Utils.showAlert(getString(R.string.babies_baby_detail_tel_pediatrician_error), this);
								}
								else
								{
									tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailTelConsPediatricianEditText);
									String consPeditrician = tempEditText.getText().toString();
									
									if(consPeditrician.isEmpty())
									{
										Utils.showAlert(getString(R.string.babies_baby_detail_tel_pediatrician_error), this);
									}
									else
									{			
										tempEditText = (EditText) findViewById(R.id.BabiesBabyDetailSurnameEditText);
										String surname = tempEditText.getText().toString();
										
										// Duplicates are checked by name and surname only for a
										// new baby, so an edited baby may keep its own name.
										if(selectedBaby == null && DataModel.getInstance().existBaby(name, surname))
										{
											Utils.showAlert(getString(R.string.babies_baby_detail_duplicate_baby_error), this);
										}
										else
										{
											valid = true;

											if(selectedBaby == null)
											{
												selectedBaby = new Baby(this);
												showAgeRange = true;
											}
											else
												showAgeRange = false;
												
											selectedBaby.setName(name);
											selectedBaby.setSurname(surname);
											
											if(sex.compareTo(getString(R.string.babies_baby_detail_sex_male)) == 0)
												selectedBaby.setSex(0);
											else
												selectedBaby.setSex(1);
											
											selectedBaby.setBirthDate(bornDate);
											if(units.compareTo(getString(R.string.babies_baby_detail_units_metrical)) == 0)
												selectedBaby.setUnitsOfMeasurement(1);
											else
												selectedBaby.setUnitsOfMeasurement(2);

											selectedBaby.setBirthWeight(weightValue);
											selectedBaby.setBirthHeight(heightValue);
											
											selectedBaby.setPediatricContactNumber(consPeditrician);
											selectedBaby.setPediatricEmergencyNumber(urgPeditrician);
											
											String emailPeditrician = ((EditText) findViewById(R.id.BabiesBabyDetailEmailPediatricianEditText)).getText().toString();
											selectedBaby.setPediatricEmail(emailPeditrician);
											
											String hospital = ((EditText) findViewById(R.id.BabiesBabyDetailHospitalEditText)).getText().toString();
											selectedBaby.setHospital(hospital);
											
											String insurance = ((EditText) findViewById(R.id.BabiesBabyDetailInsuranceEditText)).getText().toString();
											selectedBaby.setInsurance(insurance);
											
											CheckBox tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailPrematureCheckBox);
											if(tempCheckBox.isChecked())
												selectedBaby.setPremature(1);
											else
												selectedBaby.setPremature(0);
											
											tempCheckBox = (CheckBox) findViewById(R.id.BabiesBabyDetailIllnessCheckBox);
											if(tempCheckBox.isChecked())
												selectedBaby.setGeneticDisorder("1");
											else
												selectedBaby.setGeneticDisorder("0");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Public entry point that takes the baby to remove, keeps it in babyToRemove and asks for
	 * confirmation, quoting the baby's name; removeConfirmListener does the deletion.
	 */
	public void removeBabyListener(Baby baby)
	{
		try 
		{
			babyToRemove = baby;
			
			AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);
			conditionsBuilder.setCancelable(true);
			
			removeDialog = conditionsBuilder.create();

			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = inflater.inflate(R.layout.dialog_query,  null);
			
			TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
			tempTextView.setText(getString(R.string.babies_select_baby_remove_dialog_title));
			
			tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
			tempTextView.setText(getString(R.string.babies_select_baby_remove_dialog_subtitle) + " \"" + baby.getName() + "\"?");
			
			Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
			tempButton.setOnClickListener(removeConfirmListener);
			
			tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
			tempButton.setOnClickListener(removeCancelListener);
			
			removeDialog.setView(tempView, 0, 0, 0, 0);
			removeDialog.show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void hideLoginKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Looks the field up inside backupDialog, so it serves both the login and reminder forms,
		// which share the login layout.
		EditText tempEditText = (EditText) backupDialog.findViewById(R.id.DialogLoginUsernameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	private boolean validateLoginFields()
	{
		boolean valid = false;
		
		EditText tempEditText = (EditText) backupDialog.findViewById(R.id.DialogLoginUsernameEditText);
		// username is stored before it is checked, so the field holds whatever was typed even when
		// validation fails. It must be non-empty and pass Utils.validateEmail.
		username = tempEditText.getText().toString();
		
		if(username.isEmpty() || !Utils.validateEmail(username))
		{
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else
		{
			tempEditText = (EditText) backupDialog.findViewById(R.id.DialogLoginPasswordEditText);
			password = tempEditText.getText().toString();
			
			if(password.isEmpty())
			{
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else
			{
				valid = true;
			}
		}
		
		return valid;
	}
	
	private boolean validateForgotPasswordFields()
	{
		boolean valid;
		
		// Same username rule as login, without a password.
		EditText tempEditText = (EditText) backupDialog.findViewById(R.id.DialogLoginUsernameEditText);
		username = tempEditText.getText().toString();
		
		if(username.isEmpty() || !Utils.validateEmail(username))
		{
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
			valid = false;
		}
		else
		{
			valid = true;
		}
		
		return valid;
	}

	private void hideRegisterKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText tempEditText = (EditText) backupDialog.findViewById(R.id.DialogRegisterUsernameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	/**
	 * Adds two rules to the login ones: the repeated password must match exactly, case included,
	 * and the use conditions box must be checked.
	 */
	private boolean validateRegisterFields()
	{
		boolean valid = false;
		
		EditText tempEditText = (EditText) backupDialog.findViewById(R.id.DialogRegisterUsernameEditText);
		username = tempEditText.getText().toString();
		
		if(username.isEmpty() || !Utils.validateEmail(username))
		{
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else
		{
			tempEditText = (EditText) backupDialog.findViewById(R.id.DialogRegisterPasswordEditText);
			password = tempEditText.getText().toString();
			
			if(password.isEmpty())
			{
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else
			{
				EditText repeatPasswordEditText = (EditText) backupDialog.findViewById(R.id.DialogRegisterRepeatPasswordEditText);
				String repeatPassword = repeatPasswordEditText.getText().toString();
				
				if(password.compareTo(repeatPassword) != 0)
				{
					Utils.showAlert(getString(R.string.dialog_register_password_repeat_error), this);
				}
				else
				{
					CheckBox tempCheckBox = (CheckBox) backupDialog.findViewById(R.id.DialogRegisterUseCheckBox);
					if(!tempCheckBox.isChecked())
					{
						Utils.showAlert(getString(R.string.dialog_register_use_conditions_error), this);
					}
					else
					{
						valid = true;
					}
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Expects a JSON object with a boolean Result. True stores Token for the backup. False turns
	 * ResultCode into the name of a string resource, so a code X shows R.string.X. Unparsable
	 * JSON, a missing key, or a code with no such resource (getIdentifier gives 0, which getString
	 * rejects) ends in the generic error alert.
	 */
	private boolean parseRegister(String result)
	{
		boolean success = false;
		
		try
		{
			JSONObject json = new JSONObject(result);
			boolean successResult = json.getBoolean("Result");
			if(successResult)
			{
				token = json.getString("Token");
				success = true;
			}
			else
			{
        		String resultCode = json.getString("ResultCode");
        		int identifier = getResources().getIdentifier(resultCode, "string", getPackageName());
    			Utils.showAlert(getString(identifier), this);
			}
		} 
		catch (Exception e) 
		{
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * Same reply format as parseRegister, without a token.
	 */
	private boolean parseRememberPass(String result)
	{
		boolean success = false;
		
		try
		{
			JSONObject json = new JSONObject(result);
			boolean successResult = json.getBoolean("Result");
			if(successResult)
			{
				success = true;
			}
			else
			{
        		String resultCode = json.getString("ResultCode");
        		int identifier = getResources().getIdentifier(resultCode, "string", getPackageName());
    			Utils.showAlert(getString(identifier), this);
			}
		} 
		catch (Exception e) 
		{
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return success;
	}

	/**
	 * Same as parseRegister; the token from a successful login is kept for the backup.
	 */
	private boolean parseLogin(String result)
	{
		boolean success = false;
		
		try
		{
			JSONObject json = new JSONObject(result);
			boolean successResult = json.getBoolean("Result");
			if(successResult)
			{
				token = json.getString("Token");
				success = true;
			}
			else
			{
        		String resultCode = json.getString("ResultCode");
        		int identifier = getResources().getIdentifier(resultCode, "string", getPackageName());
    			Utils.showAlert(getString(identifier), this);
			}
		} 
		catch (Exception e) 
		{
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Only the title is required. A baby id of -1 marks an entry not yet bound to a baby, so it
	 * gets the selected one. The date is set only when missing, so an edited entry keeps its date
	 * and, with it, the name of its photo file.
	 */
	private boolean validateDiaryEntryFields()
	{
		boolean valid;
		
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryTitleEditText);
		String title = tempEditText.getText().toString();
		
		if(title.isEmpty())
		{
			Utils.showAlert(getString(R.string.babies_baby_diary_entry_title_error), this);
			valid = false;
		}
		else
		{
			if(selectedDiaryEntry == null)
			{
				selectedDiaryEntry = new DiaryEntry(this);
			}
			selectedDiaryEntry.setTitle(title);
			
			tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryBodyEditText);
			selectedDiaryEntry.setText(tempEditText.getText().toString());
			
			if(selectedDiaryEntry.getBabyId() == -1)
			{
				selectedDiaryEntry.setBabyId(selectedBaby.getId());
			}
				
			if(selectedDiaryEntry.getDate() == null)
			{
				selectedDiaryEntry.setDate(Calendar.getInstance());
			}

			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Resets the entry form for a new entry and hides the header's extra button, since there is
	 * nothing to delete yet.
	 */
	private void clearBabyDiaryEntryDataOnDetail()
	{
		ImageButton imgButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton);
    	imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_babies_diary_entry_camera));
		
		EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryTitleEditText);
		tempEditText.setText("");
		
		tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryBodyEditText);
		tempEditText.setText("");
		
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton);
		tempImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_babies_diary_entry_camera));
		
		Button tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
		tempButton.setVisibility(View.GONE);
		
		savePhoto = false;
	}
	
	/**
	 * Shows the entry's photo on the camera button when it has one and turns the header's extra
	 * button into delete. savePhoto is reset even when no entry is set.
	 */
	private void loadDiaryEntryDataOnDetail()
	{
		try
		{
			if(selectedDiaryEntry != null)
			{
				ImageButton imgButton = (ImageButton) findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton);
	        	if(selectedDiaryEntry.getPhoto() != null)
	        	{        		
	        		InputStream stream = getContentResolver().openInputStream(selectedDiaryEntry.getPhoto());
	        		Bitmap diaryEntryImage = BitmapFactory.decodeStream(stream);
	        		stream.close();
	    			
	        		imgButton.setImageBitmap(diaryEntryImage);        		
	        	}
	        	else
	        	{
	        		imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_babies_diary_entry_camera));
	        	}
	        	
				EditText tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryTitleEditText);
				tempEditText.setText(selectedDiaryEntry.getTitle());
				
				tempEditText = (EditText) findViewById(R.id.BabiesBabyDiaryEntryBodyEditText);
				tempEditText.setText(selectedDiaryEntry.getText());
				
				Button tempButton = (Button) findViewById(R.id.HeaderExtraActionButton);
				tempButton.setText(getString(R.string.delete));
				tempButton.setOnClickListener(deleteBabyDiaryListener);
				tempButton.setVisibility(View.VISIBLE);
			}
			
			savePhoto = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same picker request as the baby photo, with its own request code so the result lands on the
	 * entry form.
	 */
	private void takeDiaryEntryPhoto()
	{
		try 
		{
			if(isSDCARDMounted())
			{
				Intent intent = new Intent();
			    intent.setType("image/*");
			    intent.putExtra("crop", "true");
			    intent.putExtra("aspectX", 1);
			    intent.putExtra("aspectY", 1);
			    intent.putExtra("outputX", 500);
			    intent.putExtra("outputY", 500);
			    intent.putExtra("scale", true);
			    intent.putExtra("noFaceDetection", true);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			    intent.putExtra("return-data", false); 
			    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    intent.addCategory(Intent.CATEGORY_OPENABLE);
			    
			    startActivityForResult(intent, PICK_UP_DIARY_ENTRY_PHOTO);
			}
			else
			{
				Utils.showAlert(getString(R.string.babies_baby_diary_entry_photo_sd_error), BabiesActivity.this);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a new wait dialog for each request and stores it so dismissProcessDialog can close
	 * it. Back cannot close it; only a reply handled by httpHandler does.
	 */
	private void showProcessDialog(String title)
	{
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);
		conditionsBuilder.setCancelable(false);
		
		processingDialog = conditionsBuilder.create();

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = inflater.inflate(R.layout.dialog_processing,  null);
		
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogProcessingTitleTextView);
		tempTextView.setText(title);
		
		ProgressBar tempProgressBar = (ProgressBar) tempView.findViewById(R.id.DialogProcessingProgressBar);
		tempProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		
		processingDialog.setView(tempView, 0, 0, 0, 0);
		processingDialog.show();
	}
	
	/**
	 * Does nothing when no wait dialog was ever created.
	 */
	private void dismissProcessDialog()
	{
		if(processingDialog != null)
		{
			processingDialog.dismiss();
		}
	}
	
	/**
	 * The vertical pair is used when forms open (push up) and close (push down). Animations must
	 * be set before setDisplayedChild, because the flipper uses the ones in place at the moment of
	 * the switch.
	 */
	private void ApplyVerticalNextAnimation()
	{
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
	}
	
	private void ApplyVerticalPrevAnimation()
	{
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
	}
	
	/**
	 * The horizontal pair is used between the main page and the diary or select page.
	 */
	private void ApplyNextAnimation()
	{
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
	}
	
	private void ApplyPrevAnimation()
	{
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());
	}
	
	////////////////////////////////////////////
	//Animations 
	////////////////////////////////////////////
	
	private Animation inFromRightAnimation() 
	{
		// Translation is relative to the parent's width: +1.0 starts one full width to the right
		// and 0.0 ends in place. Each slide lasts 200 ms and speeds up as it goes.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	private Animation outToLeftAnimation() 
	{
		// The exit slides from 0.0 to -1.0, one width off to the left, matching the entry from the
		// right.
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	private Animation inFromLeftAnimation() 
	{
		// The mirror images for going back: in from -1.0 and out to +1.0.
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	private Animation outToRightAnimation() 
	{
		Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
}

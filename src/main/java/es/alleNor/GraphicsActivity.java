/*
 * Shows the selected baby's measurements, lets the user add, edit and delete them, and draws
 * height and weight charts against five percentile curves. A ViewFlipper holds four screens: the
 * list, the detail form, the charts and a no-baby notice. Each showFlipper method switches the
 * flipper's child and reconfigures the shared header buttons and tabs for that screen. The fields
 * mesures, selectedMesure and selectedBaby carry state between listeners: a list tap or the add
 * button fills the form, and the save listener validates the form into selectedMesure, merges it
 * with a same-date entry, saves it through DataModel and refreshes the adapter. The chart button
 * sets unit factors, computes the month range and builds both charts before flipping to the chart
 * screen.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Mesure;
import es.alleNor.helpers.ChartHelper;
import es.alleNor.helpers.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Single activity for all measurement screens; it relies on the graphics_flipper layout and the
 * window_header layout supplying every view id looked up below.
 */
public class GraphicsActivity extends Activity {
	
	// CONSTANTS
	private static int FLIPPER_GRAPHICS = 0;
	/**
	 * Child positions in the flipper; they must match the order of children in the
	 * graphics_flipper layout, because setDisplayedChild selects by position. FLIPPER_GRAPHICS (0)
	 * is the measurement list.
	 */
	private static int FLIPPER_MESURE_DETAIL = 1;
	private static int FLIPPER_DATA = 2;
	private static int FLIPPER_NO_BABY = 3;	
	/**
	 * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog; those three
	 * places must agree on it.
	 */
	private static final int DATE_DIALOG_ID = 111;
	// Average length of a month in milliseconds
	private static final double AVERAGE_MILLIS_PER_MONTH = 2.629728E09;
	
	// FIELDS	
	private ViewFlipper flipper;	
	
	/**
	 * Measurements of selectedBaby, loaded by loadGraphics. The chart code reads this list and the
	 * save and delete listeners re-sort it, so it must be loaded before the add or chart buttons
	 * are used.
	 */
	private ArrayList<Mesure> mesures; 
	private Baby selectedBaby;
	/**
	 * Measurement shown in the detail form. It is null for a new entry until validateMesureFields
	 * creates one, and updateMesureIfExistsByDate may replace it with an existing same-date entry.
	 */
	private Mesure selectedMesure;
	/**
	 * Date shared between the date dialog callbacks and datePickerListener; it is reset from the
	 * date field each time the dialog is created or prepared.
	 */
	private Calendar dateSelected;
	
	// For Data
	private double weightMultiplier;
	/**
	 * Factors applied to percentile values by fillPercentils. setGraphicDataTransform sets them,
	 * and it must run first: 1 for unit system 1, Baby's conversion constants otherwise.
	 */
	private double heightMultiplier;
	
	// For Google Analytics	
	private Tracker myTracker;
	
	// Interface
	private ListView mesuresListView;
	/**
	 * A new dialog is stored here on each refused add; the premium confirm and cancel listeners
	 * dismiss whichever instance was stored last.
	 */
	private AlertDialog premiumDialog;
	
	/**
	 * Only delegates to the superclass; no view or chart state is rebuilt here.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);		
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // must be called after it, or the header layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.graphics_flipper);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header); 
        // Calls the private setTitle below, which writes into the header's text view rather than
        // the window title.
        setTitle(getString(R.string.graphics_title));
        
        // Define flipper
        flipper = (ViewFlipper) findViewById(R.id.graphics_flipper);
        
        // Events definition
        eventsDefinition();        
                	
			// Check if active baby exists
			selectedBaby = DataModel.getInstance().getSelectedBaby(this);
			// Without a selected baby the list and charts are never loaded, so mesures stays null
			// and only the no-baby screen with its button can be reached.
			if(selectedBaby != null){				
				loadGraphics();	
				showFlipperMesures();
			}
			else{
				showFlipperNoBaby();
			}					
	}		
	    
	@Override
	public void onStart()
	{	    
		super.onStart();	    
	    EasyTracker.getInstance().activityStart(this);
	    
	    // The tracker is only fetched here, so the premium alert event sent by addMesureListener
	    // depends on onStart having run.
	    myTracker = EasyTracker.getTracker();
	}
	
	@Override
	public void onStop()
	{
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}	
	
	// FLIPPER CONTROL	
	
	private void setTitle(String title){
		TextView tempTextView = (TextView)findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}
	
	/**
	 * Hides every header control, because the no-baby screen offers only its own button for adding
	 * a baby.
	 */
	private void showFlipperNoBaby(){
		// Change displayed child
		flipper.setDisplayedChild(FLIPPER_NO_BABY);
		
		// Reset action button
		Button tempButton = (Button)findViewById(R.id.HeaderActionButton);
		tempButton.setVisibility(Button.GONE);
		
		// Reset extra button
		Button tempExtraButton = (Button)findViewById(R.id.HeaderExtraActionButton);
		tempExtraButton.setVisibility(Button.GONE);
		
		ImageButton tempImageButton = (ImageButton)findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setVisibility(ImageButton.GONE);
		
		LinearLayout tempLinearLayout = (LinearLayout)findViewById(R.id.HeaderTabsLinearLayout);
		tempLinearLayout.setVisibility(LinearLayout.GONE);				
	}
	
	private void showFlipperMesures(){
		// Change displayed child
		flipper.setDisplayedChild(FLIPPER_GRAPHICS);
		
		// Header title
		setTitle(getString(R.string.graphics_title));
		
		// Header action button
		Button tempButton = (Button)findViewById(R.id.HeaderActionButton);		
		tempButton.setVisibility(Button.GONE);
		
		// Reset extra button
		Button tempExtraButton = (Button)findViewById(R.id.HeaderExtraActionButton);
		tempExtraButton.setVisibility(Button.GONE);
		
		// Header action image button
		ImageButton tempImageButton = (ImageButton)findViewById(R.id.HeaderActionImageButton);
		// On the list screen the header image button opens the charts. showFlipperData later
		// rebinds the same button to sharing, so each screen has to set its own icon and listener.
		tempImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_graphics_data));
		tempImageButton.setOnClickListener(graphicDataListener);
		tempImageButton.setVisibility(ImageButton.VISIBLE);		
		
		// Tabs
		LinearLayout tempLinearLayout = (LinearLayout)findViewById(R.id.HeaderTabsLinearLayout);
		tempLinearLayout.setVisibility(LinearLayout.GONE);
	} 
	
	/**
	 * One detail screen serves both new and edited measurements. The edit flag only picks the
	 * title; clearMesureDataOnDetail or loadMesureDataOnDetail must already have decided which
	 * fields are filled and whether Delete shows.
	 */
	private void showFlipperMesureDetail(boolean edit){
		// Change displayed child
		flipper.setDisplayedChild(FLIPPER_MESURE_DETAIL);
		
		// Header title
		if(edit)
			setTitle(getString(R.string.graphics_mesure_edit_title));
		else
			setTitle(getString(R.string.graphics_mesure_new_title));
		
		// Header action button
		Button tempButton = (Button)findViewById(R.id.HeaderActionButton);
		tempButton.setText(getString(R.string.save));
		// The header action button becomes Save only on this screen; the other screens hide it, so
		// saveMesureListener cannot fire from them.
		tempButton.setOnClickListener(saveMesureListener);
		tempButton.setVisibility(Button.VISIBLE);
		
		// Reset extra button
		Button tempExtraButton = (Button)findViewById(R.id.HeaderExtraActionButton);
		tempExtraButton.setVisibility(Button.GONE);
		
		ImageButton tempImageButton = (ImageButton)findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setVisibility(ImageButton.GONE);	
		
		// Tabs
		LinearLayout tempLinearLayout = (LinearLayout)findViewById(R.id.HeaderTabsLinearLayout);
		tempLinearLayout.setVisibility(LinearLayout.GONE);	
	}
	
	private void showFlipperData(){
		// Change displayed child
		flipper.setDisplayedChild(FLIPPER_DATA);
		
		// Reset action button
		Button tempButton = (Button)findViewById(R.id.HeaderActionButton);
		tempButton.setVisibility(Button.GONE);
		
		// Reset extra button
		Button tempExtraButton = (Button)findViewById(R.id.HeaderExtraActionButton);
		tempExtraButton.setVisibility(Button.GONE);
		
		ImageButton tempImageButton = (ImageButton)findViewById(R.id.HeaderActionImageButton);
		tempImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_graphics_share));
		tempImageButton.setOnClickListener(shareChartListener);
		tempImageButton.setVisibility(ImageButton.VISIBLE);		
		
		// Tabs
		LinearLayout tempLinearLayout = (LinearLayout)findViewById(R.id.HeaderTabsLinearLayout);
		// The tabs are visible only on the chart screen. The height tab starts pressed, matching
		// the height chart made visible below, which is the same state heightListener sets.
		tempLinearLayout.setVisibility(LinearLayout.VISIBLE);		
		
		TextView tempTextView1 = (TextView)findViewById(R.id.HeaderTab1TextView);
		tempTextView1.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_left_toggle_pressed));
		
		TextView tempTextView2 = (TextView)findViewById(R.id.HeaderTab2TextView);
		tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_right_toggle));
		
		LinearLayout heightChart = (LinearLayout)findViewById(R.id.GraphicsDataHeightChart);
		heightChart.setVisibility(LinearLayout.VISIBLE);
		LinearLayout weightChart = (LinearLayout)findViewById(R.id.GraphicsDataWeightChart);
		weightChart.setVisibility(LinearLayout.GONE);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean resp = true;	
	    // Back on the detail or chart screen returns to the measurement list instead of leaving
	    // the activity; on the list or no-baby screen it falls through to default handling. The
	    // check compares the current child's view id, not the flipper constants.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (flipper.getCurrentView().getId() != R.id.graphics) &&
	    		(flipper.getCurrentView().getId() != R.id.graphics_no_baby)) {
	    	resp = true;
			ApplyPrevAnimation();			
			showFlipperMesures();					        	
	    }
	    else
	    	resp = super.onKeyDown(keyCode, event);	        
	    return resp;
	 }
	
	// EVENTS DEFINITION
	
	private void eventsDefinition(){
		// Buttons that keep one role on every screen are bound once here; header buttons whose
		// role changes are rebound in the showFlipper methods.
		Button tempButton = (Button)findViewById(R.id.GraphicsNoBabyButton);
		tempButton.setOnClickListener(addBabyListener);
		tempButton = (Button)findViewById(R.id.GraphicsAddMesureButton);
		tempButton.setOnClickListener(addMesureListener);
		tempButton = (Button)findViewById(R.id.GraphicsMesureDetailDeleteButton);
		tempButton.setOnClickListener(deleteMesureListener);
		TextView tempTextView = (TextView)findViewById(R.id.HeaderTab1TextView);
		tempTextView.setOnClickListener(heightListener);
		tempTextView = (TextView)findViewById(R.id.HeaderTab2TextView);
		tempTextView.setOnClickListener(weightListener);
	} 
	
	// INTERFACE LOAD	
	
	private void loadGraphics(){		
		// The adapter receives the mesures list itself, so the list screen and the chart code work
		// from the same measurements.
		mesures = DataModel.getInstance().getBabyMesures(selectedBaby);
		MesureListViewAdapter mesuresAdapter = new MesureListViewAdapter(
				this, R.layout.graphics_mesure, mesures, selectedBaby.getUnitsOfMeasurement());
		mesuresListView = (ListView)findViewById(R.id.GraphicslistView);
		mesuresListView.setAdapter(mesuresAdapter);
		mesuresListView.setOnItemClickListener(editMesureListener);
	}
	
	private void clearMesureDataOnDetail(){		
		EditText tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailWeightEditText);
		tempEditText.setText("");
		tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailHeightEditText);
		tempEditText.setText("");
		tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailDateEditText);
		tempEditText.setText("");
		// Only a new entry gets the date picker; loadMesureDataOnDetail removes this listener, so
		// an existing measurement's date cannot be changed from the form.
		tempEditText.setOnClickListener(selectDateListener);
		
		Button tempButton = (Button)findViewById(R.id.GraphicsMesureDetailDeleteButton);
		tempButton.setVisibility(Button.GONE);
		
		// Null tells validateMesureFields to create a new Mesure, and it tells the save listener,
		// through getPosition, that the entry is not yet in the list.
		selectedMesure = null;
	}
	
	private void loadMesureDataOnDetail(boolean deletable){
		if(selectedMesure != null){
			EditText tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailWeightEditText);
			// -1 marks a value that was not recorded, so the field is left empty rather than
			// showing -1.
			if(selectedMesure.getWeight() != -1){
				// The pattern prints up to three decimals with no grouping and no trailing zeros.
				// For example, 3.2 shows as 3.2 and 12.3456 as 12.346, with the decimal mark of
				// the default locale.
				DecimalFormat df = new DecimalFormat("###.###");
				tempEditText.setText(df.format(selectedMesure.getWeight()));
			}
			else
				tempEditText.setText("");
			tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailHeightEditText);
			if(selectedMesure.getHeight() != -1){
				DecimalFormat df = new DecimalFormat("###.###");
				tempEditText.setText(df.format(selectedMesure.getHeight()));
			}
			else
				tempEditText.setText("");
			EditText tempEditText2 = (EditText)findViewById(R.id.GraphicsMesureDetailDateEditText);						
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			String date = formatter.format(selectedMesure.getDate().getTime());
			tempEditText2.setText(date);
			// The date is read-only for an existing measurement: clearing the click listener keeps
			// the date dialog from opening.
			tempEditText2.setOnClickListener(null);
			
			Button tempButton = (Button)findViewById(R.id.GraphicsMesureDetailDeleteButton);
			// The caller decides deletability; editMesureListener passes false for the first list
			// position.
			if(deletable)
				tempButton.setVisibility(Button.VISIBLE);
			else
				tempButton.setVisibility(Button.GONE);
		}		
	}
	
	/**
	 * Makes a new entry reuse an existing measurement with the same instant instead of adding a
	 * duplicate. Scanning the adapter in order, it stops on reaching selectedMesure itself. On the
	 * first earlier item with equal date millis, it copies the form's height and weight into that
	 * item and makes the item selectedMesure. The save listener then saves that item and does not
	 * add it again, since the adapter already holds it. Must run after validateMesureFields has
	 * set the date.
	 */
	private void updateMesureIfExistsByDate(){
		MesureListViewAdapter mesureListViewAdapter = (MesureListViewAdapter)mesuresListView.getAdapter();
		Mesure tempMesure;
		for(int i=0; i<mesureListViewAdapter.getCount(); i++){
			tempMesure = mesureListViewAdapter.getItem(i);
			
			// Reference comparison: reaching the edited measurement itself ends the search, so
			// only the items before it are compared.
			if(tempMesure == selectedMesure)
				break;
			
			if(tempMesure.getDate().getTimeInMillis() == selectedMesure.getDate().getTimeInMillis()){
				// Update mesure
				tempMesure.setHeight(selectedMesure.getHeight());
				tempMesure.setWeight(selectedMesure.getWeight());
				selectedMesure = tempMesure;
				break;
			}
		}
	}
	
	/**
	 * The weight field's window token identifies the activity window, which is all
	 * hideSoftInputFromWindow needs.
	 */
	private void hideKeyboard(){
		// Hide keboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailWeightEditText);                			
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	/**
	 * On the first problem found, it shows an alert and returns false, leaving selectedMesure
	 * untouched. Only when every check passes does it write weight, height, baby id and date into
	 * selectedMesure, creating it if null. At least one of weight or height is required, and a
	 * missing one is stored as -1.
	 */
	private boolean validateMesureFields(){
		// Weight
		EditText weightEditText = (EditText)findViewById(R.id.GraphicsMesureDetailWeightEditText);
		String weight = weightEditText.getText().toString();
		Float weightValue;
		
		// Height
		EditText heightEditText = (EditText)findViewById(R.id.GraphicsMesureDetailHeightEditText);
		String height = heightEditText.getText().toString();
		Float heightValue;
						
		if(weight.isEmpty() && height.isEmpty()){
			Utils.showAlert(this.getString(R.string.graphics_mesure_weight_height_error), this);
			return false;
		}
		
		// Get weight if not empty
		weightValue = -1f;
		// -1 stays for an empty field; the chart filter and the detail form later read it as "not
		// measured".
		if(!weight.isEmpty()){
			try{				
				// Parsing uses ',' as the decimal separator after every '.' has been turned into
				// ','. For example, "3.25" becomes "3,25" and parses to 3.25. parse reads a
				// leading number and ignores what follows, while text that does not start with a
				// number throws and gets the weight alert.
				DecimalFormatSymbols symb = new DecimalFormatSymbols();
				symb.setDecimalSeparator(',');
				DecimalFormat format = new DecimalFormat("###.###");	
				format.setDecimalFormatSymbols(symb);
				weightValue = format.parse(weightEditText.getText().toString().replace(".", ",")).floatValue();
				// A parsed zero is refused with the same alert as unparsable text.
				if(weightValue == 0){
					Utils.showAlert(this.getString(R.string.graphics_mesure_weight_error), this);
					return false;
				}
			}
			catch(Exception e){
				Utils.showAlert(this.getString(R.string.graphics_mesure_weight_error), this);
				e.printStackTrace();
				return false;	
			}	
		}
				
		// Get height if not empty
		heightValue = -1f;
		// Height follows the same rules as weight: the '.' to ',' swap, -1 when empty, and a
		// refusal for zero or unparsable text.
		if(!height.isEmpty()){
			try{
				DecimalFormatSymbols symb = new DecimalFormatSymbols();
				symb.setDecimalSeparator(',');
				DecimalFormat format = new DecimalFormat("###.###");	
				format.setDecimalFormatSymbols(symb);
				heightValue = format.parse(heightEditText.getText().toString().replace(".", ",")).floatValue();
				if(heightValue == 0){
					Utils.showAlert(this.getString(R.string.graphics_mesure_height_error), this);				
					return false;
				}
			}
			catch(Exception e){
				Utils.showAlert(this.getString(R.string.graphics_mesure_height_error), this);				
				e.printStackTrace();			
				return false;		
			}		
		}
	
		// Date
		EditText tempEditText = (EditText)findViewById(R.id.GraphicsMesureDetailDateEditText);
		String dateText = tempEditText.getText().toString();
		if(dateText.isEmpty()){
			Utils.showAlert(this.getString(R.string.graphics_mesure_date_error), this);			
			return false;
		}
		else{
			Calendar date = Calendar.getInstance();
			try{
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date dateTemp;				
				dateTemp = formatter.parse(dateText);						
				date.setTime(dateTemp);
				// Clearing the time fields lets same-day entries compare equal by millis in
				// updateMesureIfExistsByDate. Minutes are not reset here, but a dd/MM/yyyy parse
				// already yields midnight.
				date.set(Calendar.HOUR_OF_DAY, 0);
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
				
				Calendar now = Calendar.getInstance();	
				// A date later than now or earlier than the birth date gets the range alert; today
				// is accepted because midnight today is not after the current time.
				if(date.after(now)){
					Utils.showAlert(this.getString(R.string.graphics_mesure_date_range_error), this);				
					return false;			
				}
				
				if(date.before(selectedBaby.getBirthDate())){
					Utils.showAlert(this.getString(R.string.graphics_mesure_date_range_error), this);
					return false;					
				}
			}
			catch(Exception e){			
				Utils.showAlert(this.getString(R.string.graphics_mesure_date_error), this);
				e.printStackTrace();
				return false;
			}
			
			// Editing reuses the loaded object, so the saved entry keeps its identity in the
			// adapter; a new entry gets a fresh Mesure.
			if(selectedMesure == null)
				selectedMesure = new Mesure();
			selectedMesure.setWeight(weightValue);
			selectedMesure.setHeight(heightValue);
			selectedMesure.setBabyId(selectedBaby.getId());
			selectedMesure.setDate(date);
			return true;
		}		
	}
	
	// DATE DIALOG
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // showDialog calls this only the first time for an id; later displays reuse the dialog and
	    // go through onPrepareDialog. That is why both methods read the date from the field.
	    Dialog dialogDate = null;
		switch (id) {
	    case DATE_DIALOG_ID:	    	
	    	dateSelected = Calendar.getInstance();
        	
			TextView tempTextView = (TextView)findViewById(R.id.GraphicsMesureDetailDateEditText);
			String actualDate = tempTextView.getText().toString();
			// An empty or unparsable field leaves the picker on today's date; parse errors are
			// only printed.
			if(!actualDate.isEmpty()){				
				try{
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					Date date;
					date = formatter.parse(actualDate);											
					dateSelected.setTime(date);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			dialogDate = new DatePickerDialog(this, datePickerListener,
		    		dateSelected.get(Calendar.YEAR),
		    		dateSelected.get(Calendar.MONTH),
		    		dateSelected.get(Calendar.DAY_OF_MONTH));
	    	break;
	    }
	    return dialogDate;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	    	// Runs before every display, so the picker reflects the field even after the form was
	    	// cleared or filled with another measurement.
	    	dateSelected = Calendar.getInstance();
        	
			TextView tempTextView = (TextView)findViewById(R.id.GraphicsMesureDetailDateEditText);
			String actualDate = tempTextView.getText().toString();
			if(!actualDate.isEmpty()){				
				try{
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					Date date;
					date = formatter.parse(actualDate);											
					dateSelected.setTime(date);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
	    	((DatePickerDialog)dialog).updateDate(
		    		dateSelected.get(Calendar.YEAR),
		    		dateSelected.get(Calendar.MONTH),
		    		dateSelected.get(Calendar.DAY_OF_MONTH));
	    	break;
	    }
	}
	
	/**
	 * Unit system 1 keeps the percentile tables' own values, and any other value scales them by
	 * Baby's constants. Must run before fillPercentils, which reads both multipliers.
	 */
	private void setGraphicDataTransform(){
		if(selectedBaby.getUnitsOfMeasurement() == 1){				
			heightMultiplier = 1;
			weightMultiplier = 1;
		}
		else{			
			heightMultiplier = Baby.CM_TO_INCHES;
			weightMultiplier = Baby.KG_TO_POUNDS;
		}		
	}
	
	/**
	 * Builds the height chart: five percentile curves over the month axis, plus the baby's own
	 * points. Each series is paired by index with a renderer, and the chart view is placed in the
	 * height container, replacing any earlier chart. months must not be empty;
	 * calculateMonthsToShow returns at least 13 entries.
	 */
	private void prepareGraphicDataHeight(double[]months)
	{	
		int i;		
		
		// X Data
		List<double[]> xValues = new ArrayList<double[]>();	
		
		double[] percentil_3 = new double[months.length];
		double[] percentil_15 = new double[months.length];
		double[] percentil_50 = new double[months.length];
		double[] percentil_85 = new double[months.length];
		double[] percentil_97 = new double[months.length];
		// false selects the height tables; each array gets one value per entry of months.
		fillPercentils(percentil_3, percentil_15, percentil_50, percentil_85, percentil_97, months.length, false);
		
		// Only measurements with a recorded height are kept, sorted so that the baby line connects
		// its points in order.
		ArrayList<Mesure> finalMesures = getCleanMesures(false);
		
		double[] babyY = new double[finalMesures.size()];
		double[] babyX = new double[finalMesures.size()];		
		fillBabyData(finalMesures, babyY, babyX, false);							
		
		xValues.add(months);
		
		List<double[]> values = new ArrayList<double[]>();		
		
		values.add(percentil_3);
		values.add(percentil_15);
		values.add(percentil_50);
		values.add(percentil_85);
		values.add(percentil_97);
		
		String[] titles = new String[] { 				
				this.getString(R.string.graphics_data_percentil_3),
				this.getString(R.string.graphics_data_percentil_15),
				this.getString(R.string.graphics_data_percentil_50),
				this.getString(R.string.graphics_data_percentil_85),
				this.getString(R.string.graphics_data_percentil_97),
				selectedBaby.getName(),
			};
		
		int[] colors = new int[] { 
				getResources().getColor(R.color.graphics_data_red_color), 
				getResources().getColor(R.color.graphics_data_orange_color),
				getResources().getColor(R.color.graphics_data_green_color),
				getResources().getColor(R.color.graphics_data_orange_color),
				getResources().getColor(R.color.graphics_data_red_color),
				getResources().getColor(R.color.graphics_data_baby_color)
		};
		
		PointStyle[] styles = new PointStyle[] {
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.CIRCLE
		};
				
							
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();		
		renderer.setChartTitle("");
		renderer.setLabelsTextSize(18);
		renderer.setLegendTextSize(18);
		
		renderer.setPointSize(5f);
		renderer.setMargins(new int[] { 30, 55, 50, 20 });
		// Renderers are added in the same order as the series below, because the renderer at index
		// i draws dataset series i. The baby renderer added after the dataset loop lines up with
		// the sixth series.
		for (i = 0; i < values.size(); i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			r.setLineWidth(3);			
			renderer.addSeriesRenderer(r);
		}
		
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(Color.WHITE);
		
		renderer.setAxisTitleTextSize(24);
		
		renderer.setXTitle(getString(R.string.graphics_data_time_units));
		renderer.setXAxisMin(0);
        // The x axis runs from birth to the last month of the range, e.g. 0 to 15 for a 15-month
        // range.
        renderer.setXAxisMax(months[months.length - 1]);
        int minY;
		// Unit system 1 starts the y axis at 45, any other at 15; the same floor bounds panning
		// and zooming below.
		if(selectedBaby.getUnitsOfMeasurement() == 1){				
        	renderer.setYTitle(getString(R.string.height_metrical_units));
        	renderer.setYAxisMin(45);
        	minY = 45;
		}
        else{
        	renderer.setYTitle(getString(R.string.height_english_units));
        	renderer.setYAxisMin(15);
        	minY = 15;
        }
		
        // The top of the y axis is the 97th percentile at the last month, so baby points above it
        // lie outside both the initial view and the pan limits.
        renderer.setYAxisMax(percentil_97[percentil_97.length - 1]);
        
        renderer.setXLabels(12);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Align.CENTER);
        renderer.setYLabelsAlign(Align.RIGHT);
        renderer.setZoomButtonsVisible(true);
        // Pan and zoom limits are given as {minX, maxX, minY, maxY} and match the initial axes, so
        // the user can zoom in but cannot move past the range.
        renderer.setPanLimits(new double[] { 0, months[months.length - 1], minY, percentil_97[percentil_97.length - 1] });
        renderer.setZoomLimits(new double[] { 0, months[months.length - 1], minY, percentil_97[percentil_97.length - 1] });
        renderer.setZoomRate(2.0f);
        
        renderer.setAxesColor(Color.BLACK);
        renderer.setLabelsColor(Color.BLACK);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
        
        
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series;
		double[] xV;
		double[] yV;		
		for (i = 0; i < values.size(); i++) {
			// Every percentile series uses the months array as its x values and renderer scale 0.
			series = new XYSeries(titles[i], 0);
			xV = xValues.get(0);
			yV = values.get(i);
			for (int k = 0; k < xV.length; k++)
				series.add(xV[k], yV[k]);
			dataset.addSeries(series);
		}
		
		// titles[5] is the baby's name for the legend; the point loop skips x values equal to -1.
		series = new XYSeries(titles[5], 0);	
		for (int k = 0; k < babyX.length; k++)
			if(babyX[k] != -1)
				series.add(babyX[k], babyY[k]);
		dataset.addSeries(series);
		
		// Add baby series
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(colors[5]);
		r.setPointStyle(styles[5]);
		r.setLineWidth(3);			
		renderer.addSeriesRenderer(r);
		
		LinearLayout chartLayout = (LinearLayout)findViewById(R.id.GraphicsDataHeightChart);
			
		// Cubic line chart with smoothness 0.3. removeAllViews keeps repeated openings from
		// stacking charts in the container.
		GraphicalView mChartView = ChartFactory.getCubeLineChartView(this, dataset, renderer, 0.3f);
	        						
		chartLayout.removeAllViews();
		chartLayout.addView(mChartView, new LayoutParams(
		        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Builds the weight chart the same way as prepareGraphicDataHeight, from the weight tables and
	 * the measurements that have a weight, and places it in the weight container.
	 */
	private void prepareGraphicDataWeight(double[]months)
	{	
		int i;		
		
		// X Data
		List<double[]> xValues = new ArrayList<double[]>();	
		
		double[] percentil_3 = new double[months.length];
		double[] percentil_15 = new double[months.length];
		double[] percentil_50 = new double[months.length];
		double[] percentil_85 = new double[months.length];
		double[] percentil_97 = new double[months.length];
		fillPercentils(percentil_3, percentil_15, percentil_50, percentil_85, percentil_97, months.length, true);
		
		ArrayList<Mesure> finalMesures = getCleanMesures(true);
		
		double[] babyY = new double[finalMesures.size()];
		double[] babyX = new double[finalMesures.size()];
		fillBabyData(finalMesures, babyY, babyX, true);						
		
		xValues.add(months);
		
		List<double[]> values = new ArrayList<double[]>();		
		
		values.add(percentil_3);
		values.add(percentil_15);
		values.add(percentil_50);
		values.add(percentil_85);
		values.add(percentil_97);
		
		String[] titles = new String[] { 				
				this.getString(R.string.graphics_data_percentil_3),
				this.getString(R.string.graphics_data_percentil_15),
				this.getString(R.string.graphics_data_percentil_50),
				this.getString(R.string.graphics_data_percentil_85),
				this.getString(R.string.graphics_data_percentil_97),
				selectedBaby.getName(),
		};
		
		int[] colors = new int[] { 				
				getResources().getColor(R.color.graphics_data_red_color), 
				getResources().getColor(R.color.graphics_data_orange_color),
				getResources().getColor(R.color.graphics_data_green_color),
				getResources().getColor(R.color.graphics_data_orange_color),
				getResources().getColor(R.color.graphics_data_red_color),
				getResources().getColor(R.color.graphics_data_baby_color)
		};
		
		PointStyle[] styles = new PointStyle[] {
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.POINT, 
				PointStyle.CIRCLE
		};
					
							
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();		
		renderer.setChartTitle("");
		renderer.setLabelsTextSize(18);
		renderer.setLegendTextSize(18);
		
		renderer.setPointSize(5f);
		renderer.setMargins(new int[] { 30, 55, 50, 20 });
		for (i = 0; i < values.size(); i++) {
			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colors[i]);
			seriesRenderer.setPointStyle(styles[i]);
			seriesRenderer.setLineWidth(3);			
			renderer.addSeriesRenderer(seriesRenderer);
		}
		
		renderer.setBackgroundColor(Color.TRANSPARENT);
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(Color.WHITE);
		
		renderer.setAxisTitleTextSize(24);
		
		renderer.setXTitle(getString(R.string.graphics_data_time_units));
		renderer.setXAxisMin(0);
        renderer.setXAxisMax(months[months.length - 1]);
        
		if(selectedBaby.getUnitsOfMeasurement() == 1){				
        	renderer.setYTitle(getString(R.string.weight_metrical_units));
		}
        else{
        	renderer.setYTitle(getString(R.string.weight_english_units));
        }        
        // Unlike the height chart, the floor is 2 whatever the units; only the axis title changes
        // with the unit system.
        renderer.setYAxisMin(2);
        renderer.setYAxisMax(percentil_97[percentil_97.length - 1]);
        
        renderer.setXLabels(12);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Align.CENTER);
        renderer.setYLabelsAlign(Align.RIGHT);
        renderer.setZoomButtonsVisible(true);
        renderer.setPanLimits(new double[] { 0, months[months.length - 1], 2, percentil_97[percentil_97.length - 1] });
        renderer.setZoomLimits(new double[] { 0, months[months.length - 1], 2, percentil_97[percentil_97.length - 1] });
        renderer.setZoomRate(2.0f);
        
        renderer.setAxesColor(Color.BLACK);
        renderer.setLabelsColor(Color.BLACK);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
         
        
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series;
		double[] xV;
		double[] yV;		
		for (i = 0; i < values.size(); i++) {
			series = new XYSeries(titles[i], 0);
			xV = xValues.get(0);
			yV = values.get(i);
			for (int k = 0; k < xV.length; k++)
				series.add(xV[k], yV[k]);
			dataset.addSeries(series);
		}
		
		// The baby series goes last, matching the renderer added after it, and again skips x
		// values of -1.
		series = new XYSeries(titles[5], 0);	
		for (int k = 0; k < babyX.length; k++)
			if(babyX[k] != -1)
				series.add(babyX[k], babyY[k]);
		dataset.addSeries(series);
		
		// Add baby series
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(colors[5]);
		r.setPointStyle(styles[5]);
		r.setLineWidth(3);			
		renderer.addSeriesRenderer(r);
		
		LinearLayout chartLayout = (LinearLayout)findViewById(R.id.GraphicsDataWeightChart);
			
		GraphicalView mChartView = ChartFactory.getCubeLineChartView(this, dataset, renderer, 0.3f);
	        						
		chartLayout.removeAllViews();
		chartLayout.addView(mChartView, new LayoutParams(
		        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Returns a new list of only the measurements holding the requested value, skipping entries
	 * stored as -1, and sorts it by Mesure's natural ordering; the mesures list itself is not
	 * reordered.
	 */
	private ArrayList<Mesure> getCleanMesures(boolean weight){
		ArrayList<Mesure> finalMesures = new ArrayList<Mesure>();
		Mesure mesure;
		for(int i=0; i<this.mesures.size(); i++){
			mesure = this.mesures.get(i);
			if(weight){
				if(mesure.getWeight() != -1)
					finalMesures.add(mesure);
			}
			else{
				if(mesure.getHeight() != -1)
					finalMesures.add(mesure);
			}
		}	
		Collections.sort(finalMesures);
		return finalMesures;
	}
	
	private double[] calculateMonthsToShow(){
		// The range ends at the last element of mesures, measured in average months from birth,
		// rounded up and clamped to 12..60. For example, 14.3 months gives 15, 5.0 gives 12 and 80
		// gives 60. With an empty list get(-1) throws, and the chart click handler only prints the
		// exception.
		double months = monthsBetweenDate(selectedBaby.getBirthDate(), mesures.get(mesures.size() - 1).getDate());
		int roundedMonths = (int)Math.ceil(months);
		if(roundedMonths < 12)
			roundedMonths = 12;
		if(roundedMonths > 60)
			roundedMonths = 60;
		
		// One extra slot so that both month 0 and the final month are included; 15 gives
		// 0,1,...,15, which is 16 entries.
		double[] monthsArray = new double[roundedMonths+1];
		for(int i=0; i<=roundedMonths; i++){
			monthsArray[i] = i;
		}
		return monthsArray;
	}
	
	/**
	 * For each month index i from 0 to months-1, it asks ChartHelper for a five-value list.
	 * Entries 0 to 4 go into the 3rd, 15th, 50th, 85th and 97th percentile arrays, scaled by the
	 * weight or height multiplier. Sex 0 reads the getMale tables and any other value the
	 * getFemale ones. All five arrays must hold at least months entries.
	 */
	private void fillPercentils(
			double[] percentil_3, double[] percentil_15, double[] percentil_50,
			double[] percentil_85, double[] percentil_97, int months, boolean weight){
		ArrayList<Float> percentils;
		if(weight){			
			for (int i = 0; i < months; i++) {
				if(selectedBaby.getSex() == 0){
					percentils = ChartHelper.getMaleWeightForMonth(i);
					percentil_3[i] = percentils.get(0) * weightMultiplier;
					percentil_15[i] = percentils.get(1) * weightMultiplier;
					percentil_50[i] = percentils.get(2) * weightMultiplier;
					percentil_85[i] = percentils.get(3) * weightMultiplier;
					percentil_97[i] = percentils.get(4) * weightMultiplier;
				}
				else{					
					percentils = ChartHelper.getFemaleWeightForMonth(i);
					percentil_3[i] = percentils.get(0) * weightMultiplier;
					percentil_15[i] = percentils.get(1) * weightMultiplier;
					percentil_50[i] = percentils.get(2) * weightMultiplier;
					percentil_85[i] = percentils.get(3) * weightMultiplier;
					percentil_97[i] = percentils.get(4) * weightMultiplier;
				}
			}			
		}
		else{			
			for (int i = 0; i < months; i++) {	
				if(selectedBaby.getSex() == 0){										
					percentils = ChartHelper.getMaleHeightForMonth(i);
					percentil_3[i] = percentils.get(0) * heightMultiplier;
					percentil_15[i] = percentils.get(1) * heightMultiplier;
					percentil_50[i] = percentils.get(2) * heightMultiplier;
					percentil_85[i] = percentils.get(3) * heightMultiplier;
					percentil_97[i] = percentils.get(4) * heightMultiplier;
				}
				else{					
					percentils = ChartHelper.getFemaleHeightForMonth(i);
					percentil_3[i] = percentils.get(0) * heightMultiplier;
					percentil_15[i] = percentils.get(1) * heightMultiplier;
					percentil_50[i] = percentils.get(2) * heightMultiplier;
					percentil_85[i] = percentils.get(3) * heightMultiplier;
					percentil_97[i] = percentils.get(4) * heightMultiplier;
				}
			}			
		}
	}
	
	/**
	 * Fills parallel arrays from the filtered and sorted list: y is the stored weight or height
	 * and x is its age in months from birth. Both arrays must be the list's size.
	 */
	private void fillBabyData(ArrayList<Mesure> finalMesures, double[] babyY, double[]babyX, boolean weight){
		Mesure mesure;
		if(weight){
			for(int i=0; i<finalMesures.size(); i++){
				mesure = finalMesures.get(i);
				babyY[i] = mesure.getWeight();
				babyX[i] = monthsBetweenDate(selectedBaby.getBirthDate(), mesure.getDate());
			}
		}
		else{
			for(int i=0; i<finalMesures.size(); i++){
				mesure = finalMesures.get(i);
				babyY[i] = mesure.getHeight();
				babyX[i] = monthsBetweenDate(selectedBaby.getBirthDate(), mesure.getDate());
			}
		}	
	}
	
	/**
	 * Age in average months: the millisecond difference divided by AVERAGE_MILLIS_PER_MONTH, about
	 * 30.44 days. For example, 90 days after birth is 7,776,000,000 ms, which gives about 2.96. A
	 * date before birth gives a negative value.
	 */
	private double monthsBetweenDate(Calendar from, Calendar to) {	
		return (to.getTimeInMillis() - from.getTimeInMillis()) / AVERAGE_MILLIS_PER_MONTH;
	} 
	
	/**
	 * Builds the folder path from the external storage directory, DataModel's base path and the
	 * package name. It creates that folder and the file inside it, and returns the File even when
	 * creation fails, after a disk alert. mkdir creates only the last directory, and its result is
	 * not checked. createNewFile leaves an existing file as it is.
	 */
	private File getTempFile() {
		File folder = new File(Environment.getExternalStorageDirectory() + 
				DataModel.getInstance().getBasePath() + this.getApplicationContext().getPackageName());
		File tempFile = new File(Environment.getExternalStorageDirectory() + 
				DataModel.getInstance().getBasePath() + this.getApplicationContext().getPackageName(), 
				DataModel.getInstance().getTempPhotoFilename());
		try{
			folder.mkdir();
			tempFile.createNewFile();						
		}
		catch(IOException e){
			Utils.showAlert(this.getString(R.string.babies_baby_detail_photo_disk_error), this);
		}		
		return tempFile;				
	}	
	
	// ANIMATIONS
	
	private void ApplyNextAnimation(){
		// Forward navigation slides views up, while ApplyPrevAnimation slides them down. Either
		// must be set before the showFlipper call that changes the child, or the animation does
		// not play for that change.
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));        		        
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
	}
	
	private void ApplyPrevAnimation(){
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));         		        
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));	        	
	}
	
	/**
	 * Finishes this activity before opening BabiesActivity, so going back from there does not
	 * return to this screen.
	 */
	private OnClickListener addBabyListener = new OnClickListener() {		
		public void onClick(View v) {
			try{						
					finish();
					Intent newIntent = new Intent(
							GraphicsActivity.this, BabiesActivity.class);
					startActivity(newIntent);						
			}
			catch(Exception e){
				e.printStackTrace();
			}				
		}
	};
	
	private OnClickListener addMesureListener = new OnClickListener() {		
		public void onClick(View v) {
			try{						
				// Premium mode always allows adding. Otherwise DataModel.getMesuresUse decides
				// from the current number of measurements, and a refusal shows the premium dialog
				// instead of the form.
				if((DataModel.getInstance().getAppMode(GraphicsActivity.this) == DataModel.PREMIUM_MODE) ||
						(DataModel.getInstance().getMesuresUse(GraphicsActivity.this, mesures.size()))){
					clearMesureDataOnDetail();
					ApplyNextAnimation();			
					showFlipperMesureDetail(false);
				}
				else{						
					AlertDialog.Builder builder = new AlertDialog.Builder(GraphicsActivity.this);
					builder.setCancelable(true);
					// A fresh dialog is built on every refusal and kept in premiumDialog so the
					// option listeners can dismiss it.
					premiumDialog = builder.create();
					
					LayoutInflater mInflater = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);					
					View tempView  = mInflater.inflate(R.layout.dialog_query, null);
					
					TextView tempTextView1 = (TextView)tempView.findViewById(R.id.DialogQueryTitleTextView);
					tempTextView1.setText(getString(R.string.dialog_query_premium_title));							
					TextView tempTextView2 = (TextView)tempView.findViewById(R.id.DialogQuerySubTitleTextView);
					tempTextView2.setText(getString(R.string.dialog_query_premium_subtitle_mesures));
					
					Button tempButton = (Button)tempView.findViewById(R.id.DialogQueryOption1Button);
					tempButton.setText(GraphicsActivity.this.getString(R.string.dialog_query_premium_option1));
					tempButton.setOnClickListener(premiumConfirmListener);							
					tempButton = (Button)tempView.findViewById(R.id.DialogQueryOption2Button);
					tempButton.setText(GraphicsActivity.this.getString(R.string.dialog_query_premium_option2));
					tempButton.setOnClickListener(premiumCancelListener);						
					
					// The custom view gets zero spacing; the window animation has to be set before
					// show for it to apply.
					premiumDialog.setView(tempView, 0, 0, 0, 0);																			
					premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
					premiumDialog.show();
									
					myTracker.sendEvent("ui_action", "graphics", "premium_alert_mesure_add", null);  
				}	
			}
			catch(Exception e){
				e.printStackTrace();
			}				
		}
	};
	
	private OnClickListener premiumConfirmListener = new OnClickListener() {
		public void onClick(View v) {
			try{
				premiumDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    // Opens the store details page through the market scheme, built from DataModel's
			    // premium package and referral strings. If no app handles the intent, the
			    // exception is printed and nothing else happens.
			    intent.setData(Uri.parse("market://details?id=" + DataModel.getInstance().getPremiumPackage() + 
			    		DataModel.getInstance().getPremiumReferral()));
			    startActivity(intent);	
			}
			catch(Exception e){
				e.printStackTrace();
			}				
		}		
	};	
	
	private OnClickListener premiumCancelListener = new OnClickListener() {
		public void onClick(View v) {
			try{
				premiumDialog.dismiss();
			}
			catch(Exception e){
				e.printStackTrace();
			}				
		}		
	};
	
	private OnItemClickListener editMesureListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{				
				selectedMesure = (Mesure) parent.getItemAtPosition(position);
				boolean deletable = true;
				// The first list item cannot be deleted from the form; deleteMesureListener keeps
				// the same rule by removing only positions above 0.
				if(position == 0)
					deletable = false;
				loadMesureDataOnDetail(deletable);
				ApplyNextAnimation();
				showFlipperMesureDetail(true);						
			}
			catch(Exception e){
				e.printStackTrace();
			}		
		}
	};
	
	/**
	 * Order matters: validation fills selectedMesure, the date merge may swap it for an existing
	 * item, then DataModel saves it and refreshes the baby's current values. Only an entry the
	 * adapter does not already hold is added, followed by a sort of mesures. On a failed save the
	 * form stays open with an alert.
	 */
	private OnClickListener saveMesureListener = new OnClickListener() {
		public void onClick(View v) {
			try{						
				hideKeyboard();
				
				// Check if data is correct			
				if(validateMesureFields()){				
					updateMesureIfExistsByDate();					
					boolean saved = DataModel.getInstance().
							saveMesure(selectedMesure);					
					if(saved){
						DataModel.getInstance().updateBabyActualMesures(selectedBaby);
						MesureListViewAdapter mesureListViewAdapter = (MesureListViewAdapter)mesuresListView.getAdapter();
						if(mesureListViewAdapter.getPosition(selectedMesure) < 0){	
							mesureListViewAdapter.add(selectedMesure);
							Collections.sort(mesures);
						}	
						mesureListViewAdapter.notifyDataSetChanged();                        							
						ApplyPrevAnimation();
						showFlipperMesures();
					}
					else{
						Utils.showAlert(
								GraphicsActivity.this.getString(
										R.string.graphics_mesure_save_error), GraphicsActivity.this);
					}						
				}						
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	
	private View.OnClickListener selectDateListener = new View.OnClickListener() {
        public void onClick(View view) {
        	try{
        		// showDialog drives onCreateDialog and onPrepareDialog with this id.
        		showDialog(DATE_DIALOG_ID);
			}
			catch(Exception e){
				e.printStackTrace();
			}
        }        
    };    
    
    private android.app.DatePickerDialog.OnDateSetListener datePickerListener = new android.app.DatePickerDialog.OnDateSetListener(){		
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
				 // The time is set to midnight, and the month is zero-based as the picker delivers
				 // it. The text written here is what validateMesureFields parses later, so both
				 // use dd/MM/yyyy.
				 dateSelected.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
				 SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				 String formattedDate = formatter.format(dateSelected.getTime());
				 TextView tempTextView = (TextView)findViewById(R.id.GraphicsMesureDetailDateEditText);
				 tempTextView.setText(formattedDate);	
		}	   
    };
    
    /**
     * Deletes through DataModel before touching the list, then removes the item from the adapter
     * only when its position is above 0. The first item is not offered for deletion, because
     * editMesureListener hides the button for it.
     */
    private OnClickListener deleteMesureListener = new OnClickListener() {		
		public void onClick(View v) {
			try{						
				hideKeyboard();
								
				DataModel.getInstance().deleteMesure(selectedMesure);	
				DataModel.getInstance().updateBabyActualMesures(selectedBaby);
				
				MesureListViewAdapter mesureListViewAdapter = (MesureListViewAdapter)mesuresListView.getAdapter();
                if(mesureListViewAdapter.getPosition(selectedMesure) > 0){	
                	mesureListViewAdapter.remove(selectedMesure);
                	Collections.sort(mesures);
                }	
                mesureListViewAdapter.notifyDataSetChanged(); 
				
				ApplyPrevAnimation();
				showFlipperMesures();
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * The multipliers must be set before the percentile arrays are filled. Both charts are rebuilt
	 * on each tap from the current mesures, so recent edits appear. Any exception, such as the one
	 * from an empty list, leaves the list screen showing.
	 */
	private OnClickListener graphicDataListener = new OnClickListener() {		
		public void onClick(View v) {
			try{						
				setGraphicDataTransform();
				double[] months = calculateMonthsToShow();
				prepareGraphicDataHeight(months);
				prepareGraphicDataWeight(months);
												
				ApplyNextAnimation();
				showFlipperData();
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * The height and weight tabs switch which chart container is visible and swap the pressed and
	 * normal backgrounds; both charts already exist, so nothing is rebuilt.
	 */
	private OnClickListener heightListener = new OnClickListener() {		
		public void onClick(View v) {
			try{
				TextView tempTextView = (TextView)findViewById(R.id.HeaderTab1TextView);
				tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_left_toggle_pressed));
				
				TextView tempTextView2 = (TextView)findViewById(R.id.HeaderTab2TextView);
				tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_right_toggle));		
				
				LinearLayout heightChart = (LinearLayout)findViewById(R.id.GraphicsDataHeightChart);
				heightChart.setVisibility(LinearLayout.VISIBLE);
				LinearLayout weightChart = (LinearLayout)findViewById(R.id.GraphicsDataWeightChart);
				weightChart.setVisibility(LinearLayout.GONE);
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	
	private OnClickListener weightListener = new OnClickListener() {		
		public void onClick(View v) {
			try{						
				TextView tempTextView = (TextView)findViewById(R.id.HeaderTab2TextView);
				tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_right_toggle_pressed));
				
				TextView tempTextView2 = (TextView)findViewById(R.id.HeaderTab1TextView);
				tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_graphics_left_toggle));				
				
				LinearLayout weightChart = (LinearLayout)findViewById(R.id.GraphicsDataWeightChart);
				weightChart.setVisibility(LinearLayout.VISIBLE);
				LinearLayout heightChart = (LinearLayout)findViewById(R.id.GraphicsDataHeightChart);
				heightChart.setVisibility(LinearLayout.GONE);
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * Captures the current flipper child, which is the chart screen while this button is bound,
	 * and writes it as a quality 100 JPEG into the temp file. It then passes the file's URI and a
	 * caption to ShareHelper.
	 */
	private OnClickListener shareChartListener = new OnClickListener() {		
		public void onClick(View v) {
			try{   								
				View view = flipper.getCurrentView();
				Bitmap screenCapture = Utils.loadBitmapFromView(view);
				File tempFile = getTempFile();	
			    FileOutputStream out = new FileOutputStream(tempFile);
			    // Recycles the bitmap right after compressing, so it must not be used after this
			    // point.
			    screenCapture.compress(Bitmap.CompressFormat.JPEG, 100, out);	
			    out.close();
			    // The bitmap is recycled only after the stream is closed and is not used
			    // afterwards.
			    screenCapture.recycle();		  
				
				String text;
				
				// The caption uses name and surname when the surname is non-null and non-empty,
				// otherwise the name alone. It goes into the dialog_share_chart format string and
				// ends with a period.
				if((selectedBaby.getSurname() != null) &&
						(!selectedBaby.getSurname().isEmpty()))
					text = String.format(GraphicsActivity.this.getString(R.string.dialog_share_chart), 
						selectedBaby.getName() + " " + selectedBaby.getSurname());
				else
					text = String.format(GraphicsActivity.this.getString(R.string.dialog_share_chart), 
						selectedBaby.getName());
				text += ".";			
				
				// getTempFile runs again here; it resolves to the same path and leaves the written
				// image in place.
				ShareHelper.showDialog(GraphicsActivity.this, Uri.fromFile(getTempFile()), text);
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
	};	
}

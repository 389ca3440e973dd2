/*
 * Shows a sorted, searchable list of dictionary concepts and a detail page for one concept, using
 * a ViewFlipper whose child 1 is the detail page. onCreate picks the mode. If the launching intent
 * names a known concept under "showConcept", only the button listeners are wired and that concept
 * opens straight on the detail page. Otherwise the list and autocomplete adapters are also built.
 * Each selection path stores the chosen concept in selectedConcept, which the description and
 * treatment toggles later read. The treatment text is shown only in premium mode; in any other
 * mode a dialog offers a store link.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.Concept;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Synonym;
import es.alleNor.helpers.CallHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DictionaryActivity extends Activity {
	
	
	private ViewFlipper flipper;
	private ListView dictionaryListView;
	private AutoCompleteTextView dictionaryAutoTextView;
	/**
	 * Concept currently on the detail page. It is set by showConceptDirectly or by the list and
	 * autocomplete listeners, and read by the description and treatment listeners.
	 */
	private Concept selectedConcept;
	/**
	 * Kept in a field so the confirm and cancel listeners, which run later, can dismiss the dialog
	 * that treatmentListener created; each premium prompt replaces it.
	 */
	private AlertDialog premiumDialog;
	/**
	 * True when the activity was opened on a single concept. onKeyDown then leaves Back to the
	 * default handling instead of flipping back to a list that was never loaded.
	 */
	private boolean conceptDirectly;
	
	/**
	 * Set in onStart and used by the click listeners to send analytics events.
	 */
	private Tracker myTracker;
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Defining the layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature above must come before setContentView, and the custom header layout
        // is installed only after the content view, so these calls keep this order.
        setContentView(R.layout.dictionary_flipper);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header);
        // This is the private setTitle overload, which writes into the header TextView; that view
        // exists only after the header layout is set on the line above.
        setTitle(this.getString(R.string.dictionary_title));
        
        //Views startup
        flipper = (ViewFlipper) findViewById(R.id.dictionary_flipper);
        
        //Check if we must show a concept full screen
        conceptDirectly = showConceptDirectly();
        // In direct mode eventsDefinition(false) wires only the buttons and skips the list and
        // autocomplete setup; showConcept then fills the detail page.
        if (conceptDirectly){
        	this.eventsDefinition(false);
        	this.showConcept();
        }else{
        	this.eventsDefinition(true);
        }
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// EasyTracker is started and stopped in step with the activity's visible lifetime.
		EasyTracker.getInstance().activityStart(this);
		myTracker = EasyTracker.getTracker();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
    
    /**
     * Writes into the custom header's TextView rather than the window title, so it works only
     * after the header layout is installed in onCreate.
     */
    private void setTitle(String title){
    	TextView tempTextView = (TextView)findViewById(R.id.HeaderTextView);
    	tempTextView.setText(title);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean result = false;
    	
    	// Back is handled here only when the detail page is showing and the activity was not
    	// opened directly on a concept. It slides back to the list, restores the list title and
    	// shows the emergency button again. Every other key, including Back in direct mode, goes
    	// to the default handler.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && flipper.getCurrentView().getId() == R.id.dictionary_detail && !conceptDirectly) { 
    		
    		// The reverse animations are set before showPrevious so the list enters from the left.
    		this.ApplyPrevAnimation();
    		flipper.showPrevious();
    		this.setTitle(this.getString(R.string.dictionary_title));
    		((ImageButton)findViewById(R.id.HeaderImageButton)).setVisibility(View.VISIBLE);
    		
    		result = true;
    	}else{
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }
    
    /**
     * Returns true only when the intent has a "showConcept" string that DataModel resolves to a
     * concept, and stores that concept in selectedConcept as a side effect. Missing extras, a
     * missing key or an unknown term all give false.
     */
    private boolean showConceptDirectly(){

    	boolean result = false;
    	
    	Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			String conceptName = extras.getString("showConcept");
			if (conceptName != null) {
				selectedConcept = DataModel.getInstance().getConcept(conceptName);
				if (selectedConcept != null){
					result = true;
				}
			}
		}
		
    	return result;
    }
    
    /**
     * Prepares the detail page for selectedConcept with the description tab marked as pressed. It
     * then jumps straight to child 1 with setDisplayedChild instead of showNext, because the list
     * page is never populated in this mode.
     */
    private void showConcept(){
    	
    	//Hiding non necessary elements
    	((ImageButton) findViewById(R.id.HeaderImageButton)).setVisibility(View.GONE);
    	
    	//Updating top text
    	setTitle(selectedConcept.getTerm());
    	
    	//Showing concept text
    	WebView tempWebView = (WebView) findViewById(R.id.DictionaryDetailContentWebView);
		// The null base URL, the explicit MIME type and the utf-8 encoding make the WebView render
		// the generated HTML string itself.
		tempWebView.loadDataWithBaseURL(null, Utils.dictionaryTextToHTML(selectedConcept.getTerm(), selectedConcept.getDescription()), "text/html", "utf-8", null);
		
		//Top buttons
		TextView tempTextView = (TextView) findViewById(R.id.DictionaryDetailDescriptionTextView);
		tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle_pressed));		    	
    	TextView tempTextView2 = (TextView) findViewById(R.id.DictionaryDetailTreatmentTextView);
    	tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle));
    	
    	//Loading second view
    	flipper.setDisplayedChild(1);
    }
    
    /**
     * Attaches the header and tab listeners in every mode. When getData is true it also loads all
     * concepts for the list and the linked synonyms for the autocomplete box, each sorted by its
     * own natural ordering.
     */
    private void eventsDefinition(boolean getData){
    	
    	//Emergency call button
    	ImageButton tempImageButton = (ImageButton)findViewById(R.id.HeaderImageButton);
    	tempImageButton.setVisibility(View.VISIBLE);
    	tempImageButton.setOnClickListener(emergencyListener);
		
		//Top buttons
		TextView tempTextView = (TextView)findViewById(R.id.DictionaryDetailDescriptionTextView);
		tempTextView.setOnClickListener(descriptionListener);
    	TextView tempTextView2 = (TextView)findViewById(R.id.DictionaryDetailTreatmentTextView);
    	tempTextView2.setOnClickListener(treatmentListener);
    	
    	if (getData){
    		//Loading terms lists
        	HashMap<String, Concept> conceptsHash = DataModel.getInstance().getDictionary();
        	ArrayList<Concept> concepts = new ArrayList<Concept>(conceptsHash.values());
        	// HashMap values come in no defined order, so the list is sorted before it is handed
        	// to the adapter.
        	Collections.sort(concepts);
        	
        	ArrayList<Synonym> synonyms = DataModel.getInstance().getSynonyms(true);
        	//Text filter for synonyms not linked to concepts
        	synonyms = filterSynonyms(synonyms, conceptsHash);
        	Collections.sort(synonyms);
        	
        	//Assigning the adapter to the autocomplete view
        	dictionaryAutoTextView = (AutoCompleteTextView)findViewById(R.id.DictionarySearchAutoCompleteTextView);
        	dictionaryAutoTextView.setOnItemClickListener(autoItemListener);
        	ConceptAutoListViewAdapter conceptAutoAdapter = new ConceptAutoListViewAdapter(this,R.layout.dictionary_item,synonyms);
        	dictionaryAutoTextView.setAdapter(conceptAutoAdapter);
        	// A threshold of 1 shows suggestions as soon as one character is typed.
        	dictionaryAutoTextView.setThreshold(1);
        	
        	//In order to avoid keyboard opening the first time the view is shown
        	LinearLayout tempLinearLayout = (LinearLayout)findViewById(R.id.DictionaryFocusLinearLayout);
        	tempLinearLayout.requestFocus();
        	
        	//Assigning the adapter to the listview with listener
        	dictionaryListView = (ListView)findViewById(R.id.DictionarylistView);
        	dictionaryListView.setFastScrollEnabled(true);
        	ConceptListViewAdapter conceptAdapter = new ConceptListViewAdapter(this,R.layout.dictionary_item,concepts);
        	dictionaryListView.setAdapter(conceptAdapter);
        	dictionaryListView.setOnItemClickListener(listItemListener); 
    	}
    }
    
    /**
     * Opens the call dialog for the baby that DataModel reports as selected; any exception is
     * printed and otherwise ignored.
     */
    private OnClickListener emergencyListener = new OnClickListener(){
		public void onClick(View v){
			try{
				//Getting selected baby
				Baby selectedBaby = DataModel.getInstance().getSelectedBaby(DictionaryActivity.this);
				
				//Showing dialog
				CallHelper.showDialog(selectedBaby, DictionaryActivity.this);	
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Marks the description tab as pressed and the treatment tab as normal, then reloads the
	 * concept's term and description into the WebView.
	 */
	private OnClickListener descriptionListener = new OnClickListener() {
		public void onClick(View v){    	
			try{
				TextView tempTextView = (TextView)findViewById(R.id.DictionaryDetailDescriptionTextView);
				tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle_pressed));
		    	
		    	TextView tempTextView2 = (TextView)findViewById(R.id.DictionaryDetailTreatmentTextView);
		    	tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle));
		    	WebView tempWebView = (WebView) findViewById(R.id.DictionaryDetailContentWebView);
				tempWebView.loadDataWithBaseURL(null, Utils.dictionaryTextToHTML(selectedConcept.getTerm(), selectedConcept.getDescription()), "text/html", "utf-8", null);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * In premium mode this swaps the tabs' pressed state and shows the concept's what-to-do text
	 * with a null term, so no title is passed. Otherwise it builds a cancelable dialog from the
	 * dialog_query layout offering an upgrade, and the tabs stay as they were. Each branch logs
	 * its own analytics event.
	 */
	private OnClickListener treatmentListener = new OnClickListener() {
		public void onClick(View v){
			try{
				if (DataModel.getInstance().getAppMode(DictionaryActivity.this) == DataModel.PREMIUM_MODE){
					TextView tempTextView = (TextView)findViewById(R.id.DictionaryDetailTreatmentTextView);
			    	tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle_pressed));
			    	 
			    	TextView tempTextView2 = (TextView)findViewById(R.id.DictionaryDetailDescriptionTextView);
			    	tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle));
			    	 WebView tempWebView = (WebView) findViewById(R.id.DictionaryDetailContentWebView);
					 tempWebView.loadDataWithBaseURL(null, Utils.dictionaryTextToHTML(null, selectedConcept.getWhatToDo()), "text/html", "utf-8", null);
					 myTracker.sendEvent("ui_action", "dictionary", "treatment_consult", null);
				}else{
					
					//Creating custom dialog
		    		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(DictionaryActivity.this);
		    		conditionsBuilder.setCancelable(true);
		    		// The dialog is created before its custom view is attached, and it is stored
		    		// in premiumDialog so the button listeners can close it.
		    		premiumDialog = conditionsBuilder.create();
		    		
		    		//Inflating custom dialog layout
		    		LayoutInflater inflater = (LayoutInflater) DictionaryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		View dialog = inflater.inflate(R.layout.dialog_query, null);
		    		
		    		//Setting title
		    		TextView tempTextView = (TextView)dialog.findViewById(R.id.DialogQueryTitleTextView);
		    		tempTextView.setText(DictionaryActivity.this.getString(R.string.dialog_query_premium_title));
		    		
		    		//Setting subitle
		    		TextView tempTextView1 = (TextView)dialog.findViewById(R.id.DialogQuerySubTitleTextView);
		    		tempTextView1.setText(DictionaryActivity.this.getString(R.string.dialog_query_premium_subtitle));
		    		
		    		//Setting buttons
		    		Button tempButton = (Button)dialog.findViewById(R.id.DialogQueryOption1Button);
		    		tempButton.setText(DictionaryActivity.this.getString(R.string.dialog_query_premium_option1));
		    		tempButton.setOnClickListener(premiumConfirmListener);
		    		Button tempButton1 = (Button)dialog.findViewById(R.id.DialogQueryOption2Button);
		    		tempButton1.setText(DictionaryActivity.this.getString(R.string.dialog_query_premium_option2));
		    		tempButton1.setOnClickListener(premiumCancelListener);
		    		
		    		// Attach the layout to the dialog
		    		premiumDialog.setView(dialog,0,0,0,0);
		    		// The window animation is set on the created dialog's window before show, so
		    		// it applies when the dialog opens.
		    		premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		    		premiumDialog.show();
		    		 
		    		myTracker.sendEvent("ui_action", "dictionary", "premium_alert_treatment_consult", null);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener premiumConfirmListener = new OnClickListener() {
		public void onClick(View v){
			try{
				premiumDialog.dismiss();
	    		
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store URI is the market details scheme followed by DataModel's premium
				// package id, with its referral string appended as is; no separator is added here.
				intent.setData(Uri.parse("market://details?id=" + DataModel.getInstance().getPremiumPackage() + DataModel.getInstance().getPremiumReferral()));
					
	    		startActivity(intent);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener premiumCancelListener = new OnClickListener() {
		public void onClick(View v){
			try{
				premiumDialog.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * List selection hides the keyboard the search box may have opened and hides the emergency
	 * button. It then shows the tapped concept's description with the description tab pressed,
	 * logs the consult and slides to the detail page.
	 */
	private OnItemClickListener listItemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				//Hiding keyboard
				AutoCompleteTextView dictionaryAutoTextView = (AutoCompleteTextView)findViewById(R.id.DictionarySearchAutoCompleteTextView);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dictionaryAutoTextView.getWindowToken(), 0);
				
				//Hiding non necessary elements
		    	((ImageButton)findViewById(R.id.HeaderImageButton)).setVisibility(View.GONE);
		    	
				//Loading textview content
				selectedConcept = (Concept) parent.getItemAtPosition(position);
				setTitle(selectedConcept.getTerm());
				WebView tempWebView = (WebView) findViewById(R.id.DictionaryDetailContentWebView);
				tempWebView.loadDataWithBaseURL(null, Utils.dictionaryTextToHTML(selectedConcept.getTerm(), selectedConcept.getDescription()), "text/html", "utf-8", null);
				
				//Reset view status
				TextView tempTextView = (TextView)findViewById(R.id.DictionaryDetailDescriptionTextView);
				tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle_pressed));
				TextView tempTextView2 = (TextView)findViewById(R.id.DictionaryDetailTreatmentTextView);
				tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle));
				
				//Analytics
				myTracker.sendEvent("ui_action", "dictionary", "term_consult", null);
				
				//Loading second view
				ApplyNextAnimation();
				flipper.showNext();
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Autocomplete selection follows the same steps as list selection. The adapter items here are
	 * Synonyms, so the concept comes from the link set by filterSynonyms, and the search box text
	 * is replaced by the concept's main term.
	 */
	private OnItemClickListener autoItemListener	 = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				//Hiding keyboard
				AutoCompleteTextView dictionaryAutoTextView = (AutoCompleteTextView)findViewById(R.id.DictionarySearchAutoCompleteTextView);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dictionaryAutoTextView.getWindowToken(), 0);
				
				//Hiding non necessary elements
		    	((ImageButton)findViewById(R.id.HeaderImageButton)).setVisibility(View.GONE);
		    	
				//Loading textview content
				selectedConcept = ((Synonym) parent.getItemAtPosition(position)).getConcept();
				dictionaryAutoTextView.setText(selectedConcept.getTerm());
				setTitle(selectedConcept.getTerm());
				WebView tempWebView = (WebView) findViewById(R.id.DictionaryDetailContentWebView);
				tempWebView.loadDataWithBaseURL(null, Utils.dictionaryTextToHTML(selectedConcept.getTerm(), selectedConcept.getDescription()), "text/html", "utf-8", null);
				
				TextView tempTextView = (TextView)findViewById(R.id.DictionaryDetailDescriptionTextView);
				tempTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle_pressed));
				
				TextView tempTextView2 = (TextView)findViewById(R.id.DictionaryDetailTreatmentTextView);
				tempTextView2.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_toggle));
				
				//Loading second view
				ApplyNextAnimation();
				flipper.showNext();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds a new list of the synonyms whose getConceptTerm is a key in conceptsHash, setting
	 * each kept synonym's concept as it goes. The kept Synonym objects are the ones passed in, so
	 * the link is set on them too. For example, a synonym pointing at a term missing from the
	 * dictionary is dropped, and an empty input gives an empty list.
	 */
	private ArrayList<Synonym> filterSynonyms(ArrayList<Synonym> synonyms, HashMap<String, Concept> conceptsHash){
		
		ArrayList<Synonym> result = new ArrayList<Synonym>();
		Synonym synonym;
		
		for (int i=0; i < synonyms.size(); i++){
			synonym = synonyms.get(i);
			if (conceptsHash.containsKey(synonym.getConceptTerm())){
				synonym.setConcept(conceptsHash.get(synonym.getConceptTerm()));
				result.add(synonym);
			}
		}
		
		return result;
	}
    
    /**
     * Both helpers set the in and out animations on the flipper just before each flip, because the
     * flipper plays whichever pair was set last.
     */
    private void ApplyNextAnimation(){
    	flipper.setInAnimation(inFromRightAnimation());
    	flipper.setOutAnimation(outToLeftAnimation());
    }
    
    private void ApplyPrevAnimation(){
    	flipper.setInAnimation(inFromLeftAnimation());
    	flipper.setOutAnimation(outToRightAnimation());
    }
    
    /**
     * A from-X of +1.0 relative to the parent starts the view one full parent width to the right,
     * and it moves to 0 over 200 ms, speeding up as it goes. The other three builders differ only
     * in the sign of the offset and in which end sits at 0.
     */
    private Animation inFromRightAnimation() {
    	 
    	   Animation inFromRight = new TranslateAnimation(
    	    Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	   );
    	   inFromRight.setDuration(200);
    	   inFromRight.setInterpolator(new AccelerateInterpolator());
    	   return inFromRight;
    	}
    	 
    	private Animation outToLeftAnimation() {
    	 
    	   Animation outtoLeft = new TranslateAnimation(
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	   );
    	   outtoLeft.setDuration(200);
    	   outtoLeft.setInterpolator(new AccelerateInterpolator());
    	   return outtoLeft;
    	}
    	 
    	private Animation inFromLeftAnimation() {
    	 
    	   Animation inFromLeft = new TranslateAnimation(
    	    Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	   );
    	   inFromLeft.setDuration(200);
    	   inFromLeft.setInterpolator(new AccelerateInterpolator());
    	   return inFromLeft;
    	}
    	 
    	private Animation outToRightAnimation() {

    	   Animation outtoRight = new TranslateAnimation(
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
    	    Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	   );
    	   outtoRight.setDuration(200);
    	   outtoRight.setInterpolator(new AccelerateInterpolator());
    	   return outtoRight;
    	}
    
}

/*
 * Runs the app's start screen: it checks that external storage is mounted, asks once for
 * acceptance of the use conditions, then opens the database and data files on a background task
 * while a processing dialog is shown. After the database opens, a first run offers a restore of
 * saved data through a login, registration or password-reminder dialog chain. Each of those sends
 * a request through HttpManager, whose answer comes back to httpHandler on the UI thread. Ads are
 * added only when the user declines the restore question or when no restore question is shown. The
 * six menu buttons open the other screens. The single `dialog` field is shared by the whole dialog
 * chain.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.yoc.sdk.YocAdManager;
import com.yoc.sdk.adview.YocAdViewContainer;
import com.yoc.sdk.util.AdSize;
import com.yoc.sdk.view.category.ActionTracker;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.Baby.AgeGroup;
import es.alleNor.datamodel.DataModel;
import es.alleNor.httpmanager.HttpManager;
import es.alleNor.sincrodata.RestoreDataInBackground;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Implements ActionTracker so it can pass itself to the ad manager as its listener. All five of
 * its callbacks here are empty.
 */
public class MainActivity extends Activity implements ActionTracker {
	
	/**
	 * Holds whichever chained dialog is showing now: the conditions, SD error, restore, login,
	 * forgot-password, register or symptoms dialog. Every step overwrites it, and the validate and
	 * hideKeyboard methods read their fields from it, so it must be the dialog that holds those
	 * fields.
	 */
	private AlertDialog dialog = null;
	/**
	 * Kept apart from `dialog` so the busy indicator can sit over a login or register dialog, and
	 * the handler can dismiss it and then still dismiss `dialog`.
	 */
	private AlertDialog processingDialog = null;
	/**
	 * Kept apart from `dialog` so opening the conditions text from the register dialog does not
	 * replace the register dialog that validateRegisterFields still reads.
	 */
	private AlertDialog useDialog = null;
	/**
	 * Set only in onPostExecute after a successful open, so onDestroy closes only a database that
	 * was opened.
	 */
	private boolean dbOpened = false;
	/**
	 * Created lazily by showAdsIfRequired, so it stays null in premium mode and until ads are
	 * requested. The lifecycle methods check it for null.
	 */
	private YocAdManager yocAdManager = null;
	private RelativeLayout adLayout = null;
	
	/**
	 * Filled by the validate methods from the dialog fields, then read by the click listeners and
	 * the handler once the server answers.
	 */
	private String username = null;
	private String password = null;	
	/**
	 * Set by parseLogin or parseRegister from the server's "Token" field. After a login it is
	 * handed to the restore task.
	 */
	private String token = null;
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Runs before setNameIcon, which is the first call here that reads
        // DataModel.getInstance().
        DataModel.initialize();
        
        setNameIcon();
        
        // Wires the menu buttons before any dialog is shown, so the buttons are live behind the
        // conditions or SD error dialog.
        eventsDefinition();
        
        // Nothing on disk is touched without mounted storage. In that case the user only gets an
        // error dialog whose button closes the activity.
        if (isSDCARDMounted()) {
            // Once acceptance is stored, later launches skip the conditions dialog and go straight
            // to loading. Otherwise loading starts from the accept button.
            if (DataModel.getInstance().getAcceptedUseConditions(this) == false) {
        		acceptUseConditions();        		
        	}
        	else {
        		prepareDBandFiles();
        	}
        }
        else {
        	showSDCardRequiredError();
        }
    } 
    
    @Override
    public void onStart() {
      super.onStart();
      
      // Paired with activityStop in onStop, so the analytics tracker sees each visible period of
      // the screen.
      EasyTracker.getInstance().activityStart(this);
    }

    @Override
	public void onStop(){
    	super.onStop();
    	
    	EasyTracker.getInstance().activityStop(this);
    	
    	// The ad manager exists only after showAdsIfRequired created it in free mode.
    	if (yocAdManager != null) {
    		yocAdManager.stop();
    	}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		if (yocAdManager != null) {
			yocAdManager.pause();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        
        // Drops any ad view that was added to the ad container. adLayout is null until
        // showAdsIfRequired has run.
        if (adLayout != null) {
        	adLayout.removeAllViews();
        }
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();		
		
		// Skips closing if loading failed or never started, for example when storage was missing
		// or the conditions were declined.
		if (dbOpened) {
			DataModel.getInstance().closeDB();
		}
	}
	
	@Override 
    public void onBackPressed() {
        super.onBackPressed();
	}
	
	private boolean isSDCARDMounted() {
		// Only a fully mounted state passes. A read-only mount gives a different state string, so
		// it is treated like missing storage.
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	private void showSDCardRequiredError() {        
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);		
	    // Not cancelable, so Back cannot dismiss it. The only way out is the OK button, whose
	    // listener finishes the activity.
	    conditionsBuilder.setCancelable(false);	    
	    dialog = conditionsBuilder.create();
	    
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Reuses the generic two-option query layout. The second button is hidden below, so only
	    // one option remains.
	    View tempView = inflater.inflate(R.layout.dialog_query, null);
	    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
		tempTextView.setText(getString(R.string.error));	
		tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
		tempTextView.setText(getString(R.string.main_sd_card_error));
		Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		tempButton.setText(getString(R.string.ok));
		tempButton.setOnClickListener(okListener);
		tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		tempButton.setVisibility(View.GONE);
		
		// Zero spacing lets the inflated layout fill the dialog without the default frame padding.
		dialog.setView(tempView, 0, 0, 0, 0);
	    dialog.show();
	}
	
	private void acceptUseConditions() {
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);		
	    // Not cancelable, so the user has to pick accept, which continues to loading, or cancel,
	    // which finishes the activity.
	    conditionsBuilder.setCancelable(false);	    
	    dialog = conditionsBuilder.create();
	    
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View tempView = inflater.inflate(R.layout.dialog_use_conditions, null);
		TextView textView = (TextView) tempView.findViewById(R.id.DialogUseConditionsBodyTextView);
		// Makes the conditions body scroll inside its TextView, since the text can be longer than
		// the dialog.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		Button tempButton = (Button) tempView.findViewById(R.id.DialogUseConditionsAcceptButton);
		tempButton.setOnClickListener(acceptUseConditionsListener);
		tempButton.setVisibility(View.VISIBLE);
		tempButton = (Button) tempView.findViewById(R.id.DialogUseConditionsCancelButton);
		tempButton.setOnClickListener(cancelUseConditionsListener);
		tempButton.setVisibility(View.VISIBLE);
		
		dialog.setView(tempView, 0, 0, 0, 0);
	    dialog.show();
	}
	
	private void showAdsIfRequired() {
		// Any failure while building the ad view is printed and swallowed, so the screen still
		// works without ads.
		try {
			if (DataModel.getInstance().getAppMode(this) == DataModel.FREE_MODE) {
				// Guards against adding a second ad view. The manager and the container are set
				// together on the first call.
				if (yocAdManager == null) {
					yocAdManager = new YocAdManager(this, DataModel.YOC_INTERSTITIAL_TAG, AdSize.BANNER_INTERSTITIAL, this);
					YocAdViewContainer yocAdBannerView = yocAdManager.getYocAdViewContainer();
					adLayout = (RelativeLayout) findViewById(R.id.ads_interstitial);
					adLayout.addView(yocAdBannerView);
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The ad callbacks do nothing. Loading failures or successes do not change the screen.
	 */
	@Override
	public void onAdLoadingFailed(YocAdManager manager, String message, boolean isFinal) {
	}

	@Override
	public void onAdLoadingFinished(YocAdManager manager, String message) {
	}

	@Override
	public void onAdLoadingStarted(YocAdManager manager) {
	}

	@Override
	public void onAdRequestStarted(YocAdManager manager) {
	}

	@Override
	public void onAdResponseReceived(YocAdManager manager, String message) {
	}
	
	private void setNameIcon() {
		// In premium mode the name image is swapped. In every other mode the layout's own image
		// stays.
		if (DataModel.getInstance().getAppMode(this) == DataModel.PREMIUM_MODE) {
			ImageView tempImageView = (ImageView) findViewById(R.id.MainNameImageView);
			tempImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_main_name));
		}
	}
	
	private void eventsDefinition() {
		Button tempButton = (Button) findViewById(R.id.MainDictionaryButton);
		tempButton.setOnClickListener(dictionaryListener);
		tempButton = (Button) findViewById(R.id.MainDevelopmentButton);
		tempButton.setOnClickListener(developmentListener);
		tempButton = (Button) findViewById(R.id.MainSymptomsButton);
		tempButton.setOnClickListener(symptomsListener);
		tempButton = (Button) findViewById(R.id.MainGraphicsButton);
		tempButton.setOnClickListener(graphicsListener);
		tempButton = (Button) findViewById(R.id.MainBabiesButton);
		tempButton.setOnClickListener(babiesListener);
		tempButton = (Button) findViewById(R.id.MainServicesButton);
		tempButton.setOnClickListener(servicesListener);
	}
	
	private void prepareDBandFiles() {
		// The processing dialog goes up first. PrepareAndOpenDBandFilesInBackground.onPostExecute
		// dismisses it through dismissProcessDialog.
		showProcessDialog(getString(R.string.main_db_loading));
		new PrepareAndOpenDBandFilesInBackground().execute();
	}
	
	private boolean showRestoreQuestion() {		
		// Returns true only when the question was shown. The caller then skips showAdsIfRequired,
		// so ads wait until the user declines the restore.
		boolean shown = false;
		
		// The question depends on the stored first-run flag, so it is asked on only one launch.
		if (DataModel.getInstance().getFirstAppExecute(this)) {
			AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);		
		    conditionsBuilder.setCancelable(false);	    
		    dialog = conditionsBuilder.create();
		    
		    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View tempView = inflater.inflate(R.layout.dialog_query, null);
		    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
			tempTextView.setText(getString(R.string.main_restore_question_title));
			tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
			tempTextView.setText(getString(R.string.main_restore_question_subtitle));
			tempTextView.setGravity(Gravity.CENTER);
			Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
			tempButton.setOnClickListener(confirmRestoreListener);
			tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
			tempButton.setOnClickListener(cancelRestoreListener);
			// The layout's extra row carries a third button, used here to start registration.
			LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogQueryAdditionalLinearLayout);
			tempLinearLayout.setVisibility(View.VISIBLE);
			tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption3Button);
			tempButton.setText(getString(R.string.main_restore_question_register));
			tempButton.setOnClickListener(registerListener);
			
			dialog.setView(tempView, 0, 0, 0, 0);
		    dialog.show();
		    
		    // The flag is cleared as soon as the dialog is shown, not when it is answered. Leaving
		    // the app with the question open means it is not asked again.
		    DataModel.getInstance().setFirstAppExecute(false, this);
		    shown = true;
		}
		
		return shown;
	}
	
	/**
	 * Reads only the username, because the forgot-password dialog hides the password row. It
	 * stores the username in the field for the request and the handler.
	 */
	private boolean validateForgotPasswordFields() {
		boolean valid = false;
		
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginUsernameEditText);
		username = tempEditText.getText().toString();		
		// isEmpty is checked first, so an empty entry shows the username error without calling
		// Utils.validateEmail. A non-empty value that fails validateEmail shows the same error.
		if ((username.isEmpty()) || (!Utils.validateEmail(username))) {
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Checks the username before the password and stops at the first failure with one alert. Both
	 * values are kept in the fields for login.
	 */
	private boolean validateLoginFields() {
		boolean valid = false;		
		
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginUsernameEditText);
		username = tempEditText.getText().toString();
		if ((username.isEmpty()) || (!Utils.validateEmail(username))) {
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);			
		}
		else {
			tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginPasswordEditText);
			password = tempEditText.getText().toString();
			// Only emptiness is checked for the password. Any non-empty text passes to the server.
			if (password.isEmpty()) {
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else {
				valid = true;
			}
		}
		
		return valid;
	}
	
	/**
	 * Takes the window token from the login username field. It only works while `dialog` holds a
	 * dialog_login layout, which both the login and forgot-password dialogs use.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginUsernameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(),0);
	}
	
	/**
	 * Same as hideKeyboard, but for the register layout, whose username field has a different id.
	 */
	private void hideRegisterKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterUsernameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(),0);
	}
	
	/**
	 * The checks run in order: username as an email, non-empty password, matching repeat, then the
	 * conditions box. Only the first failure is reported.
	 */
	private boolean validateRegisterFields() {
		boolean valid = false;		
		
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterUsernameEditText);
		username = tempEditText.getText().toString();
		if ((username.isEmpty()) || (!Utils.validateEmail(username))) {
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);			
		}
		else {
			tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterPasswordEditText);
			password = tempEditText.getText().toString();
			if (password.isEmpty()) {
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else {
				tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterRepeatPasswordEditText);
				String repeatPassword = tempEditText.getText().toString();
				// An exact, case-sensitive comparison. For example, "abc" and "abd" give a nonzero
				// result and the repeat error.
				if (password.compareTo(repeatPassword) != 0) {
					Utils.showAlert(getString(R.string.dialog_register_password_repeat_error), this);
				}
				else {
					CheckBox tempCheckBox = (CheckBox) dialog.findViewById(R.id.DialogRegisterUseCheckBox);
					if (!tempCheckBox.isChecked()) {
						Utils.showAlert(getString(R.string.dialog_register_use_conditions_error), this);
					}
					else {
						valid = true;
					}
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Expects a JSON object with a boolean "Result". On true, "Token" is stored in `token`. On
	 * false, "ResultCode" is used as the name of a string resource that holds the message.
	 */
	private boolean parseRegister(String result) {
		boolean parsed = false;
		
		try {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("Result")) {
				token = json.getString("Token");
				parsed = true;
			}
			else {
				// getIdentifier returns 0 when no string resource has that name. getString(0) then
				// throws, and the catch below shows the generic error instead.
				int identifier = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				Utils.showAlert(getString(identifier), this);
			}
		}
		catch (Exception e) {
			Utils.showAlert(getString(R.string.generic_error), this);			
			e.printStackTrace();
		}
		
		return parsed;
	}
	
	/**
	 * Same response format as parseRegister, but a true "Result" carries no token.
	 */
	private boolean parseRememberPass(String result) {
		boolean parsed = false;
		
		try {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("Result")) {
				parsed = true;
			}
			else {
				int identifier = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				Utils.showAlert(getString(identifier), this);
			}
		}
		catch (Exception e) {
			Utils.showAlert(getString(R.string.generic_error), this);			
			e.printStackTrace();
		}
		
		return parsed;
	}
	
	/**
	 * A successful login stores the token that the handler then passes to the restore task.
	 */
	private boolean parseLogin(String result) {
		boolean parsed = false;
		
		try {
			JSONObject json = new JSONObject(result);
			if (json.getBoolean("Result")) {
				token = json.getString("Token");
				parsed = true;				
			}
			else {
				int identifier = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				Utils.showAlert(getString(identifier), this);
			}
		}
		catch (Exception e) {
			Utils.showAlert(getString(R.string.generic_error), this);			
			e.printStackTrace();
		}
		
		return parsed;
	}
	
	/**
	 * Replaces the reference to any earlier processing dialog. dismissProcessDialog can only reach
	 * the latest one, so each show has to be dismissed before the next.
	 */
	private void showProcessDialog(String title) {
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(this);		
		conditionsBuilder.setCancelable(false);	    
	    processingDialog = conditionsBuilder.create();
	    
	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View tempView = inflater.inflate(R.layout.dialog_processing, null);
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogProcessingTitleTextView);
		tempTextView.setText(title);
		ProgressBar tempProgressBar = (ProgressBar) tempView.findViewById(R.id.DialogProcessingProgressBar);
		// Tints the indeterminate spinner white by multiplying its drawable colors.
		tempProgressBar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.MULTIPLY);
		
		processingDialog.setView(tempView, 0, 0, 0, 0);
		processingDialog.show();
	}
	
	private void dismissProcessDialog() {
		// Null until the first showProcessDialog. A dismiss on a dialog that is already dismissed
		// is harmless.
		if (processingDialog != null) {
			processingDialog.dismiss();
		}
	}
	
	private OnClickListener acceptUseConditionsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Closes the conditions dialog and stores the acceptance before loading starts.
				// Because of that order, a later launch skips the dialog even if loading fails.
				dialog.dismiss();				
				DataModel.getInstance().setAcceptedUseConditions(true, MainActivity.this);
				prepareDBandFiles();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener cancelUseConditionsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dialog.dismiss();				
				// Declining the conditions closes the activity without storing anything, so the
				// dialog shows again on the next launch.
				finish();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener okListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The SD error leaves nothing to do, so the screen is closed after the dialog.
				dialog.dismiss();				
				finish();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener dictionaryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent(MainActivity.this, DictionaryActivity.class);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener developmentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent(MainActivity.this, DevelopmentActivity.class);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	/**
	 * With a selected baby, the symptoms screen opens at once. Without one, a two-choice dialog
	 * offers to create a baby or to pick an age group.
	 */
	private OnClickListener symptomsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Baby baby = DataModel.getInstance().getSelectedBaby(MainActivity.this);
				if (baby == null) {
					AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
				    // Cancelable, unlike the start-up dialogs. Back simply returns to the menu.
				    conditionsBuilder.setCancelable(true);	    
				    dialog = conditionsBuilder.create();
				    
				    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View tempView = inflater.inflate(R.layout.dialog_query_vertical, null);
				    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
					tempTextView.setText(getString(R.string.main_symptoms_no_baby_title));	
					tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
					tempTextView.setText(getString(R.string.main_symptoms_no_baby_subtitle));
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
					tempButton.setText(getString(R.string.main_symptoms_no_baby_option1));
					tempButton.setOnClickListener(newBabyListener);
					tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
					tempButton.setText(getString(R.string.main_symptoms_no_baby_option2));
					tempButton.setOnClickListener(selectAgeListener);
					
					dialog.setView(tempView, 0, 0, 0, 0);
					// The window animation is set on the dialog's window before show so that it
					// applies to the opening.
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
				    dialog.show();
				}
				else {
					Intent newIntent = new Intent(MainActivity.this, SymptomsActivity.class);
					// Tells the symptoms screen it can use the selected baby. The age-group
					// listeners instead pass true with an explicit group.
					newIntent.putExtra("noBaby", false);
					startActivity(newIntent);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener newBabyListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Unlike babiesListener, this sends no "newBaby" extra. BabiesActivity gets
				// whatever its default for a missing extra is.
				dialog.dismiss();
				Intent newIntent = new Intent(MainActivity.this, BabiesActivity.class);				
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener selectAgeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The no-baby dialog is dismissed before `dialog` is reassigned, otherwise the
				// reference to it would be lost while it still shows.
				dialog.dismiss();
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
			    conditionsBuilder.setCancelable(true);	    
			    dialog = conditionsBuilder.create();
			    
			    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View tempView = inflater.inflate(R.layout.dialog_query_vertical, null);
			    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
				tempTextView.setText(getString(R.string.main_symptoms_baby_age_title));	
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
				tempTextView.setText(getString(R.string.main_symptoms_baby_age_subtitle));
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
				tempButton.setText(getString(R.string.main_symptoms_baby_age_option1));
				tempButton.setOnClickListener(ageOption1Listener);
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
				tempButton.setText(getString(R.string.main_symptoms_baby_age_option2));
				tempButton.setOnClickListener(ageOption2Listener);
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption3Button);
				tempButton.setText(getString(R.string.main_symptoms_baby_age_option3));
				tempButton.setOnClickListener(ageOption3Listener);
				// The third option is shown explicitly because the age choice needs three buttons.
				tempButton.setVisibility(View.VISIBLE);
				
				dialog.setView(tempView, 0, 0, 0, 0);
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
			    dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener ageOption1Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dialog.dismiss();
				Intent newIntent = new Intent(MainActivity.this, SymptomsActivity.class);
				newIntent.putExtra("noBaby", true);	
				// Each of the three age listeners sends noBaby=true and one AgeGroup value: option
				// 1 NewBorn, option 2 OneToThreeMonths, option 3 OverThreeMonths.
				newIntent.putExtra("babyAgeGroup", AgeGroup.NewBorn);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener ageOption2Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dialog.dismiss();
				Intent newIntent = new Intent(MainActivity.this, SymptomsActivity.class);
				newIntent.putExtra("noBaby", true);
				newIntent.putExtra("babyAgeGroup", AgeGroup.OneToThreeMonths);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener ageOption3Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {				
				dialog.dismiss();
				Intent newIntent = new Intent(MainActivity.this, SymptomsActivity.class);
				newIntent.putExtra("noBaby", true);
				newIntent.putExtra("babyAgeGroup", AgeGroup.OverThreeMonths);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener graphicsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent(MainActivity.this, GraphicsActivity.class);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener babiesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent(MainActivity.this, BabiesActivity.class);
				newIntent.putExtra("newBaby", false);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener servicesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent newIntent = new Intent(MainActivity.this, ServicesActivity.class);
				startActivity(newIntent);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener confirmRestoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {				
				// Leaves the restore question for a login dialog. That dialog also offers the
				// forgot-password link, which leads to the password-reminder path.
				dialog.dismiss();				
				
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
			    conditionsBuilder.setCancelable(true);	    
			    dialog = conditionsBuilder.create();
			   
			    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View tempView = inflater.inflate(R.layout.dialog_login, null);	    
			    Button tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption1Button);
			    tempButton.setOnClickListener(confirmLoginListener);
			    tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption2Button);
			    tempButton.setOnClickListener(cancelLoginListener);			    
			    LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginForgotLinearLayout);			    
			    // The whole "forgot" row is clickable, not only its text.
			    tempLinearLayout.setOnClickListener(forgotPasswordListener);
				
				dialog.setView(tempView, 0, 0, 0, 0);
			    dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};

	private OnClickListener forgotPasswordListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Reuses the login layout with the password and forgot rows hidden and a new
				// title, so only the username field remains.
				dialog.dismiss();
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
			    conditionsBuilder.setCancelable(true);	    
			    dialog = conditionsBuilder.create();
			   
			    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View tempView = inflater.inflate(R.layout.dialog_login, null);	    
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
				
				dialog.setView(tempView, 0, 0, 0, 0);
			    dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener confirmForgotListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Validation failures leave the dialog open with an alert. Only valid input starts
				// the request, with the busy dialog shown over the form.
				if (validateForgotPasswordFields()) {
					hideKeyboard();				
					showProcessDialog(getString(R.string.dialog_processing_remember_password));
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.rememberPassword(username, httpHandler);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener cancelForgotListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener cancelRestoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {				
				// Declining the restore is the point where ads start for a first run, since
				// onPostExecute skipped them while the question was open.
				dialog.dismiss();
				showAdsIfRequired();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener confirmLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The keyboard is hidden only after validation passes, so it stays up while the
				// user fixes input.
				if (validateLoginFields()) {
					hideKeyboard();				
					showProcessDialog(getString(R.string.dialog_processing_loginning));
					HttpManager httpManager = HttpManager.getInstance();
					httpManager.login(username, password, httpHandler);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener cancelLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Closes the login dialog only. As with the other cancel buttons, ads are not
				// requested on this path.
				dialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener registerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Replaces the restore question with the registration form. The conditions link
				// inside it opens a separate dialog over it.
				dialog.dismiss();
				AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
			    conditionsBuilder.setCancelable(true);	    
			    dialog = conditionsBuilder.create();
			   
			    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View tempView = inflater.inflate(R.layout.dialog_register, null);	    			   
			    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogRegisterUseTextView);
			    tempTextView.setOnClickListener(useConditionsListener);
			    Button tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption1Button);
			    tempButton.setOnClickListener(confirmRegisterListener);
			    tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption2Button);
			    tempButton.setOnClickListener(cancelRegisterListener);
			    
				dialog.setView(tempView, 0, 0, 0, 0);
			    dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};

	/**
	 * Shows the conditions text only. It uses useDialog, so `dialog` still holds the register form
	 * that validateRegisterFields reads.
	 */
	private OnClickListener useConditionsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	try {
        		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
        	    conditionsBuilder.setCancelable(true);	    
        	    useDialog = conditionsBuilder.create();
        	    
        	    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    View tempView = inflater.inflate(R.layout.dialog_use_conditions, null);
        		TextView textView = (TextView) tempView.findViewById(R.id.DialogUseConditionsBodyTextView);
        		textView.setMovementMethod(ScrollingMovementMethod.getInstance());        		
        		
        		useDialog.setView(tempView, 0, 0, 0, 0);
        		// The window animation is set on the dialog's window before show so that it
        		// applies to the opening.
        		useDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
        	    useDialog.show();
        	}
			catch (Exception e) {
				e.printStackTrace();
			}
        }        
    };
	
	private OnClickListener cancelRegisterListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	private OnClickListener confirmRegisterListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Here the keyboard is hidden before validation, so it drops even when a
				// validation alert follows.
				hideRegisterKeyboard();
				if (validateRegisterFields()) {
					showProcessDialog(getString(R.string.dialog_processing_registering));
					HttpManager httpManager = HttpManager.getInstance();
					// The request also carries the device locale from Utils.getLocale. The reply
					// arrives in httpHandler as a REGISTER message.
					httpManager.register(username, password, Utils.getLocale(), httpHandler);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	// arg1: request type (0 register, 1 login, 2 remember password); arg2: 0 ok, -1 no connection, -2 error
	private Handler httpHandler = new Handler() {
		
		// The Handler is created when the activity is constructed on the main thread, so this runs
		// on the UI thread and can touch dialogs. msg.obj holds the response stream only when arg2
		// is 0.
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.arg1) {
				case HttpManager.REGISTER:
					// The busy dialog closes before any result is shown, whether the request
					// succeeded or failed.
					dismissProcessDialog();
					if (msg.arg2 == 0) {						
						// On a failed parse, parseRegister has already shown its alert, and the
						// register form stays open for another try.
						if (parseRegister(Utils.StreamToString((InputStream)msg.obj))) {
							DataModel.getInstance().setUsername(username, MainActivity.this);
							// On success the form is closed only now. On network errors it stays
							// open for a retry.
							dialog.dismiss();
							Utils.showAlert(getString(R.string.dialog_register_success), MainActivity.this);
						}
					}
					else if (msg.arg2 == -1) {
						Utils.showAlert(getString(R.string.no_connection), MainActivity.this);
					}
					else if (msg.arg2 == -2) {
						Utils.showAlert(getString(R.string.generic_error), MainActivity.this);
					}
					break;
				case HttpManager.LOGIN:
					dismissProcessDialog();					
					if (msg.arg2 == 0) {						
						if (parseLogin(Utils.StreamToString((InputStream)msg.obj))) {
							// The username is stored before the restore starts. The restore task
							// receives the token as its only argument.
							DataModel.getInstance().setUsername(username, MainActivity.this);
							dialog.dismiss();
							// The restore runs as its own background task. This screen does not
							// wait for its result.
							new RestoreDataInBackground(MainActivity.this).execute(new String[] {token});
						}
					}
					else if (msg.arg2 == -1) {
						Utils.showAlert(getString(R.string.no_connection), MainActivity.this);
					}
					else if (msg.arg2 == -2) {
						Utils.showAlert(getString(R.string.generic_error), MainActivity.this);
					}
					break;
				case HttpManager.REMEMBER_PASS:
					dismissProcessDialog();
					if (msg.arg2 == 0) {						
						if (parseRememberPass(Utils.StreamToString((InputStream)msg.obj))) {
							// The reminder path also stores the entered email as the username
							// after a successful answer.
							DataModel.getInstance().setUsername(username, MainActivity.this);
							dialog.dismiss();
							Utils.showAlert(getString(R.string.dialog_login_forgot_password_success), MainActivity.this);							
						}
					}
					else if (msg.arg2 == -1) {
						Utils.showAlert(getString(R.string.no_connection), MainActivity.this);
					}
					else if (msg.arg2 == -2) {
						Utils.showAlert(getString(R.string.generic_error), MainActivity.this);
					}
					break;
			}
		}
	};
	
	/**
	 * Runs the start-up loading off the UI thread and reports the result as a string, which
	 * onPostExecute compares.
	 */
	private class PrepareAndOpenDBandFilesInBackground extends AsyncTask<Void, Void, String> {
		
		private AlertDialog errorDialog = null;
		
		// Returns "0" on success and "-1" on failure
        protected String doInBackground(Void... argv)  {
        	boolean result;
        	
        	try {
        		// The steps are chained: percentile data is read only if the database opened. Any
        		// false result or exception ends in "-1".
        		result = DataModel.getInstance().openDB(MainActivity.this);
        		if (result) {
        			result = DataModel.getInstance().readPercentilsData(MainActivity.this);
        			if (result) {        				
        				// The base path is joined by plain string concatenation, so it must supply
        				// its own separators around the package name.
        				File appPath = new File(Environment.getExternalStorageDirectory()+ DataModel.getInstance().getBasePath() + MainActivity.this.getPackageName());
        				// With no babies stored, the app directory is wiped as leftover data
        				// before being recreated, so a fresh start begins with an empty folder.
        				if (DataModel.getInstance().getBabies().size() == 0) {
        					Utils.deleteRecursive(appPath);        					
        				}
        				// The result of mkdirs is not checked, so an existing or uncreatable
        				// folder still counts as success.
        				appPath.mkdirs();
        				
        				result = true;
        			}
        		}
        	}
        	catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
        	
            return (result ? "0" : "-1");
        }
        
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the UI thread after doInBackground. It closes the processing dialog opened by
         * prepareDBandFiles before showing either outcome.
         */
        protected void onPostExecute(String result) {
        	
        	dismissProcessDialog();        	
        	
        	// Anything other than "-1" counts as success.
        	if (result.compareTo("-1") == 0) {
        		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(MainActivity.this);		
        	    conditionsBuilder.setCancelable(true);	    
        	    // Kept in the task's own field, not in `dialog`, so its OK listener dismisses this
        	    // exact dialog.
        	    errorDialog = conditionsBuilder.create();
        	    
        	    LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    View tempView = inflater.inflate(R.layout.dialog_query, null);
        	    TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
        		tempTextView.setText(getString(R.string.main_db_loading_error_title));	
        		tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
        		tempTextView.setText(getString(R.string.main_db_loading_error_subtitle));
        		Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
        		tempButton.setText(getString(R.string.ok));
        		tempButton.setOnClickListener(okErrorListener);
        		tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
        		tempButton.setVisibility(View.GONE);
        		
        		errorDialog.setView(tempView, 0, 0, 0, 0);
        		errorDialog.show();      		
            }
            else {
            	// Set before the restore question so that onDestroy closes the database on every
            	// later path.
            	dbOpened = true;            	
            	
            	// A first run shows the restore question, and ads wait for its answer. On later
            	// runs ads are requested at once.
            	if (!showRestoreQuestion()) {
            		showAdsIfRequired();
            	}
            }
        }
        
        private OnClickListener okErrorListener = new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			try {
    				// A failed load leaves the screen unusable, so the error's OK button closes
    				// the activity.
    				errorDialog.dismiss();				
    				finish();
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    		}		
    	};
    }
}

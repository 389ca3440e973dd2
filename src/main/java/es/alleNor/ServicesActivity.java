/*
 * Runs the app's services screen, which has store, social and blog links, a use-conditions viewer,
 * and account-based backup and restore of app data. Every button and dialog option is wired to an
 * anonymous OnClickListener, and each one that opens a new step dismisses or replaces the
 * AlertDialog held in the shared dialog field. For backup, the steps are question dialog, then
 * login-or-register choice, then credentials dialog, then an HttpManager request whose reply comes
 * back through httpHandler. For restore, the steps are question dialog, then credentials dialog,
 * then the same request path. The validate methods store the typed credentials in the username and
 * password fields, and the parse methods store the server token. The handler then saves the
 * username and starts BackupDataInBackground or RestoreDataInBackground.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import es.alleNor.datamodel.DataModel;
import es.alleNor.httpmanager.HttpManager;
import es.alleNor.sincrodata.BackupDataInBackground;
import es.alleNor.sincrodata.RestoreDataInBackground;

import java.io.InputStream;

import org.json.JSONObject;

public class ServicesActivity extends Activity {

	// Dialogs
	private AlertDialog dialog = null;
	/**
	 * Holds the use-conditions dialog opened from the registration form, so the registration
	 * dialog stays in the dialog field while it is open.
	 */
	private AlertDialog useDialog = null;
	/**
	 * Non-cancelable progress dialog shown while an HttpManager request runs; httpHandler
	 * dismisses it first in each of its request branches.
	 */
	private AlertDialog processingDialog = null;
	
	// Parameters
	private String username, password;
	/**
	 * Server session token set by parseRegister or parseLogin and passed to the background backup
	 * or restore task.
	 */
	private String token;
	/**
	 * Set by the listener that opened the login dialog and read only in the LOGIN branch of
	 * httpHandler: true starts a backup, false a restore. Registration ignores it and always backs
	 * up.
	 */
	private boolean operationBackup = false;

	
	// Analytics
	private Tracker myTracker = null;
	
	// Events
	private OnClickListener appPremiumListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// The market scheme opens the store page for the premium package with the referral
				// suffix appended. If no activity can handle the URI, the thrown exception is
				// caught and only printed.
				intent.setData(Uri.parse("market://details?id=" + DataModel.getInstance().getPremiumPackage() + DataModel.getInstance().getPremiumReferral()));
				startActivity(intent);
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener facebookListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Each social and blog listener opens ServicesWebActivity with the target page in
				// the "URL" extra, then logs a ui_action event. myTracker is assigned in onStart,
				// which runs before any click can arrive.
				Intent newIntent = new Intent(ServicesActivity.this, ServicesWebActivity.class);
				newIntent.putExtra("URL", "https://ca-es.facebook.com/babyhealthapp/");
	        	startActivity(newIntent);
	        	myTracker.sendEvent("ui_action", "services", "facebook", null);
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener twitterListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				Intent newIntent = new Intent(ServicesActivity.this, ServicesWebActivity.class);
				newIntent.putExtra("URL", "https://twitter.com/babyhealthapp/");
	        	startActivity(newIntent);
	        	myTracker.sendEvent("ui_action", "services", "twitter", null);
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener blogListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				Intent newIntent = new Intent(ServicesActivity.this, ServicesWebActivity.class);
				newIntent.putExtra("URL", "http://www.baby-health-blog.example/");
	        	startActivity(newIntent);
	        	myTracker.sendEvent("ui_action", "services", "blog", null);
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Opens the backup question dialog; confirming it leads to the login-or-register choice.
	 */
	private OnClickListener backupDataListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				processBackup();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Opens the restore question dialog; confirming it leads straight to login, because restore
	 * needs an existing account.
	 */
	private OnClickListener restoreDataListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				processRestore();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener useConditionsListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Show dialog.
				Builder conditionsBuilder = new Builder(ServicesActivity.this);
				conditionsBuilder.setCancelable(true);
				// Overwrites the shared dialog field, so the previous reference is lost; this is
				// the only path that shows the conditions without a flow dialog open.
				dialog = conditionsBuilder.create();
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	View tempView = inflater.inflate(R.layout.dialog_use_conditions, null);
		    	TextView textView = (TextView) tempView.findViewById(R.id.DialogUseConditionsBodyTextView);
		    	textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		    	dialog.setView(tempView, 0, 0, 0, 0);
		    	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		    	dialog.show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Closing the question dialog ends the backup flow without any request.
	 */
	private OnClickListener cancelBackupListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Replaces the backup question with a vertical two-option dialog: option 1 logs in and then
	 * backs up, option 2 opens the registration form.
	 */
	private OnClickListener confirmBackupListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();

				// Show dialog
				Builder conditionsBuilder = new Builder(ServicesActivity.this);
				conditionsBuilder.setCancelable(true);
				dialog = conditionsBuilder.create();
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	View tempView = inflater.inflate(R.layout.dialog_query_vertical, null);
		    	
		    	// Title
		    	TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalTitleTextView);
		    	tempTextView.setVisibility(View.GONE);
		    	
		    	// Subtitle
		    	tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryVerticalSubTitleTextView);
		    	tempTextView.setText(getString(R.string.babies_select_baby_backup_login_register_subtitle));
		    	
		    	// Options
		    	Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption1Button);
		    	tempButton.setText(getString(R.string.babies_select_baby_backup_login_register_option1));
		    	tempButton.setOnClickListener(loginFromBackupListener);
		    	
		    	tempButton = (Button) tempView.findViewById(R.id.DialogQueryVerticalOption2Button);
		    	tempButton.setText(getString(R.string.babies_select_baby_backup_login_register_option2));
		    	tempButton.setOnClickListener(registerListener);
		    	
		    	dialog.setView(tempView, 0, 0, 0, 0);
		    	dialog.show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener registerListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
				
				// Show dialog
				Builder conditionsBuilder = new Builder(ServicesActivity.this);
				conditionsBuilder.setCancelable(true);
				dialog = conditionsBuilder.create();
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	View tempView = inflater.inflate(R.layout.dialog_register, null);
		    	// User conditions
		    	TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogRegisterUseTextView);
		    	// Tapping the conditions text opens them in useDialog, on top of the registration
		    	// form, without replacing it.
		    	tempTextView.setOnClickListener(registerUseConditionsListener);
		    	// Options
		    	Button tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption1Button);
		    	tempButton.setOnClickListener(confirmRegisterListener);
		    	
		    	tempButton = (Button) tempView.findViewById(R.id.DialogRegisterOption2Button);
		    	tempButton.setOnClickListener(cancelRegisterListener);
		    	
		    	dialog.setView(tempView, 0, 0, 0, 0);
		    	dialog.show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener registerUseConditionsListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Show dialog.
				Builder conditionsBuilder = new Builder(ServicesActivity.this);
				conditionsBuilder.setCancelable(true);
				// Uses useDialog rather than dialog, so validateRegisterFields and
				// hideRegisterKeyboard still find the registration form's views through the dialog
				// field.
				useDialog = conditionsBuilder.create();
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	View tempView = inflater.inflate(R.layout.dialog_use_conditions, null);
		    	TextView textView = (TextView) tempView.findViewById(R.id.DialogUseConditionsBodyTextView);
		    	textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		    	useDialog.setView(tempView, 0, 0, 0, 0);
		    	useDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		    	useDialog.show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener cancelRegisterListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener confirmRegisterListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// Hides the keyboard before validation, so it is closed even when a validation
				// alert appears; the login and forgot paths hide it only after validation passes.
				hideRegisterKeyboard();
				
				// On success, validateRegisterFields has stored username and password, which the
				// request sends along with the device locale.
				if(validateRegisterFields()){
					showProcessDialog(getString(R.string.dialog_processing_registering));
					
					HttpManager httpManager = HttpManager.getInstance();
					// The reply arrives asynchronously in httpHandler under the REGISTER request
					// code; the processing dialog stays up until then.
					httpManager.register(username, password, Utils.getLocale(), httpHandler);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener loginFromBackupListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// We do backup.
				operationBackup = true;
				// Login
				processLogin();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener loginFromRestoreListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				// We do restore.
				operationBackup = false;
				// Login
				processLogin();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Reuses the login layout as a forgot-password form by hiding the password and forgot-link
	 * rows and changing the title, so only the username field and the two option buttons remain.
	 */
	private OnClickListener forgotPasswordListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
				
				// Show dialog
				Builder conditionsBuilder = new Builder(ServicesActivity.this);
				conditionsBuilder.setCancelable(true);
				dialog = conditionsBuilder.create();
		    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		    	View tempView = inflater.inflate(R.layout.dialog_login, null);
		    	
		    	// We remove password
		    	LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginPasswordLinearLayout);
		    	// The hidden views still exist in the layout, so validateForgotPasswordFields can
		    	// look up the username field by the same id used for login.
		    	tempLinearLayout.setVisibility(View.GONE);
		    	// We remove forgotten
		    	tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginForgotLinearLayout);
		    	tempLinearLayout.setVisibility(View.GONE);
		    	
		    	// Title
		    	TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogLoginTitleTextView);
		    	tempTextView.setText(getString(R.string.dialog_login_forgot_password_title));
		    	
		    	// Options
		    	Button tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption1Button);
		    	tempButton.setOnClickListener(confirmForgotListener);
		    	
		    	tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption2Button);
		    	tempButton.setOnClickListener(cancelForgotListener);
		    	
		    	// We assign actual username to username field if exists
		    	String username = DataModel.getInstance().getUsername(ServicesActivity.this);
		    	if(username != null){
		    		EditText tempEditText = (EditText)tempView.findViewById(R.id.DialogLoginUsernameEditText);
		    		tempEditText.setText(username);
		    	}
		    	
		    	dialog.setView(tempView, 0, 0, 0, 0);
		    	dialog.show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener confirmForgotListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				if(validateForgotPasswordFields()){
					// Runs after validation, so a rejected username leaves the keyboard open
					// behind the alert.
					hideKeyboard();

					showProcessDialog(getString(R.string.dialog_processing_remember_password));

					// Remember pass
					HttpManager httpManager = HttpManager.getInstance();
					// Sends only the username stored by validateForgotPasswordFields; the reply is
					// handled in the REMEMBER_PASS branch.
					httpManager.rememberPassword(username, httpHandler);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener cancelForgotListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener cancelRestoreListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener confirmLoginListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				if(validateLoginFields()){
					// hideKeyboard looks up the login username field in the current dialog, which
					// is the login dialog at this point.
					hideKeyboard();
					
					showProcessDialog(getString(R.string.dialog_processing_loginning));
					
					HttpManager httpManager = HttpManager.getInstance();
					// The reply goes to the LOGIN branch of httpHandler, which picks backup or
					// restore from operationBackup.
					httpManager.login(username, password, httpHandler);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	private OnClickListener cancelLoginListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				dialog.dismiss();
			}
			catch (Exception e){
				e.printStackTrace();
			}
        }
	};
	
	// Handlers
	
	// arg1 is the request (0 register, 1 login, 2 remember password),
	// arg2 the result (0 success, -1 no connection, -2 error).
	private Handler httpHandler = new Handler(){
		// Runs on the thread that created the handler, which here is the UI thread, so dialogs and
		// alerts can be touched directly. Any arg2 other than 0, -1 or -2 only dismisses the
		// processing dialog and shows nothing.
		@Override
		public void handleMessage(Message msg){
			String response = null;
			switch(msg.arg1){
				case HttpManager.REGISTER:
				{
					// Dismissed before the result is checked, so the spinner also closes on
					// network failures.
					dismissProcessDialog();
					if(msg.arg2 == 0){
						// On success, msg.obj carries the response body stream, which is read
						// fully into a JSON string.
						response = Utils.StreamToString((InputStream)msg.obj);
						// parseRegister shows its own alert on a refused or malformed reply and
						// returns false, so that case needs no else branch here.
						if(parseRegister(response)){
							// User and token are correct.
				    		// Save username
							DataModel.getInstance().setUsername(username, ServicesActivity.this);
				    		// Closes the registration form only after the server accepted it, so a
				    		// refused registration leaves the form open for correction.
				    		dialog.dismiss();
				    		// Backup data
				    		new BackupDataInBackground(ServicesActivity.this).execute(new String[] {username, token});
						}
					}
					else
						if(msg.arg2 == -1){
							Utils.showAlert(getString(R.string.no_connection), ServicesActivity.this);
						}
						else
							if(msg.arg2 == -2){
								Utils.showAlert(getString(R.string.generic_error), ServicesActivity.this);
							}
					break;
				}
				case HttpManager.LOGIN:
				{
					dismissProcessDialog();
					if(msg.arg2 == 0){
						response = Utils.StreamToString((InputStream)msg.obj);
						if(parseLogin(response)){
							// User and token are correct.
				    		// Save username
							DataModel.getInstance().setUsername(username, ServicesActivity.this);
				    		// Closes the login dialog; on failure it stays open for another
				    		// attempt.
				    		dialog.dismiss();
				    		// Check if we do backup or restore
				    		if(operationBackup){
				    			new BackupDataInBackground(ServicesActivity.this).execute(new String[] {username, token});
				    		}
				    		else{
				    			// Restore needs only the token, while backup also receives the
				    			// username.
				    			new RestoreDataInBackground(ServicesActivity.this).execute(new String[] {token});
				    		}
						}
					}
					else
						if(msg.arg2 == -1){
							Utils.showAlert(getString(R.string.no_connection), ServicesActivity.this);
						}
						else
							if(msg.arg2 == -2){
								Utils.showAlert(getString(R.string.generic_error), ServicesActivity.this);
							}
					break;
				}
				case HttpManager.REMEMBER_PASS:
				{
					dismissProcessDialog();
					if(msg.arg2 == 0){
						response = Utils.StreamToString((InputStream)msg.obj);
						if(parseRememberPass(response)){
							// Request was correct.
				    		// Save username
							DataModel.getInstance().setUsername(username, ServicesActivity.this);
				    		// Saves the username even though no login took place, so the next
				    		// login dialog is prefilled with it.
				    		dialog.dismiss();
				    		// Show success message
				    		Utils.showAlert(getString(R.string.dialog_login_forgot_password_success), ServicesActivity.this);
						}
					}
					else
						if(msg.arg2 == -1){
							Utils.showAlert(getString(R.string.no_connection), ServicesActivity.this);
						}
						else
							if(msg.arg2 == -2){
								Utils.showAlert(getString(R.string.generic_error), ServicesActivity.this);
							}
					break;
				}
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, and setFeatureInt after it;
		// otherwise the custom header is not installed.
		super.onCreate(savedInstanceState);
		
		// We need to call this in order to show complete header
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// The services layout provides every button id that eventsDefinition looks up, and the
		// header layout provides HeaderTextView.
		setContentView(R.layout.services);
		
		// Layout with header
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header);
		// Title
		setTitle(getString(R.string.services_title));

		// Must run after setContentView, since findViewById returns null before the layout is set.
		eventsDefinition();
		
		setAppPremium();
	}
	
	@Override
    public void onStart(){
       // The tracker is fetched each time the activity starts; the click listeners read it when
       // they send events.
       super.onStart();
       
       // Google Analytics
       EasyTracker.getInstance().activityStart(this);
       myTracker = EasyTracker.getTracker();
    }
	
	@Override
	public void onStop() {
		super.onStop();
	
		// Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}
	
	// Functions

	private void setTitle(String title){
		// Because the argument is a String, this private overload is chosen over
		// Activity.setTitle(CharSequence), so the text goes into the custom header view rather
		// than the window title.
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}
	
	/**
	 * Binds the seven screen buttons to their listeners; the dialog buttons are bound separately
	 * each time their dialog is built.
	 */
	private void eventsDefinition(){
		// App premium
		Button tempButton = (Button) findViewById(R.id.ServicesAppPremiumButton);
		tempButton.setOnClickListener(appPremiumListener);
		// Facebook
		tempButton = (Button) findViewById(R.id.ServicesFacebookButton);
		tempButton.setOnClickListener(facebookListener);
		// Twitter
		tempButton = (Button) findViewById(R.id.ServicesTwitterButton);
		tempButton.setOnClickListener(twitterListener);
		// Blog
		tempButton = (Button) findViewById(R.id.ServicesBlogButton);
		tempButton.setOnClickListener(blogListener);
		// Backup data
		tempButton = (Button) findViewById(R.id.ServicesBackupDataButton);
		tempButton.setOnClickListener(backupDataListener);
		// Restore data
		tempButton = (Button) findViewById(R.id.ServicesRestoreDataButton);
		tempButton.setOnClickListener(restoreDataListener);
		// Use conditions
		tempButton = (Button) findViewById(R.id.ServicesUseConditionsButton);
		tempButton.setOnClickListener(useConditionsListener);
	}

	// App premium
	private void setAppPremium(){
		// Only makes the premium button visible when the app is not in premium mode; nothing here
		// ever hides it.
		int mode = DataModel.getInstance().getAppMode(ServicesActivity.this);
		if(mode != DataModel.PREMIUM_MODE){
			Button tempButton = (Button) findViewById(R.id.ServicesAppPremiumButton);
			tempButton.setVisibility(View.VISIBLE);
		}
	}
	
	// Backup
	private void processBackup(){
		// Show dialog
		Builder conditionsBuilder = new Builder(ServicesActivity.this);
		conditionsBuilder.setCancelable(true);
		// Stores the new question dialog in the shared field, so the confirm listener can dismiss
		// it before showing the next step.
		dialog = conditionsBuilder.create();
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View tempView = inflater.inflate(R.layout.dialog_query, null);
    	
    	// Title
    	TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
    	tempTextView.setText(getString(R.string.babies_select_baby_backup_question_title));
    	
    	// Subtitle
    	tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
    	tempTextView.setText(getString(R.string.babies_select_baby_backup_question_subtitle));
    	tempTextView.setGravity(Gravity.CENTER);
    	
    	// Options
    	Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
    	// The same query layout is reused for restore with different texts and listeners; only
    	// those two options change.
    	tempButton.setOnClickListener(confirmBackupListener);
    	
    	tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
    	tempButton.setOnClickListener(cancelBackupListener);
    	
    	dialog.setView(tempView, 0, 0, 0, 0);
    	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
    	dialog.show();
	}
	
	private void hideRegisterKeyboard(){
		// Any view in the dialog gives the dialog's window token, so hiding via the username field
		// closes the keyboard for every field of the form.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Username
		EditText tempEditText = (EditText)dialog.findViewById(R.id.DialogRegisterUsernameEditText);
		// Requires dialog to still be the shown registration dialog; otherwise findViewById
		// returns null and the resulting exception is caught by the calling listener.
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	/**
	 * Checks each rule in turn and alerts only the first one that fails: an email-valid username,
	 * a non-empty password, an exactly matching repeat, and a checked conditions box. It stores
	 * username and password in the fields as it reads them.
	 */
	private boolean validateRegisterFields(){
		boolean result = false;
		
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterUsernameEditText);
		username = tempEditText.getText().toString();
		
		// isEmpty is checked first so that an empty field gets the username alert without calling
		// validateEmail.
		if(username.isEmpty() || !Utils.validateEmail(username)){
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else{
			tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterPasswordEditText);
			password = tempEditText.getText().toString();

			if(password.isEmpty()){
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else{
				// We check if passwords match exactly.
				tempEditText = (EditText) dialog.findViewById(R.id.DialogRegisterRepeatPasswordEditText); 
				String repeatPassword = tempEditText.getText().toString();

				// compareTo is case-sensitive, so for example "Secret" against "secret" gives a
				// nonzero result and shows the repeat error.
				if(password.compareTo(repeatPassword) != 0){
					// Password doesn't match.
					Utils.showAlert(getString(R.string.dialog_register_password_repeat_error), this);
				}
				else{
					// We check if checkbox is checked.
					CheckBox tempCheckBox = (CheckBox) dialog.findViewById(R.id.DialogRegisterUseCheckBox);
					// The conditions box is checked last, so it is reported only when every text
					// field already passes.
					if(!tempCheckBox.isChecked()){
						// Checkbox is not checked
						Utils.showAlert(getString(R.string.dialog_register_use_conditions_error), this);
					}
					else{
						// All fields are correct.
						result = true;
					}
				}
			}
		}
		// A false result leaves the fields holding whatever was last read, and the caller sends no
		// request.
		return result;
	}
	
	//Restore
	private void processRestore(){
		// Show dialog
		Builder conditionsBuilder = new Builder(ServicesActivity.this);
		conditionsBuilder.setCancelable(true);
		// Option 1 goes straight to login with operationBackup false; unlike backup, no register
		// choice is offered.
		dialog = conditionsBuilder.create();
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View tempView = inflater.inflate(R.layout.dialog_query, null);
    	
    	// Title
    	TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
    	tempTextView.setText(getString(R.string.services_restore_question_title));
    	
    	// Subtitle
    	tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
    	tempTextView.setText(getString(R.string.services_restore_question_subtitle));
    	tempTextView.setGravity(Gravity.CENTER);
    	
    	// Options
    	Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
    	tempButton.setOnClickListener(loginFromRestoreListener);
    	
    	tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
    	tempButton.setOnClickListener(cancelRestoreListener);
    	
    	dialog.setView(tempView, 0, 0, 0, 0);
    	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
    	dialog.show();
	}
	
	//Login
	
	private void processLogin(){
		// We dismiss previous dialog
		dialog.dismiss();
		
		// Show dialog
		Builder conditionsBuilder = new Builder(ServicesActivity.this);
		// processLogin starts by dismissing the dialog field, so it must only be called while a
		// question or choice dialog is stored there.
		conditionsBuilder.setCancelable(true);
		dialog = conditionsBuilder.create();
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View tempView = inflater.inflate(R.layout.dialog_login, null);
    	// Options
    	Button tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption1Button);
    	tempButton.setOnClickListener(confirmLoginListener);

    	tempButton = (Button) tempView.findViewById(R.id.DialogLoginOption2Button);
    	tempButton.setOnClickListener(cancelLoginListener);

    	// Forgot password
    	LinearLayout tempLinearLayout = (LinearLayout) tempView.findViewById(R.id.DialogLoginForgotLinearLayout);
    	// The whole forgot row is the click target, and it opens the forgot form in place of this
    	// dialog.
    	tempLinearLayout.setOnClickListener(forgotPasswordListener);
    	
    	// We assign actual username to username field if exists
    	String username = DataModel.getInstance().getUsername(ServicesActivity.this);
    	// A stored username prefills the field; the shadowing local leaves the username field
    	// untouched until validateLoginFields runs.
    	if(username != null){
    		EditText tempEditText = (EditText)tempView.findViewById(R.id.DialogLoginUsernameEditText);
    		tempEditText.setText(username);
    	}
    	
    	dialog.setView(tempView, 0, 0, 0, 0);
    	dialog.show();		
	}
	
	private boolean validateForgotPasswordFields(){
		boolean result = false;
		
		// Reads from the forgot form, which reuses the login layout ids, so this lookup works even
		// though the password row is hidden.
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginUsernameEditText);
		username = tempEditText.getText().toString();
		
		if(username.isEmpty() || !Utils.validateEmail(username)){
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else{
			// Username is correct.
			result = true;
		}
			
		return result;
	}
	
	private boolean validateLoginFields(){
		boolean result = false;
		
		// Checks the same username rule as registration, then only that the password is non-empty;
		// it stores both fields for the request and for saving the username later.
		EditText tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginUsernameEditText);
		username = tempEditText.getText().toString();
		
		if(username.isEmpty() || !Utils.validateEmail(username)){
			Utils.showAlert(getString(R.string.dialog_login_username_error), this);
		}
		else{
			tempEditText = (EditText) dialog.findViewById(R.id.DialogLoginPasswordEditText);
			password = tempEditText.getText().toString();

			if(password.isEmpty()){
				Utils.showAlert(getString(R.string.dialog_login_password_error), this);
			}
			else{
				// Username and password are correct.
				result = true;
			}
		}
		
		return result;
	}
	
	private void hideKeyboard(){
		// Looks up the login layout's username field, which both the login and forgot forms
		// contain, so the same helper serves both.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Username
		EditText tempEditText = (EditText)dialog.findViewById(R.id.DialogLoginUsernameEditText);
		imm.hideSoftInputFromWindow(tempEditText.getWindowToken(), 0);
	}
	
	//Parsers
	
	private boolean parseRegister(String result){
		// The reply is expected to be a JSON object with boolean Result; on success Token holds
		// the session token, and on failure ResultCode names a string resource.
		boolean parseResult = false;
		
		try{
			JSONObject json = new JSONObject(result);
			// We parse result
			if(json.getBoolean("Result")){
				// Sign up was successful.
				// We get token from json
				token = json.getString("Token");
				parseResult = true;
			}
			else{
				// Error, show error code description.
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				// getIdentifier returns 0 when no string resource matches the code, and
				// getString(0) then throws, so unknown codes fall through to the generic error
				// alert.
				Utils.showAlert(getString(id), ServicesActivity.this);
			}
		}
		catch(Exception e){ 
			// Malformed JSON or missing keys also end here, and the method returns false, so the
			// handler keeps the current dialog open.
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return parseResult;
	}
	
	private boolean parseRememberPass(String result){
		boolean parseResult = false;
		
		try{
			// Same reply format as registration but with no token; success only confirms the
			// request.
			JSONObject json = new JSONObject(result);
			// We parse result
			if(json.getBoolean("Result")){
				// Remember pass was successful.
				parseResult = true;
			}
			else{
				// Error, show error code description.
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				// The error code is shown through its matching string resource, and an unknown
				// code falls through to the generic error alert.
				Utils.showAlert(getString(id), ServicesActivity.this);
			}
		}
		catch(Exception e){ 
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return parseResult;
	}
	
	private boolean parseLogin(String result){
		boolean parseResult = false;
		
		try{
			// Same Result, Token and ResultCode format as parseRegister; the token stored here is
			// what the backup or restore task receives.
			JSONObject json = new JSONObject(result);
			// We parse result
			if(json.getBoolean("Result")){
				// Login was successful.
				// We get token from json
				token = json.getString("Token");
				parseResult = true;
			}
			else{
				// Error, show error code description.
				int id = getResources().getIdentifier(json.getString("ResultCode"), "string", getPackageName());
				// An unknown code makes getString throw, so the generic error alert is shown
				// instead.
				Utils.showAlert(getString(id), ServicesActivity.this);
			}
		}
		catch(Exception e){ 
			Utils.showAlert(getString(R.string.generic_error), this);
			e.printStackTrace();
		}
		
		return parseResult;
	}
	
	// Processing dialog
	
	private void showProcessDialog(String title){
    	Builder conditionsBuilder = new Builder(this);
		// Not cancelable, so the back key cannot close it; only dismissProcessDialog, called from
		// httpHandler, removes it.
		conditionsBuilder.setCancelable(false);
		processingDialog = conditionsBuilder.create();
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View tempView = inflater.inflate(R.layout.dialog_processing, null);

    	// Title
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogProcessingTitleTextView);
		tempTextView.setText(title);
		ProgressBar tempProgressBar = (ProgressBar)tempView.findViewById(R.id.DialogProcessingProgressBar);
		// Tints the indeterminate spinner white by multiplying its drawable's colours.
		tempProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);  
        
    	processingDialog.setView(tempView, 0, 0, 0, 0);
    	processingDialog.show();
	}
	
	private void dismissProcessDialog(){
		// The null check covers a handler message that arrives before any processing dialog was
		// created.
		if(processingDialog != null)
			processingDialog.dismiss();
	}
}

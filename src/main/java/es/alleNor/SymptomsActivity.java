/*
 * Guides a user from a chosen symptom to a green, yellow or red result screen, all hosted as
 * children of one ViewFlipper. A symptom is picked from a sorted list or from autocomplete over
 * its synonyms, then passes a premium-or-usage check, an optional fever dialog, an optional
 * gravity summary screen and up to three question screens built from the data model's red, yellow
 * and green question lists. Shared fields such as selectedSymptom, hasFever, existResume,
 * questions, questionsLevel and selectedQuestion carry answers between these steps and are reset
 * whenever a new symptom is chosen. Result screens offer dialing a pediatric number, looking up
 * related concepts in DictionaryActivity and, on yellow, adding a next-day calendar event, while
 * the back key walks the screens in reverse.
 */
package es.alleNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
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
import es.alleNor.datamodel.Baby.AgeGroup;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Question;
import es.alleNor.datamodel.Questions;
import es.alleNor.datamodel.Symptom;
import es.alleNor.datamodel.Symptom.CriteriaLevel;
import es.alleNor.datamodel.Symptom.LevelThreat;
import es.alleNor.datamodel.Synonym;
import es.alleNor.helpers.LevelHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class SymptomsActivity extends Activity {

	/**
	 * Child positions inside the symptoms_flipper layout; setDisplayedChild uses them as indices,
	 * so they must match the order of that layout's children.
	 */
	private final static int FLIPPER_ROOT = 0;
	private final static int FLIPPER_RESUME = 1;
	private final static int FLIPPER_LEVEL1 = 2;
	private final static int FLIPPER_LEVEL2 = 3;
	private final static int FLIPPER_LEVEL3 = 4;
	private final static int FLIPPER_GREEN = 5;
	private final static int FLIPPER_YELLOW = 6;
	private final static int FLIPPER_RED = 7;
	/**
	 * Selectors passed to getCalendarURI to choose the calendars, events or reminders content URI;
	 * they are not flipper positions even though they share numeric values with the first flipper
	 * constants.
	 */
	private final static int CALENDARS = 0;
	private final static int EVENTS = 1;
	private final static int REMINDERS = 2;
	/**
	 * Set to true only by hasFeverListener and reset to false whenever a symptom is chosen; it
	 * feeds both the red-fever check and the question lookup.
	 */
	private boolean hasFever;
	private Symptom selectedSymptom;
	private Question selectedQuestion;
	private ListView symptomsListView;
	private ListView relatedConceptsListView;
	private AutoCompleteTextView symptomsAutoTextView;
	/**
	 * Question whose description fills the summary screen; a yes on that screen turns its level
	 * into a result screen.
	 */
	private Question gravityResumeQuestion;
	private Questions questions;
	/**
	 * Color of the question list most recently placed on a level screen; showSecondLevel and
	 * showThirdLevel read it to pick the next lower color.
	 */
	private Symptom.LevelThreat questionsLevel;
	/**
	 * True once the summary screen was shown for the current symptom, so back from the first level
	 * returns to the summary instead of the root.
	 */
	private boolean existResume;
	private AlertDialog relatedDialog;
	private AlertDialog feverDialog;
	private AlertDialog iCalDialog;
	private AlertDialog premiumDialog;
	private AlertDialog callErrorDialog;
	private Tracker myTracker;
	/**
	 * Filled by getDefaultCalendar from the first selected calendar; when the query finds none
	 * they keep their earlier values, which start as null.
	 */
	private String calendarName;
	private String calendarId;
	private ViewFlipper flipper;

	/**
	 * Only delegates to the superclass; nothing here rebuilds views or resets the flow state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView, and its
		// layout is then set after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.symptoms_flipper);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_header);
		setTitle(getString(R.string.symptoms_title));
		flipper = (ViewFlipper) findViewById(R.id.symptoms_flipper);
		// The age group decides which symptoms and synonyms are listed; data is bound before the
		// button listeners are attached.
		setSymptomsData(getBabyAgeGroup());
		eventsDefinition();
	}

	@Override
	public void onStart() {
		// The tracker is fetched on each start, so the listeners that send events rely on onStart
		// having run before any user interaction.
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
	 * Overloads the inherited setTitle with a String parameter, so each call in this class passing
	 * a String writes into the custom header's text view rather than the window title.
	 */
	private void setTitle(String title) {
		TextView tempTextView = (TextView) findViewById(R.id.HeaderTextView);
		tempTextView.setText(title);
	}

	/**
	 * Back walks the flipper one step toward the root: level 3 to 2, level 2 to 1, level 1 to the
	 * summary if existResume is set or else the root, and the summary to the root. Any other key
	 * goes to the default handling, whose result is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flipper.getDisplayedChild() == FLIPPER_RED || flipper.getDisplayedChild() == FLIPPER_YELLOW
					|| flipper.getDisplayedChild() == FLIPPER_GREEN) {
				// Result screens are terminal, so back closes the activity rather than returning
				// to the questions.
				finish();
			} else {
				if (flipper.getDisplayedChild() == FLIPPER_LEVEL3) {
					ApplyPrevAnimation();
					flipper.setDisplayedChild(FLIPPER_LEVEL2);
					setTitle(getString(R.string.gravity_level2_title));
				} else {
					if (flipper.getDisplayedChild() == FLIPPER_LEVEL2) {
						ApplyPrevAnimation();
						flipper.setDisplayedChild(FLIPPER_LEVEL1);
						setTitle(getString(R.string.gravity_level1_title));
					} else {
						if (flipper.getDisplayedChild() == FLIPPER_LEVEL1) {
							if (existResume) {
								ApplyPrevAnimation();
								flipper.setDisplayedChild(FLIPPER_RESUME);
								setTitle(getString(R.string.gravity_resume_title));
							} else {
								ApplyPrevAnimation();
								flipper.setDisplayedChild(FLIPPER_ROOT);
								setTitle(getString(R.string.symptoms_title));
							}
						} else {
							if (flipper.getDisplayedChild() == FLIPPER_RESUME) {
								ApplyPrevAnimation();
								flipper.setDisplayedChild(FLIPPER_ROOT);
								setTitle(getString(R.string.symptoms_title));
							} else {
								// On the root screen the default back behavior decides what
								// happens.
								handled = super.onKeyDown(keyCode, event);
							}
						}
					}
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Binds each fixed button of the flipper layout and the header; all three result screens share
	 * alarmRelatedInfoListener, which decides from selectedQuestion what to show.
	 */
	private void eventsDefinition() {
		Button tempButton = (Button) findViewById(R.id.SymptomsGravityResumeOption1Button);
		tempButton.setOnClickListener(hasGravityResumeListener);
		tempButton = (Button) findViewById(R.id.SymptomsGravityResumeOption2Button);
		tempButton.setOnClickListener(noGravityResumeListener);
		tempButton = (Button) findViewById(R.id.SymptomsGravityLevel1QueryButton);
		tempButton.setOnClickListener(nextLevel1Listener);
		tempButton = (Button) findViewById(R.id.SymptomsGravityLevel2QueryButton);
		tempButton.setOnClickListener(nextLevel2Listener);
		tempButton = (Button) findViewById(R.id.SymptomsGravityLevel3QueryButton);
		tempButton.setOnClickListener(nextLevel3Listener);
		// Initial focus goes to this layout so the search field does not start out focused.
		LinearLayout tempLinearLayout = (LinearLayout) findViewById(R.id.SymptomsFocusLinearLayout);
		tempLinearLayout.requestFocus();
		tempButton = (Button) findViewById(R.id.SymptomsAlarmGreenCallButton);
		tempButton.setOnClickListener(greenAlarmCallListener);
		tempButton = (Button) findViewById(R.id.SymptomsAlarmGreenRelatedInfoButton);
		tempButton.setOnClickListener(alarmRelatedInfoListener);
		tempButton = (Button) findViewById(R.id.SymptomsAlarmYellowCallButton);
		tempButton.setOnClickListener(yellowAlarmCallListener);
		tempButton = (Button) findViewById(R.id.SymptomsAlarmYellowRelatedInfoButton);
		tempButton.setOnClickListener(alarmRelatedInfoListener);
		// The header's left button opens the calendar dialog; only showAlarmFromQuestion makes it
		// visible, on a yellow result.
		ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
		tempImageButton.setOnClickListener(iCalListener);
		tempButton = (Button) findViewById(R.id.SymptomsAlarmRedCallButton);
		tempButton.setOnClickListener(redAlarmCallListener);
		tempButton = (Button) findViewById(R.id.SymptomsAlarmRedRelatedInfoButton);
		tempButton.setOnClickListener(alarmRelatedInfoListener);
	}

	/**
	 * Falls back to OneToThreeMonths when there are no extras, and also when any step throws,
	 * because the exception is caught and the default returned. With noBaby set, the group comes
	 * straight from the serialized babyAgeGroup extra; otherwise it is derived from the selected
	 * baby's birth date.
	 */
	private AgeGroup getBabyAgeGroup() {
		AgeGroup ageGroup = AgeGroup.OneToThreeMonths;
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.getBoolean("noBaby")) {
					ageGroup = (AgeGroup) extras.getSerializable("babyAgeGroup");
				} else {
					Baby baby = DataModel.getInstance().getSelectedBaby(this);
					Calendar birthDate = baby.getBirthDate();
					Calendar today = Calendar.getInstance();
					int birthMonth = birthDate.get(Calendar.MONTH);
					int birthYear = birthDate.get(Calendar.YEAR);
					int todayMonth = today.get(Calendar.MONTH);
					int todayYear = today.get(Calendar.YEAR);
					// Counts calendar-month boundaries and ignores days: birth in month 10 of one
					// year and today in month 1 of the next gives 12 + 1 - 10 = 3, so
					// OverThreeMonths even if fewer than three full months have passed.
					int months = (todayYear - birthYear) * 12 + todayMonth - birthMonth;
					// Month 0 gives NewBorn, months 1 and 2 give OneToThreeMonths, and 3 or more
					// give OverThreeMonths.
					if (months < 1) {
						ageGroup = AgeGroup.NewBorn;
					} else {
						if (months < 3) {
							ageGroup = AgeGroup.OneToThreeMonths;
						} else {
							ageGroup = AgeGroup.OverThreeMonths;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ageGroup;
	}

	/**
	 * The symptom map's keys are matched against synonym symptom names, so both the list and the
	 * autocomplete offer only symptoms that exist for this age group. Both lists are sorted by
	 * their natural ordering before being handed to their adapters.
	 */
	private void setSymptomsData(AgeGroup babyAgeGroup) {
		HashMap<String, Symptom> symptomsHash = DataModel.getInstance().getSymptomsByAge(babyAgeGroup);
		ArrayList<Symptom> symptoms = new ArrayList<Symptom>(symptomsHash.values());
		Collections.sort(symptoms);
		ArrayList<Synonym> synonyms = DataModel.getInstance().getSynonyms(false);
		// Must run before the adapter is built, because it attaches to each kept synonym the
		// Symptom that autoItemListener later reads back.
		synonyms = filterSynonyms(synonyms, symptomsHash);
		Collections.sort(synonyms);

		symptomsAutoTextView = (AutoCompleteTextView) findViewById(R.id.SymptomsSearchAutoCompleteTextView);
		symptomsAutoTextView.setOnItemClickListener(autoItemListener);
		SymptomsAutoListViewAdapter symptomsAutoAdapter = new SymptomsAutoListViewAdapter(this,
				R.layout.symptoms_item, synonyms);
		symptomsAutoTextView.setAdapter(symptomsAutoAdapter);
		// Suggestions appear after a single typed character.
		symptomsAutoTextView.setThreshold(1);

		symptomsListView = (ListView) findViewById(R.id.SymptomslistView);
		symptomsListView.setFastScrollEnabled(true);
		SymptomListViewAdapter symptomsAdapter = new SymptomListViewAdapter(this, R.layout.symptoms_item, symptoms);
		symptomsListView.setAdapter(symptomsAdapter);
		symptomsListView.setOnItemClickListener(listItemListener);
	}

	/**
	 * Keeps, in input order, each synonym whose symptom name is a key of symptomsHash, and mutates
	 * every kept Synonym by attaching the matching Symptom. Synonyms of symptoms absent for this
	 * age are dropped, and an empty input yields an empty list.
	 */
	private ArrayList<Synonym> filterSynonyms(ArrayList<Synonym> synonyms,
			HashMap<String, Symptom> symptomsHash) {
		ArrayList<Synonym> result = new ArrayList<Synonym>();
		for (int i = 0; i < synonyms.size(); i++) {
			Synonym synonym = synonyms.get(i);
			if (symptomsHash.containsKey(synonym.getSymptomName())) {
				synonym.setSymptom(symptomsHash.get(synonym.getSymptomName()));
				result.add(synonym);
			}
		}
		return result;
	}

	/**
	 * Starts the flow for a tapped list symptom when the app is in premium mode or the
	 * symptoms-use flag allows it; otherwise the monthly variant of the premium dialog appears.
	 */
	private OnItemClickListener listItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.SymptomsSearchAutoCompleteTextView);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				if (DataModel.getInstance().getAppMode(SymptomsActivity.this) == DataModel.PREMIUM_MODE
						|| DataModel.getInstance().getSymptomsUse(SymptomsActivity.this) == true) {
					myTracker.sendEvent("ui_action", "symptoms", "symptom_consult", null);
					selectedSymptom = (Symptom) parent.getItemAtPosition(position);
					// Answers from any earlier symptom are cleared so the fever, summary-back and
					// related-info decisions start fresh.
					hasFever = false;
					existResume = false;
					selectedQuestion = null;
					showFeverQuestion();
				} else {
					showPremiumDialog(true);
					myTracker.sendEvent("ui_action", "symptoms", "premium_alert_symptom_consult", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same gate and reset as listItemListener, but the tapped item is a Synonym resolved to its
	 * Symptom through the link filterSynonyms attached, and the field text is replaced by the
	 * symptom's own name.
	 */
	private OnItemClickListener autoItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.SymptomsSearchAutoCompleteTextView);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				if (DataModel.getInstance().getAppMode(SymptomsActivity.this) == DataModel.PREMIUM_MODE
						|| DataModel.getInstance().getSymptomsUse(SymptomsActivity.this) == true) {
					selectedSymptom = ((Synonym) parent.getItemAtPosition(position)).getSymptom();
					symptomsAutoTextView.setText(selectedSymptom.getSymptomName());
					hasFever = false;
					existResume = false;
					selectedQuestion = null;
					showFeverQuestion();
				} else {
					showPremiumDialog(true);
					myTracker.sendEvent("ui_action", "symptoms", "premium_alert_symptom_consult", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a fresh dialog on each call and stores it in premiumDialog so the two button
	 * listeners can dismiss it. The monthly flag only switches the subtitle: symptom selection
	 * passes true, while calling and related info pass false.
	 */
	private void showPremiumDialog(boolean monthly) {
		Builder conditionsBuilder = new Builder(SymptomsActivity.this);
		conditionsBuilder.setCancelable(true);
		premiumDialog = conditionsBuilder.create();

		LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = builderInflater.inflate(R.layout.dialog_query, null);
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
		tempTextView.setText(getString(R.string.dialog_query_premium_title));
		tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
		if (monthly) {
			tempTextView.setText(getString(R.string.dialog_query_premium_subtitle_monthly));
		} else {
			tempTextView.setText(getString(R.string.dialog_query_premium_subtitle));
		}
		Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		tempButton.setText(getString(R.string.dialog_query_premium_option1));
		tempButton.setOnClickListener(premiumConfirmListener);
		tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		tempButton.setText(getString(R.string.dialog_query_premium_option2));
		tempButton.setOnClickListener(premiumCancelListener);

		premiumDialog.setView(tempView, 0, 0, 0, 0);
		premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		premiumDialog.show();
	}

	private OnClickListener premiumConfirmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				premiumDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The referral value is concatenated straight after the package id with nothing
				// between them.
				intent.setData(Uri.parse("market://details?id=" + DataModel.getInstance().getPremiumPackage()
						+ DataModel.getInstance().getPremiumReferral()));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener premiumCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				premiumDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Green and yellow results dial the ordinary contact number; only the red result asks for the
	 * emergency number.
	 */
	private OnClickListener greenAlarmCallListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				callPediatric(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener yellowAlarmCallListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				callPediatric(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener redAlarmCallListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				callPediatric(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * In premium mode it picks a number: with a selected baby, the emergency or contact number by
	 * urgentCall; with no baby, the fixed 112 for urgent calls and an empty string otherwise. A
	 * non-empty number opens the dialer prefilled through ACTION_DIAL, which does not place the
	 * call itself, and an empty one shows the no-phone notice. Outside premium mode the
	 * non-monthly premium dialog appears instead.
	 */
	private void callPediatric(boolean urgentCall) {
		if (DataModel.getInstance().getAppMode(this) == DataModel.PREMIUM_MODE) {
			myTracker.sendEvent("ui_action", "symptoms", "finish_call", null);
			String phone = "";
			Baby baby = DataModel.getInstance().getSelectedBaby(SymptomsActivity.this);
			if (baby != null) {
				if (urgentCall) {
					phone = baby.getPediatricEmergencyNumber();
				} else {
					phone = baby.getPediatricContactNumber();
				}
			} else {
				if (urgentCall) {
					phone = "112";
				}
			}
			if (!phone.isEmpty()) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + phone));
				startActivity(callIntent);
			} else {
				showCallError();
			}
		} else {
			showPremiumDialog(false);
			myTracker.sendEvent("ui_action", "symptoms", "premium_alert_finish_call", null);
		}
	}

	/**
	 * Reuses the query layout as a one-button notice, hiding the title and the second button and
	 * binding only OK.
	 */
	private void showCallError() {
		Builder conditionsBuilder = new Builder(SymptomsActivity.this);
		conditionsBuilder.setCancelable(true);
		callErrorDialog = conditionsBuilder.create();

		LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = builderInflater.inflate(R.layout.dialog_query, null);
		TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
		tempTextView.setVisibility(View.GONE);
		tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
		tempTextView.setText(getString(R.string.symptoms_no_phone));
		Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
		tempButton.setText(getString(R.string.ok));
		tempButton.setOnClickListener(callErrorOkListener);
		tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
		tempButton.setVisibility(View.GONE);

		callErrorDialog.setView(tempView, 0, 0, 0, 0);
		callErrorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
		callErrorDialog.show();
	}

	private OnClickListener callErrorOkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				callErrorDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * With an answered question, its help text split on newlines gives the concept names, so help
	 * text A, newline, B yields two entries, and Java's split drops trailing empty strings. With
	 * no answered question, as on the summary or direct red paths, the data model's concepts for
	 * the symptom and current age group are used. An empty list shows nothing.
	 */
	private OnClickListener alarmRelatedInfoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (DataModel.getInstance().getAppMode(SymptomsActivity.this) == DataModel.PREMIUM_MODE) {
					ArrayList<String> relatedConcepts;
					if (selectedQuestion != null) {
						relatedConcepts = new ArrayList<String>();
						String[] parts = selectedQuestion.getHelp().split("\n");
						for (int i = 0; i < parts.length; i++) {
							relatedConcepts.add(parts[i]);
						}
					} else {
						relatedConcepts = DataModel.getInstance().getRelatedConcepts(selectedSymptom,
								getBabyAgeGroup());
					}
					if (relatedConcepts.size() > 0) {
						showRelatedConcepts(relatedConcepts);
					}
				} else {
					showPremiumDialog(false);
					myTracker.sendEvent("ui_action", "symptoms", "premium_alert_related_info", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stores the dialog in relatedDialog so relatedConceptListener can dismiss it before leaving
	 * for the dictionary.
	 */
	private void showRelatedConcepts(ArrayList<String> conceptNames) {
		Builder conditionsBuilder = new Builder(SymptomsActivity.this);
		conditionsBuilder.setCancelable(true);
		relatedDialog = conditionsBuilder.create();

		LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = builderInflater.inflate(R.layout.dialog_list, null);

		relatedConceptsListView = (ListView) tempView.findViewById(R.id.DialogListListView);
		RelatedConceptsListViewAdapter relatedConceptsAdapter = new RelatedConceptsListViewAdapter(this,
				R.layout.related_concept, conceptNames);
		relatedConceptsListView.setAdapter(relatedConceptsAdapter);

		relatedDialog.setView(tempView, 0, 0, 0, 0);
		relatedDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushBottomAnimation;
		relatedDialog.show();
	}

	/**
	 * Public entry taking a concept name; it closes the list dialog and opens DictionaryActivity
	 * with the name in the showConcept extra. relatedDialog must already have been set by
	 * showRelatedConcepts, and any failure is caught and printed.
	 */
	public void relatedConceptListener(String conceptName) {
		try {
			relatedDialog.dismiss();
			Intent newIntent = new Intent(this, DictionaryActivity.class);
			newIntent.putExtra("showConcept", conceptName);
			startActivity(newIntent);
			myTracker.sendEvent("ui_action", "symptoms", "related_info_consult", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A symptom whose fever level is LevelNo skips the dialog and continues with hasFever false.
	 * Otherwise both buttons continue to showQuestionsOrRedAlarm, the yes button after setting
	 * hasFever.
	 */
	private void showFeverQuestion() {
		LevelThreat level = LevelHelper.levelFromString(selectedSymptom.getFever());
		if (level != LevelThreat.LevelNo) {
			Builder conditionsBuilder = new Builder(SymptomsActivity.this);
			conditionsBuilder.setCancelable(true);
			feverDialog = conditionsBuilder.create();

			LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = builderInflater.inflate(R.layout.dialog_query, null);
			Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
			tempButton.setOnClickListener(hasFeverListener);
			tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
			tempButton.setOnClickListener(noFeverListener);

			feverDialog.setView(tempView, 0, 0, 0, 0);
			feverDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
			feverDialog.show();
		} else {
			showQuestionsOrRedAlarm();
		}
	}

	private OnClickListener hasFeverListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				feverDialog.dismiss();
				hasFever = true;
				showQuestionsOrRedAlarm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener noFeverListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				feverDialog.dismiss();
				showQuestionsOrRedAlarm();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Red is decided before any question: a symptom whose minimum level is red ends on the red
	 * screen, and so does a red fever level when the user reported fever. Every other combination
	 * moves on to showQuestions.
	 */
	private void showQuestionsOrRedAlarm() {
		LevelThreat minimumLevel = LevelHelper.levelFromString(selectedSymptom.getMinimum());
		if (minimumLevel == LevelThreat.LevelRed) {
			ApplyNextAnimation();
			flipper.setDisplayedChild(FLIPPER_RED);
			setTitle(getString(R.string.alarm_red_title));
			myTracker.sendView("SymptomsRed");
		} else {
			if (hasFever) {
				LevelThreat feverLevel = LevelHelper.levelFromString(selectedSymptom.getFever());
				if (feverLevel == LevelThreat.LevelRed) {
					ApplyNextAnimation();
					flipper.setDisplayedChild(FLIPPER_RED);
					setTitle(getString(R.string.alarm_red_title));
					myTracker.sendView("SymptomsRed");
				} else {
					showQuestions();
				}
			} else {
				showQuestions();
			}
		}
	}

	/**
	 * Only the newborn and sick criteria get the gravity summary screen, fetched for the current
	 * age group; every other criterion goes directly to the first question level.
	 */
	private void showQuestions() {
		CriteriaLevel criteria = LevelHelper.criteriaFromString(selectedSymptom
				.getGeneralCristeriaDescription());
		if (criteria == CriteriaLevel.CriteriaNewBorn || criteria == CriteriaLevel.CriteriaSick) {
			AgeGroup age = getBabyAgeGroup();
			gravityResumeQuestion = DataModel.getInstance().getGravityResumeForAge(age);
			if (gravityResumeQuestion != null) {
				WebView tempWebView = (WebView) findViewById(R.id.SymptomsGravityResumeContentWebView);
				tempWebView.loadDataWithBaseURL(null,
						Utils.gravityResumeTextToHTML(gravityResumeQuestion.getDescription()), "text/html",
						"utf-8", null);
				ApplyNextAnimation();
				flipper.setDisplayedChild(FLIPPER_RESUME);
				setTitle(getString(R.string.gravity_resume_title));
				// Marks the summary as shown so back from level 1 returns to it.
				existResume = true;
			}
		} else {
			showFirstLevel();
		}
	}

	/**
	 * A yes on the summary jumps to a result by the summary question's own level; selectedQuestion
	 * stays null, so related info falls back to the symptom's concepts.
	 */
	private OnClickListener hasGravityResumeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showAlarmFromQuestion(gravityResumeQuestion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A no on the summary continues to the graded questions.
	 */
	private OnClickListener noGravityResumeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showFirstLevel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fetches the question set for the age, fever answer, localized fever name and symptom, then
	 * shows on level 1 the first non-empty list in the order red, yellow, green and records that
	 * color in questionsLevel. With all three lists empty it goes straight to the green result.
	 * Example: red empty, yellow with two questions and green with three gives a yellow level 1
	 * and questionsLevel LevelYellow.
	 */
	private void showFirstLevel() {
		// The previous Questions object is cleared before being replaced by the new set.
		if (questions != null) {
			questions.removeQuestions();
		}
		AgeGroup age = getBabyAgeGroup();
		String feverName = getString(R.string.symptoms_ferver_name);
		questions = DataModel.getInstance().getQuestionsForSymptom(age, hasFever, feverName, selectedSymptom);
		if (questions.getRedQuestions().size() > 0) {
			GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(this,
					R.layout.symptoms_gravity_question, questions.getRedQuestions());
			ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel1listView);
			tempListView.setAdapter(gravityQuestionAdapter);
			// No animation is set in this method, so the flipper uses whichever in and out
			// animations were set last.
			flipper.setDisplayedChild(FLIPPER_LEVEL1);
			setTitle(getString(R.string.gravity_level1_title));
			questionsLevel = LevelThreat.LevelRed;
		} else {
			if (questions.getYellowQuestions().size() > 0) {
				GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
						this, R.layout.symptoms_gravity_question, questions.getYellowQuestions());
				ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel1listView);
				tempListView.setAdapter(gravityQuestionAdapter);
				flipper.setDisplayedChild(FLIPPER_LEVEL1);
				setTitle(getString(R.string.gravity_level1_title));
				questionsLevel = LevelThreat.LevelYellow;
			} else {
				if (questions.getGreenQuestions().size() > 0) {
					GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
							this, R.layout.symptoms_gravity_question, questions.getGreenQuestions());
					ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel1listView);
					tempListView.setAdapter(gravityQuestionAdapter);
					flipper.setDisplayedChild(FLIPPER_LEVEL1);
					setTitle(getString(R.string.gravity_level1_title));
					questionsLevel = LevelThreat.LevelGreen;
				} else {
					ApplyNextAnimation();
					flipper.setDisplayedChild(FLIPPER_GREEN);
					setTitle(getString(R.string.alarm_green_title));
					myTracker.sendView("SymptomsGreen");
				}
			}
		}
	}

	private OnClickListener nextLevel1Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showSecondLevel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Moves one color down from questionsLevel to the next non-empty list on level 2: red goes to
	 * yellow, or to green if yellow is empty; yellow goes to green; green, or no list left, ends
	 * on the green result. Continuing the earlier example, a yellow level 1 leads to the three
	 * green questions here and questionsLevel becomes LevelGreen.
	 */
	private void showSecondLevel() {
		if (questionsLevel == LevelThreat.LevelGreen) {
			ApplyNextAnimation();
			flipper.setDisplayedChild(FLIPPER_GREEN);
			setTitle(getString(R.string.alarm_green_title));
			myTracker.sendView("SymptomsGreen");
		} else {
			if (questionsLevel == LevelThreat.LevelYellow) {
				if (questions.getGreenQuestions().size() > 0) {
					GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
							this, R.layout.symptoms_gravity_question, questions.getGreenQuestions());
					ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel2listView);
					tempListView.setAdapter(gravityQuestionAdapter);
					flipper.setDisplayedChild(FLIPPER_LEVEL2);
					setTitle(getString(R.string.gravity_level2_title));
					questionsLevel = LevelThreat.LevelGreen;
				} else {
					ApplyNextAnimation();
					flipper.setDisplayedChild(FLIPPER_GREEN);
					setTitle(getString(R.string.alarm_green_title));
					myTracker.sendView("SymptomsGreen");
				}
			} else {
				if (questionsLevel == LevelThreat.LevelRed) {
					if (questions.getYellowQuestions().size() > 0) {
						GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
								this, R.layout.symptoms_gravity_question, questions.getYellowQuestions());
						ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel2listView);
						tempListView.setAdapter(gravityQuestionAdapter);
						flipper.setDisplayedChild(FLIPPER_LEVEL2);
						setTitle(getString(R.string.gravity_level2_title));
						questionsLevel = LevelThreat.LevelYellow;
					} else {
						if (questions.getGreenQuestions().size() > 0) {
							GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
									this, R.layout.symptoms_gravity_question, questions.getGreenQuestions());
							ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel2listView);
							tempListView.setAdapter(gravityQuestionAdapter);
							flipper.setDisplayedChild(FLIPPER_LEVEL2);
							setTitle(getString(R.string.gravity_level2_title));
							questionsLevel = LevelThreat.LevelGreen;
						} else {
							ApplyNextAnimation();
							flipper.setDisplayedChild(FLIPPER_GREEN);
							setTitle(getString(R.string.alarm_green_title));
							myTracker.sendView("SymptomsGreen");
						}
					}
				} else {
					// Any level other than red, yellow or green also ends on the green result.
					ApplyNextAnimation();
					flipper.setDisplayedChild(FLIPPER_GREEN);
					setTitle(getString(R.string.alarm_green_title));
					myTracker.sendView("SymptomsGreen");
				}
			}
		}
	}

	private OnClickListener nextLevel2Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showThirdLevel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only a yellow current level reaches level 3, where the green questions are shown if there
	 * are any; every other case ends on the green result.
	 */
	private void showThirdLevel() {
		if (questionsLevel == LevelThreat.LevelGreen) {
			ApplyNextAnimation();
			flipper.setDisplayedChild(FLIPPER_GREEN);
			setTitle(getString(R.string.alarm_green_title));
			myTracker.sendView("SymptomsGreen");
		} else {
			if (questionsLevel == LevelThreat.LevelYellow) {
				if (questions.getGreenQuestions().size() > 0) {
					GravityQuestionListViewAdapter gravityQuestionAdapter = new GravityQuestionListViewAdapter(
							this, R.layout.symptoms_gravity_question, questions.getGreenQuestions());
					ListView tempListView = (ListView) findViewById(R.id.SymptomsGravityLevel3listView);
					tempListView.setAdapter(gravityQuestionAdapter);
					flipper.setDisplayedChild(FLIPPER_LEVEL3);
					setTitle(getString(R.string.gravity_level3_title));
				} else {
					ApplyNextAnimation();
					flipper.setDisplayedChild(FLIPPER_GREEN);
					setTitle(getString(R.string.alarm_green_title));
					myTracker.sendView("SymptomsGreen");
				}
			} else {
				ApplyNextAnimation();
				flipper.setDisplayedChild(FLIPPER_GREEN);
				setTitle(getString(R.string.alarm_green_title));
				myTracker.sendView("SymptomsGreen");
			}
		}
	}

	/**
	 * Level 3 is the last question screen, so continuing from it always leads to the green result.
	 */
	private OnClickListener nextLevel3Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ApplyNextAnimation();
				flipper.setDisplayedChild(FLIPPER_GREEN);
				setTitle(getString(R.string.alarm_green_title));
				myTracker.sendView("SymptomsGreen");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Public entry taking a tapped question; it records the question so the related-info button
	 * uses its help text, then shows the matching result.
	 */
	public void gravityQuestionListener(Question question) {
		try {
			selectedQuestion = question;
			showAlarmFromQuestion(question);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Red and yellow questions each switch to their result screen, and yellow also reveals the
	 * header calendar button. A null question or any other level leaves the current screen as it
	 * is.
	 */
	private void showAlarmFromQuestion(Question question) {
		if (question != null) {
			if (question.getLevel() == LevelThreat.LevelRed) {
				ApplyNextAnimation();
				flipper.setDisplayedChild(FLIPPER_RED);
				setTitle(getString(R.string.alarm_red_title));
				myTracker.sendView("SymptomsRed");
			} else {
				if (question.getLevel() == LevelThreat.LevelYellow) {
					ApplyNextAnimation();
					ImageButton tempImageButton = (ImageButton) findViewById(R.id.HeaderLeftActionImageButton);
					tempImageButton.setVisibility(View.VISIBLE);
					flipper.setDisplayedChild(FLIPPER_YELLOW);
					setTitle(getString(R.string.alarm_yellow_title));
					myTracker.sendView("SymptomsYellow");
				}
			}
		}
	}

	/**
	 * Asks for confirmation before adding the follow-up event; OK goes to addAlertListener and
	 * Cancel only dismisses the dialog.
	 */
	private OnClickListener iCalListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Builder conditionsBuilder = new Builder(SymptomsActivity.this);
				conditionsBuilder.setCancelable(true);
				iCalDialog = conditionsBuilder.create();

				LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View tempView = builderInflater.inflate(R.layout.dialog_query, null);
				TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
				tempTextView.setVisibility(View.GONE);
				tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
				tempTextView.setText(getString(R.string.alarm_yellow_calendar));
				Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
				tempButton.setText(getString(R.string.ok));
				tempButton.setOnClickListener(addAlertListener);
				tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
				tempButton.setText(getString(R.string.cancel));
				tempButton.setOnClickListener(cancelAlertListener);

				iCalDialog.setView(tempView, 0, 0, 0, 0);
				iCalDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
				iCalDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private OnClickListener cancelAlertListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				iCalDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * In premium mode it resolves the default calendar and adds the event only when an id was
	 * found, otherwise showing a no-calendar alert. Outside premium mode it builds the same
	 * non-monthly premium dialog that showPremiumDialog(false) would build. Any exception, for
	 * example from the calendar provider, ends in the calendar-error alert.
	 */
	private OnClickListener addAlertListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				iCalDialog.dismiss();
				if (DataModel.getInstance().getAppMode(SymptomsActivity.this) == DataModel.PREMIUM_MODE) {
					getDefaultCalendar();
					if (calendarId != null && !calendarId.isEmpty()) {
						addAlertToCalendar();
					} else {
						Utils.showAlert(getString(R.string.development_calendar_no_exists),
								SymptomsActivity.this);
					}
				} else {
					Builder conditionsBuilder = new Builder(SymptomsActivity.this);
					conditionsBuilder.setCancelable(true);
					premiumDialog = conditionsBuilder.create();

					LayoutInflater builderInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tempView = builderInflater.inflate(R.layout.dialog_query, null);
					TextView tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
					tempTextView.setText(getString(R.string.dialog_query_premium_title));
					tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
					tempTextView.setText(getString(R.string.dialog_query_premium_subtitle));
					Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
					tempButton.setText(getString(R.string.dialog_query_premium_option1));
					tempButton.setOnClickListener(premiumConfirmListener);
					tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
					tempButton.setText(getString(R.string.dialog_query_premium_option2));
					tempButton.setOnClickListener(premiumCancelListener);

					premiumDialog.setView(tempView, 0, 0, 0, 0);
					premiumDialog.getWindow().getAttributes().windowAnimations = R.style.DialogPushUpAnimation;
					premiumDialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showAlert(getString(R.string.alarm_yellow_calendar_error), SymptomsActivity.this);
			}

		}
	};

	/**
	 * Queries the calendars provider for rows with selected=1 and takes the name and id of the
	 * first row. managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
	 */
	private void getDefaultCalendar() {
		String[] projection = new String[] { "_id", "name" };
		Uri calendarURI = getCalendarURI(CALENDARS);
		Cursor managedCursor = managedQuery(calendarURI, projection, "selected=1", null, null);
		if (managedCursor.moveToFirst()) {
			int nameColumn = managedCursor.getColumnIndex("name");
			int idColumn = managedCursor.getColumnIndex("_id");
			calendarName = managedCursor.getString(nameColumn);
			calendarId = managedCursor.getString(idColumn);
		}
	}

	/**
	 * API level 7 (ECLAIR_MR1) and earlier use the calendar authority, while later levels use
	 * com.android.calendar; the same split applies to calendars, events and reminders. Any other
	 * selector value returns null.
	 */
	private Uri getCalendarURI(int value) {
		Uri calendarURI = null;
		if (value == CALENDARS) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				calendarURI = Uri.parse("content://calendar/calendars");
			} else {
				calendarURI = Uri.parse("content://com.android.calendar/calendars");
			}
		} else {
			if (value == EVENTS) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
					calendarURI = Uri.parse("content://calendar/events");
				} else {
					calendarURI = Uri.parse("content://com.android.calendar/events");
				}
			} else {
				if (value == REMINDERS) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
						calendarURI = Uri.parse("content://calendar/reminders");
					} else {
						calendarURI = Uri.parse("content://com.android.calendar/reminders");
					}
				}
			}
		}
		return calendarURI;
	}

	/**
	 * Inserts one event into calendarId, titled from a string whose asterisk is replaced by the
	 * baby's name, or from a no-baby string when no named baby is selected.
	 */
	private void addAlertToCalendar() {
		String title;
		Baby baby = DataModel.getInstance().getSelectedBaby(this);
		if (baby != null && baby.getName() != null) {
			title = getString(R.string.alarm_yellow_calendar_content).replace("*", baby.getName());
		} else {
			title = getString(R.string.alarm_yellow_calendar_content_no_baby);
		}
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", title);
		event.put("description", "");
		event.put("eventLocation", "");
		Calendar date = Calendar.getInstance();
		// Start and end are the same instant, one day ahead at the current clock time; with allDay
		// and hasAlarm set to 0 the entry is a timed event without a reminder.
		date.add(Calendar.DAY_OF_MONTH, 1);
		event.put("dtstart", date.getTimeInMillis());
		event.put("dtend", date.getTimeInMillis());
		event.put("allDay", 0);
		event.put("hasAlarm", 0);

		Uri eventsUri = getCalendarURI(EVENTS);
		getContentResolver().insert(eventsUri, event);

		String message;
		// The calendar's name is quoted after the success text only when getDefaultCalendar found
		// a non-empty one.
		if (calendarName != null && !calendarName.isEmpty()) {
			message = new StringBuilder().append(getString(R.string.alarm_yellow_calendar_add_ok))
					.append(" \"").append(calendarName).append("\"").toString();
		} else {
			message = getString(R.string.alarm_yellow_calendar_add_ok);
		}
		Utils.showAlert(message, SymptomsActivity.this);
	}

	/**
	 * Must be called before setDisplayedChild, because the flipper plays the animations set at the
	 * moment it switches children.
	 */
	private void ApplyNextAnimation() {
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
	}

	/**
	 * Reverse pairing used by the back key: the new child enters from the left and the old one
	 * leaves to the right.
	 */
	private void ApplyPrevAnimation() {
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToRightAnimation());
	}

	/**
	 * Offsets are fractions of the parent's width: 1.0 starts the view one full width to the right
	 * and 0.0 ends it in place, over 200 ms at an accelerating rate.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides the outgoing view from its place to one full width left.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Mirror of inFromRightAnimation, starting one full width to the left.
	 */
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Slides the outgoing view from its place to one full width right.
	 */
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

}

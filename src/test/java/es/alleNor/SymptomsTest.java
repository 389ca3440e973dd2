package es.alleNor;

import static es.alleNor.TestSupport.app;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.TestSupport.shownDialog;
import static es.alleNor.TestSupport.tap;
import static es.alleNor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.alleNor.datamodel.Baby.AgeGroup;
import es.alleNor.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The symptoms screen. The static data's symptoms (fever level, minimum, summary; questions):
 * for all ages Breathing difficulty (NO, ROJO; red), Cough (AMARILLO; red, yellow, green, and one
 * more red for newborns), Fever (CRITERIOS; yellow, green), Hiccups (none), Rash (ROJO; green);
 * newborns Jaundice (newborn summary; yellow, green); 1 - 3 m Crying (sick-child summary; red,
 * green); over 3 m Vomiting (CRITERIOS; red).
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomsTest {

	/**
	 * These symptoms are listed for every age group; each group adds exactly one of its own.
	 */
	private static final List<String> ALL_AGES = Arrays.asList("Breathing difficulty", "Cough", "Fever", "Hiccups", "Rash");

	@Before
	public void setUp() {
		TestSupport.openData();
	}

	/** From the main screen's Symptoms button; with no baby, ageOption picks in the age dialog. */
	private static SymptomsActivity fromMain(int ageOption) {
		// openData marks the conditions accepted and the first run done, so MainActivity goes
		// straight to the ad. The Symptoms button is tapped only after that start work ends.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((RelativeLayout) main.findViewById(R.id.ads_interstitial)).getChildCount() == 1);
		main.findViewById(R.id.MainSymptomsButton).performClick();
		idle();
		// An ageOption of 0 means a baby is selected and no dialog comes. Otherwise option 2 of
		// the first dialog opens the age dialog, and ageOption is tapped there. tap(id) always
		// uses the dialog shown last, so the same id in both dialogs is fine.
		if (ageOption != 0) {
			tap(R.id.DialogQueryVerticalOption2Button);
			tap(ageOption);
		}
		// If the button started nothing, this is null and the next line fails with a
		// NullPointerException.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SymptomsActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	private static SymptomsActivity open(Intent intent) {
		SymptomsActivity activity = Robolectric.buildActivity(SymptomsActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** As MainActivity's age dialog starts it. */
	private static SymptomsActivity open(AgeGroup age) {
		// The age group travels as a Serializable enum extra, next to the noBaby flag.
		return open(new Intent(app(), SymptomsActivity.class).putExtra("noBaby", true).putExtra("babyAgeGroup", age));
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			names.add(((TextView) row.findViewById(R.id.SymptomsItemTitleTextView)).getText().toString());
		}
		return names;
	}

	private static List<String> symptoms(SymptomsActivity activity) {
		return names(((ListView) activity.findViewById(R.id.SymptomslistView)).getAdapter());
	}

	/**
	 * For example, withAllAges("Crying") gives Breathing difficulty, Cough, Crying, Fever,
	 * Hiccups, Rash. The screen's list must be in the same order.
	 */
	private static List<String> withAllAges(String symptom) {
		List<String> names = new ArrayList<String>(ALL_AGES);
		names.add(symptom);
		// A null comparator sorts by natural String order, which is case-sensitive.
		names.sort(null);
		return names;
	}

	private static void pick(SymptomsActivity activity, String symptom) {
		ListView list = activity.findViewById(R.id.SymptomslistView);
		// A symptom not in the list gives -1, and getView then fails.
		int position = symptoms(activity).indexOf(symptom);
		// The row view is passed with id equal to position, as a real tap on the list would do.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Answers the fever question: yes or no. */
	private static void fever(boolean yes) {
		// Option 1 answers yes and option 2 answers no.
		tap(yes ? R.id.DialogQueryOption1Button : R.id.DialogQueryOption2Button);
	}

	private static int screen(SymptomsActivity activity) {
		return ((ViewFlipper) activity.findViewById(R.id.symptoms_flipper)).getCurrentView().getId();
	}

	private static String title(SymptomsActivity activity) {
		return ((TextView) activity.findViewById(R.id.HeaderTextView)).getText().toString();
	}

	private static void assertScreen(SymptomsActivity activity, int screen, int title) {
		assertEquals(screen, screen(activity));
		assertEquals(app().getString(title), title(activity));
	}

	/**
	 * The four arrays are indexed by level - 1, so only levels 1 to 3 are valid.
	 */
	private static final int[] LEVEL_LISTS = { R.id.SymptomsGravityLevel1listView, R.id.SymptomsGravityLevel2listView, R.id.SymptomsGravityLevel3listView };
	private static final int[] LEVEL_NEXT = { R.id.SymptomsGravityLevel1QueryButton, R.id.SymptomsGravityLevel2QueryButton, R.id.SymptomsGravityLevel3QueryButton };
	private static final int[] LEVEL_SCREENS = { R.id.symptoms_gravity_level1, R.id.symptoms_gravity_level2, R.id.symptoms_gravity_level3 };
	private static final int[] LEVEL_TITLES = { R.string.gravity_level1_title, R.string.gravity_level2_title, R.string.gravity_level3_title };

	/** The level screen shown, with the questions it lists. */
	private static void assertLevel(SymptomsActivity activity, int level, String... questions) {
		assertScreen(activity, LEVEL_SCREENS[level - 1], LEVEL_TITLES[level - 1]);
		ListAdapter adapter = ((ListView) activity.findViewById(LEVEL_LISTS[level - 1])).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.SymptomsGravityQuestionTitleTextView)).getText().toString());
		}
		assertEquals(Arrays.asList(questions), shown);
	}

	private static void next(SymptomsActivity activity, int level) {
		activity.findViewById(LEVEL_NEXT[level - 1]).performClick();
		idle();
	}

	/** Ticks a question of the level shown. */
	private static void check(SymptomsActivity activity, int level, int position) {
		ListView list = activity.findViewById(LEVEL_LISTS[level - 1]);
		// The checkbox is clicked on a row the adapter builds afresh. questionLevels reads the
		// tick back from another fresh row, so the tick must be kept in the adapter's data, not in
		// the view.
		list.getAdapter().getView(position, null, list).findViewById(R.id.SymptomsGravityQuestionTitleCheckBox).performClick();
		idle();
	}

	private static String summary(SymptomsActivity activity) {
		// The summary is whatever was last passed to loadDataWithBaseURL on the summary web view.
		return shadowOf((WebView) activity.findViewById(R.id.SymptomsGravityResumeContentWebView)).getLastLoadDataWithBaseURL().data;
	}

	private static void back(SymptomsActivity activity) {
		// Back is sent through onKeyDown, where the activity handles it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void assertPremiumDialog(int subtitle) {
		TextView title = shownDialog().findViewById(R.id.DialogQueryTitleTextView);
		assertEquals(app().getString(R.string.dialog_query_premium_title), title.getText().toString());
		TextView sub = shownDialog().findViewById(R.id.DialogQuerySubTitleTextView);
		assertEquals(app().getString(subtitle), sub.getText().toString());
	}

	// The jobs

	@Test
	public void listHoldsTheSymptomsOfTheSelectedBabysAge() {
		TestSupport.addBaby("Ana", 1, 1, 0, 3.2f, 50f);
		assertEquals(withAllAges("Jaundice"), symptoms(fromMain(0)));
		TestSupport.addBaby("Bea", 1, 1, 45, 4.5f, 55f);
		assertEquals(withAllAges("Crying"), symptoms(fromMain(0)));
		// Three months and more: the older group's data.
		TestSupport.addBaby("Carlos", 0, 1, 200, 7.5f, 66f);
		assertEquals(withAllAges("Vomiting"), symptoms(fromMain(0)));
	}

	@Test
	public void withoutABabyTheAgeDialogPicksTheList() {
		assertEquals(withAllAges("Jaundice"), symptoms(fromMain(R.id.DialogQueryVerticalOption1Button)));
		assertEquals(withAllAges("Crying"), symptoms(fromMain(R.id.DialogQueryVerticalOption2Button)));
		assertEquals(withAllAges("Vomiting"), symptoms(fromMain(R.id.DialogQueryVerticalOption3Button)));
	}

	/** Types into the search box and waits for the filter's suggestions. */
	private static List<String> search(SymptomsActivity activity, String text) {
		AutoCompleteTextView search = activity.findViewById(R.id.SymptomsSearchAutoCompleteTextView);
		// A filter result with no items may be reported as invalidation (ArrayAdapter does so), so
		// either callback counts as published.
		AtomicBoolean published = new AtomicBoolean();
		search.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				published.set(true);
			}

			@Override
			public void onInvalidated() {
				published.set(true);
			}
		});
		// Filtering runs off the main thread after the text changes, hence the wait for the
		// callback.
		search.setText(text);
		waitFor(published::get);
		return names(search.getAdapter());
	}

	/**
	 * Picks a suggestion as the drop-down's list does (the host shows no drop-down window): the
	 * box's item listener gets a list over the box's adapter.
	 */
	private static void pickSuggestion(SymptomsActivity activity, int position) {
		AutoCompleteTextView search = activity.findViewById(R.id.SymptomsSearchAutoCompleteTextView);
		// A throwaway list wraps the box's adapter so the listener can look up the item at
		// position through its parent.
		ListView dropDown = new ListView(activity);
		dropDown.setAdapter(search.getAdapter());
		search.getOnItemClickListener().onItemClick(dropDown, null, position, position);
		idle();
	}

	@Test
	public void searchFindsASymptomByASynonym() {
		TestSupport.addBaby("Carlos", 0, 1, 200, 7.5f, 66f);
		SymptomsActivity activity = fromMain(0);
		// Before any search the box's adapter holds every synonym of this age.
		assertEquals(11, ((AutoCompleteTextView) activity.findViewById(R.id.SymptomsSearchAutoCompleteTextView)).getAdapter().getCount());
		// Only the synonyms of this age's symptoms: not Yellow skin (newborns) nor Crying (1 - 3 m).
		assertEquals(Arrays.asList("Being sick", "Breathing difficulty", "Spots on the skin", "Vomiting"), search(activity, "IN"));

		pickSuggestion(activity, 0);
		// Picking the synonym "Being sick" puts the symptom's own name in the box, not the
		// synonym.
		assertEquals("Vomiting", ((TextView) activity.findViewById(R.id.SymptomsSearchAutoCompleteTextView)).getText().toString());
		// Vomiting asks about fever, then shows its red question.
		fever(false);
		assertLevel(activity, 1, "Vomit is green or contains blood");
	}

	@Test
	public void pickingASymptomLeadsThroughItsQuestionsToTheAdvice() {
		SymptomsActivity activity = open(AgeGroup.OneToThreeMonths);
		pick(activity, "Cough");
		fever(false);
		assertLevel(activity, 1, "Breathing very fast or with pauses");
		next(activity, 1);
		assertLevel(activity, 2, "Barking cough with a hoarse voice");
		check(activity, 2, 0);
		// Ticking a yellow question at level 2 goes straight to yellow advice without visiting
		// level 3.
		assertScreen(activity, R.id.symptoms_alarm_yellow, R.string.alarm_yellow_title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.HeaderLeftActionImageButton).getVisibility());
		// An advice screen ends the activity on back.
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRedMinimumGoesStraightToRedAndNoQuestionsGiveGreen() {
		SymptomsActivity activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Breathing difficulty");
		// Breathing difficulty has fever level NO, so no fever question is asked; its red minimum
		// skips the questions too.
		assertNull(shownDialog());
		assertScreen(activity, R.id.symptoms_alarm_red, R.string.alarm_red_title);

		activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Hiccups");
		assertNull(shownDialog());
		// Hiccups has no questions, so picking it goes straight to green.
		assertScreen(activity, R.id.symptoms_alarm_green, R.string.alarm_green_title);
	}

	@Test
	public void callAndRelatedInformationArePremium() {
		SymptomsActivity activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Breathing difficulty");
		activity.findViewById(R.id.SymptomsAlarmRedCallButton).performClick();
		idle();
		assertPremiumDialog(R.string.dialog_query_premium_subtitle);
		tap(R.id.DialogQueryOption2Button);
		activity.findViewById(R.id.SymptomsAlarmRedRelatedInfoButton).performClick();
		idle();
		assertPremiumDialog(R.string.dialog_query_premium_subtitle);
		tap(R.id.DialogQueryOption2Button);
		// Declining both premium dialogs starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pastTheMonthlyAllowancePickingShowsThePremiumDialog() {
		SymptomsActivity activity = open(AgeGroup.OverThreeMonths);
		// Each allowed pick happens in a fresh activity, so the count is kept outside any one
		// activity.
		for (int i = 0; i < DataModel.FREE_SYMPTOMS_MONTHLY; i++) {
			pick(activity, "Hiccups");
			assertEquals(R.id.symptoms_alarm_green, screen(activity));
			activity = open(AgeGroup.OverThreeMonths);
		}
		// This is pick number FREE_SYMPTOMS_MONTHLY + 1: it shows the dialog and leaves the list
		// on screen.
		pick(activity, "Hiccups");
		assertPremiumDialog(R.string.dialog_query_premium_subtitle_monthly);
		// This keeps the subtitle text in step with the constant: the number followed by a space.
		assertTrue(app().getString(R.string.dialog_query_premium_subtitle_monthly).contains(DataModel.FREE_SYMPTOMS_MONTHLY + " "));
		assertEquals(R.id.symptoms, screen(activity));
		// The search's pick is held to the same allowance.
		tap(R.id.DialogQueryOption2Button);
		// "hicc" matches only Hiccups, so position 0 is that symptom.
		assertEquals(Arrays.asList("Hiccups"), search(activity, "hicc"));
		pickSuggestion(activity, 0);
		assertPremiumDialog(R.string.dialog_query_premium_subtitle_monthly);
	}

	// The flow's branches

	/**
	 * Fever asked unless the symptom's fever level is NO; a red fever level with fever goes to red;
	 * with fever the fever symptom's questions join the symptom's, but not twice for fever itself.
	 */
	@Test
	public void feverBranches() {
		SymptomsActivity activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Rash");
		fever(true);
		// Rash's fever level is red, so answering yes ends in red without questions.
		assertScreen(activity, R.id.symptoms_alarm_red, R.string.alarm_red_title);

		activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Rash");
		fever(false);
		assertLevel(activity, 1, "Small pink spots that fade when pressed, after three days of fever");

		activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Cough");
		fever(true);
		assertLevel(activity, 1, "Breathing very fast or with pauses");
		next(activity, 1);
		// With fever, the fever symptom's questions are appended after the symptom's own at the
		// same level.
		assertLevel(activity, 2, "Barking cough with a hoarse voice", "Fever for more than 48 hours");
		next(activity, 2);
		assertLevel(activity, 3, "Mild cough with a runny nose, feeding well", "Fever comes down with paracetamol and the baby plays and feeds");
	}

	@Test
	public void feverItselfWithFeverListsItsQuestionsOnce() {
		SymptomsActivity activity = open(AgeGroup.OverThreeMonths);
		pick(activity, "Fever");
		fever(true);
		// Fever has no red question, so its yellow one is at level 1, and only once.
		assertLevel(activity, 1, "Fever for more than 48 hours");
	}

	/**
	 * The summary of the baby's age: yes gives its level (red for newborns, yellow otherwise), no
	 * goes on to the questions, and back from level 1 returns to it.
	 */
	@Test
	public void summaryBranches() {
		SymptomsActivity activity = open(AgeGroup.NewBorn);
		pick(activity, "Jaundice");
		assertScreen(activity, R.id.symptoms_gravity_resume, R.string.gravity_resume_title);
		assertTrue(summary(activity).contains("Very sleepy or hard to wake"));
		activity.findViewById(R.id.SymptomsGravityResumeOption1Button).performClick();
		idle();
		// Yes on the newborn summary gives red; at 1 to 3 months the same answer gives yellow.
		assertScreen(activity, R.id.symptoms_alarm_red, R.string.alarm_red_title);

		activity = open(AgeGroup.OneToThreeMonths);
		pick(activity, "Crying");
		assertTrue(summary(activity).contains("Pale or mottled skin"));
		activity.findViewById(R.id.SymptomsGravityResumeOption1Button).performClick();
		idle();
		assertScreen(activity, R.id.symptoms_alarm_yellow, R.string.alarm_yellow_title);

		activity = open(AgeGroup.OneToThreeMonths);
		pick(activity, "Crying");
		activity.findViewById(R.id.SymptomsGravityResumeOption2Button).performClick();
		idle();
		assertLevel(activity, 1, "Weak or moaning cry and the baby cannot be comforted");
		// Back from level 1 returns to the summary first, and only then to the list.
		back(activity);
		assertScreen(activity, R.id.symptoms_gravity_resume, R.string.gravity_resume_title);
		back(activity);
		assertScreen(activity, R.id.symptoms, R.string.symptoms_title);
	}

	/**
	 * Level 1 holds the most severe group there is, each next the following non-empty milder one,
	 * and after green comes the green advice; a red question gives red, a green one leaves the
	 * screen as it is; back walks the levels to the list when no summary was shown.
	 */
	@Test
	public void questionLevels() {
		SymptomsActivity activity = open(AgeGroup.NewBorn);
		pick(activity, "Cough");
		fever(false);
		// Newborns get one more red question for cough, so level 1 holds two.
		assertLevel(activity, 1, "Breathing very fast or with pauses", "Any cough in a baby under one month old");
		next(activity, 1);
		next(activity, 2);
		assertLevel(activity, 3, "Mild cough with a runny nose, feeding well");
		check(activity, 3, 0);
		// A green question stays on level 3 instead of giving green advice.
		assertEquals(R.id.symptoms_gravity_level3, screen(activity));
		ListView level3 = activity.findViewById(R.id.SymptomsGravityLevel3listView);
		assertTrue(((CheckBox) level3.getAdapter().getView(0, null, level3).findViewById(R.id.SymptomsGravityQuestionTitleCheckBox)).isChecked());
		// Back steps down one level at a time and then to the list without finishing, unlike back
		// on an advice screen.
		back(activity);
		assertLevel(activity, 2, "Barking cough with a hoarse voice");
		back(activity);
		back(activity);
		assertScreen(activity, R.id.symptoms, R.string.symptoms_title);
		assertFalse(activity.isFinishing());

		// Without red questions level 1 holds the yellow ones.
		pick(activity, "Jaundice");
		activity.findViewById(R.id.SymptomsGravityResumeOption2Button).performClick();
		idle();
		assertLevel(activity, 1, "Yellow colour reaching the belly or the legs");
		next(activity, 1);
		assertLevel(activity, 2, "Slight yellow colour of the face only, feeding well");
		next(activity, 2);
		assertScreen(activity, R.id.symptoms_alarm_green, R.string.alarm_green_title);

		activity = open(AgeGroup.OneToThreeMonths);
		pick(activity, "Cough");
		fever(false);
		// Ticking the red question at level 1 goes straight to red advice.
		check(activity, 1, 0);
		assertScreen(activity, R.id.symptoms_alarm_red, R.string.alarm_red_title);
	}

	@Test
	public void withoutYellowQuestionsLevel2HoldsTheGreenOnes() {
		SymptomsActivity activity = open(AgeGroup.OneToThreeMonths);
		pick(activity, "Crying");
		activity.findViewById(R.id.SymptomsGravityResumeOption2Button).performClick();
		idle();
		next(activity, 1);
		// Crying has no yellow questions, so level 2 holds the green ones, and next from there
		// gives green advice.
		assertLevel(activity, 2, "Crying in the evening that settles when the baby is held");
		next(activity, 2);
		assertScreen(activity, R.id.symptoms_alarm_green, R.string.alarm_green_title);
	}
}

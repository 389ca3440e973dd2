/*
 * Robolectric tests that drive the dictionary activity through its views. A flipper shows the term
 * list as its first child and one term's detail as its second; the detail text is read back from
 * the last HTML loaded into its WebView. An autocomplete field suggests synonyms through its
 * filter. Each test opens the activity through open, optionally with a "showConcept" extra naming
 * a term, then checks the displayed child, the header title and the header emergency button to
 * tell list from detail. The expected terms and texts assume the data the model holds once opened
 * before each test.
 */
package es.alleNor;

import static es.alleNor.TestSupport.app;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.TestSupport.shownDialog;
import static es.alleNor.TestSupport.tap;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Synonym;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dictionary as a user reads it: the term list, the search by synonyms, the premium treatment
 * tab and the screen opened on one term.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	/**
	 * The term names exactly as the list must show them, in display order; their indices also
	 * locate rows to click, e.g. "Croup" is at index 3.
	 */
	private static final List<String> TERMS = Arrays.asList("Bronchiolitis", "Cólico", "Common cold", "Croup",
			"Dehydration", "Exantema súbito", "Febrile seizure", "Jaundice", "Meningitis", "Otitis");

	private DataModel data;

	@Before
	public void setUp() {
		// Kept so the premium package and referral can rebuild the expected market URI.
		data = TestSupport.openData();
	}

	private DictionaryActivity open(String showConcept) {
		Intent intent = new Intent(app(), DictionaryActivity.class);
		// A null term leaves the extra out entirely, which opens on the list.
		if (showConcept != null) {
			intent.putExtra("showConcept", showConcept);
		}
		// setup() takes the activity through create, start and resume, and idle then drains any
		// work it posted.
		DictionaryActivity activity = Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static int shownChild(DictionaryActivity activity) {
		// 0 is the term list, 1 is the detail of one term.
		return ((ViewFlipper) activity.findViewById(R.id.dictionary_flipper)).getDisplayedChild();
	}

	private static String title(DictionaryActivity activity) {
		return ((TextView) activity.findViewById(R.id.HeaderTextView)).getText().toString();
	}

	private static String detailText(DictionaryActivity activity) {
		WebView web = (WebView) activity.findViewById(R.id.DictionaryDetailContentWebView);
		// The detail page is loaded as HTML through loadDataWithBaseURL; the shadow keeps the last
		// call, so its data string can be searched for a phrase.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static boolean emergencyShown(DictionaryActivity activity) {
		// Serves as a marker of the list state: the button shows on the list and is hidden on a
		// detail page.
		return activity.findViewById(R.id.HeaderImageButton).getVisibility() == View.VISIBLE;
	}

	/** A full back press, down and up, through the activity's window. */
	private static void back(DictionaryActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Drains the main looper so the view change caused by the key has taken effect before
		// assertions run.
		idle();
	}

	/** Types into the search field and waits until the filter has published its suggestions. */
	private static ListAdapter search(AutoCompleteTextView search, String text) {
		ListAdapter adapter = search.getAdapter();
		// A one-element array lets the anonymous observer set a flag that this method reads.
		boolean[] published = {false};
		DataSetObserver observer = new DataSetObserver() {
			public void onChanged() {
				published[0] = true;
			}
			public void onInvalidated() {
				published[0] = true;
			}
		};
		// Registered before the text is set so the publish cannot be missed; listening for both
		// callbacks ends the wait whichever one the adapter sends after filtering.
		adapter.registerDataSetObserver(observer);
		// Focus is taken before the text is set, as it would be for a user typing.
		search.requestFocus();
		search.setText(text);
		// Blocks until the observer flag is set, since the filter publishes its results
		// asynchronously.
		TestSupport.waitFor(() -> published[0]);
		// Removed so later searches on the same adapter are not ended early by a stale observer.
		adapter.unregisterDataSetObserver(observer);
		return adapter;
	}

	private static List<String> suggestions(AutoCompleteTextView search, String text) {
		ListAdapter adapter = search(search, text);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are Synonym objects, and the search lists their names, not the terms: "róseo"
			// yields "Roseola", which then opens "Exantema súbito".
			names.add(((Synonym) adapter.getItem(i)).getSynonymName());
		}
		return names;
	}

	@Test
	public void listShowsTermsInOrderAndTappingOneShowsItsDescriptionUntilBack() {
		DictionaryActivity activity = open(null);
		assertEquals(app().getString(R.string.dictionary_title), title(activity));
		assertEquals(0, shownChild(activity));
		ListView list = (ListView) activity.findViewById(R.id.DictionarylistView);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) row.findViewById(R.id.DictionaryItemTitleTextView)).getText().toString());
		}
		assertEquals(TERMS, shown);

		// Clicking at the index from TERMS relies on the list order asserted just above.
		shadowOf(list).performItemClick(TERMS.indexOf("Croup"));
		idle();
		assertEquals(1, shownChild(activity));
		assertEquals("Croup", title(activity));
		assertFalse(emergencyShown(activity));
		assertTrue(detailText(activity).contains("A swelling of the voice box"));

		// Back on a detail reached from the list returns to the list rather than leaving the
		// activity.
		back(activity);
		assertEquals(0, shownChild(activity));
		assertEquals(app().getString(R.string.dictionary_title), title(activity));
		assertTrue(emergencyShown(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void searchFindsTermBySynonymIgnoringAccentsAndOpensIt() {
		DictionaryActivity activity = open(null);
		AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.DictionarySearchAutoCompleteTextView);
		assertEquals(Arrays.asList("Roseola"), suggestions(search, "róseo"));

		// The dropdown must be showing before a row can be selected; selecting row 0 and then
		// calling performCompletion acts like tapping the first suggestion.
		search.showDropDown();
		idle();
		search.setListSelection(0);
		search.performCompletion();
		idle();
		assertEquals(1, shownChild(activity));
		assertEquals("Exantema súbito", title(activity));
		// Completion replaces the typed text with the term's name, not the synonym's.
		assertEquals("Exantema súbito", search.getText().toString());
		assertTrue(detailText(activity).contains("three days of high fever"));
	}

	@Test
	public void searchMatchesAnyPartWithoutAccentsOrCaseAndOnlyOffersKnownTerms() {
		AutoCompleteTextView search = (AutoCompleteTextView) open(null).findViewById(R.id.DictionarySearchAutoCompleteTextView);
		// Typed without the accent, the accented synonym is found; typed with it, too.
		assertEquals(Arrays.asList("Cólico", "Infant colic"), suggestions(search, "COLIC"));
		assertEquals(Arrays.asList("Exantema súbito"), suggestions(search, "súbito"));
		// A part inside the name, in another case.
		assertEquals(Arrays.asList("Ear infection", "RSV infection"), suggestions(search, "INFECT"));
		// A "YES" synonym whose term is not in the dictionary is never offered.
		assertEquals(new ArrayList<String>(), suggestions(search, "impetigo"));
		// Each suggestion names its dictionary term.
		ListAdapter adapter = search(search, "convul");
		// Row 0 is rendered with no parent to show that a synonym's row displays its term.
		View row = adapter.getView(0, null, null);
		assertEquals("Febrile seizure", ((TextView) row.findViewById(R.id.DictionaryItemTitleTextView)).getText().toString());
	}

	@Test
	public void treatmentTabInFreeBuildShowsPremiumDialogWhoseFirstButtonOpensMarket() {
		DictionaryActivity activity = open("Otitis");
		String description = detailText(activity);
		// In a free build, tapping the treatment tab asks for premium instead of switching
		// content, so the detail must still equal the description read before.
		activity.findViewById(R.id.DictionaryDetailTreatmentTextView).performClick();
		idle();
		assertTrue(shownDialog() != null);
		assertEquals(app().getString(R.string.dialog_query_premium_title),
				((TextView) shownDialog().findViewById(R.id.DialogQueryTitleTextView)).getText().toString());
		// The treatment text is not shown.
		assertEquals(description, detailText(activity));

		// The first button closes the dialog and starts a VIEW intent on the store page built from
		// the premium package plus the referral.
		tap(R.id.DialogQueryOption1Button);
		assertNull(shownDialog());
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + data.getPremiumPackage() + data.getPremiumReferral(), market.getData().toString());
	}

	@Test
	public void openedOnATermShowsItsDetailAndBackLeavesWhileAnUnknownTermShowsTheList() {
		DictionaryActivity activity = open("Jaundice");
		assertEquals(1, shownChild(activity));
		assertEquals("Jaundice", title(activity));
		assertFalse(emergencyShown(activity));
		assertTrue(detailText(activity).contains("A yellow colour of the skin"));
		// Back leaves the screen: there is no list behind it.
		back(activity);
		assertTrue(activity.isFinishing());

		// The term is looked up without regard to case.
		assertEquals("Meningitis", title(open("meningitis")));

		// A term the dictionary lacks falls back to the full list, with the list's title and the
		// emergency button.
		DictionaryActivity unknown = open("Chickenpox");
		assertEquals(0, shownChild(unknown));
		assertEquals(app().getString(R.string.dictionary_title), title(unknown));
		assertTrue(emergencyShown(unknown));
		assertEquals(TERMS.size(), ((ListView) unknown.findViewById(R.id.DictionarylistView)).getCount());
	}
}

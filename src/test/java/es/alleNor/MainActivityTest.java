/*
 * Robolectric tests that drive MainActivity's start-up, checking what the user sees and what
 * DataModel stores. The cases are a first start that accepts the use conditions and answers the
 * restore question, a Spanish first start, a missing card, cancelled conditions and a second
 * start. State carries between steps through the DataModel singleton, the app's databases and
 * external storage, and dialogs are reached through TestSupport's shownDialog and tap. Each test
 * sets up storage and any DataModel flags before calling start(), because the activity reads them
 * during setup.
 */
package es.alleNor;

import static es.alleNor.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.alleNor.datamodel.DataModel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() runs create, start, resume and visible, so the first dialog is already showing when
	 * this returns.
	 */
	private MainActivity start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * The ad counts as shown once the interstitial container holds exactly one child view; before
	 * that it is empty.
	 */
	private static boolean adShown(MainActivity activity) {
		return ((RelativeLayout) activity.findViewById(R.id.ads_interstitial)).getChildCount() == 1;
	}

	/**
	 * This is false while no dialog is up, or while a dialog without the query title is showing.
	 * That lets waitFor poll it until the restore question replaces the conditions dialog.
	 */
	private static boolean restoreQuestionShown(MainActivity activity) {
		Dialog dialog = shownDialog();
		return dialog != null && dialog.findViewById(R.id.DialogQueryTitleTextView) != null
				&& activity.getString(R.string.main_restore_question_title)
						.equals(((TextView) dialog.findViewById(R.id.DialogQueryTitleTextView)).getText().toString());
	}

	@Test
	public void firstStartAcceptsConditionsPreparesDataAndAsksToRestore() {
		mountStorage();
		MainActivity activity = start();
		// Every main button is already visible behind the conditions dialog.
		for (int id : new int[] {R.id.MainDictionaryButton, R.id.MainDevelopmentButton, R.id.MainSymptomsButton,
				R.id.MainGraphicsButton, R.id.MainBabiesButton, R.id.MainServicesButton}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}

		tap(R.id.DialogUseConditionsAcceptButton);
		assertTrue(DataModel.getInstance().getAcceptedUseConditions(activity));
		// The question can come after work off the main thread. waitFor idles the main looper and
		// polls for up to 15 seconds instead of idling once.
		waitFor(() -> restoreQuestionShown(activity));

		// The restore dialog shows its extra area.
		assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.DialogQueryAdditionalLinearLayout).getVisibility());
		assertFalse(DataModel.getInstance().getFirstAppExecute(activity));
		assertTrue(activity.getDatabasePath("iPediatricBabyDB").exists());
		assertTrue(activity.getDatabasePath("iPediatricStaticDB").exists());
		assertEquals(61 * 19, DataModel.getInstance().getMaleWeightData().size());
		assertEquals(61 * 20, DataModel.getInstance().getFemaleHeightData().size());
		// The first start creates the app's folder under external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory() + "/Android/data/es.alleNor").isDirectory());
		// No ad is added while the restore question is open.
		assertFalse(adShown(activity));

		// Answering with the second option lets the ad container get its view.
		tap(R.id.DialogQueryOption2Button);
		assertTrue(adShown(activity));
	}

	@Test
	@Config(qualifiers = "es")
	public void firstStartInSpanishPreparesTheLanguagesData() {
		mountStorage();
		MainActivity activity = start();
		tap(R.id.DialogUseConditionsAcceptButton);
		waitFor(() -> restoreQuestionShown(activity));
		assertFalse(DataModel.getInstance().getMilestones().isEmpty());
	}

	@Test
	public void withoutStorageTheErrorDialogClosesTheApp() {
		// Storage is removed before start, so setup shows the card error instead of the
		// conditions.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = start();
		TextView subtitle = (TextView) shownDialog().findViewById(R.id.DialogQuerySubTitleTextView);
		assertEquals(activity.getString(R.string.main_sd_card_error), subtitle.getText().toString());

		// The error dialog's only tested choice finishes the activity and leaves the conditions
		// unaccepted.
		tap(R.id.DialogQueryOption1Button);
		assertTrue(activity.isFinishing());
		assertFalse(DataModel.getInstance().getAcceptedUseConditions(activity));
	}

	@Test
	public void cancellingTheConditionsClosesTheAppAndStoresNothing() {
		mountStorage();
		MainActivity activity = start();
		tap(R.id.DialogUseConditionsCancelButton);
		assertTrue(activity.isFinishing());
		assertFalse(DataModel.getInstance().getAcceptedUseConditions(activity));
		// No database file is created when the conditions are cancelled.
		assertFalse(activity.getDatabasePath("iPediatricBabyDB").exists());
	}

	@Test
	public void secondStartGoesStraightToTheAdsWithoutQuestions() {
		mountStorage();
		// The application context is used because no activity exists yet; with both flags set,
		// start shows neither dialog.
		DataModel.getInstance().setAcceptedUseConditions(true, app());
		DataModel.getInstance().setFirstAppExecute(false, app());
		MainActivity activity = start();
		waitFor(() -> adShown(activity));
		assertNull(shownDialog());
	}
}

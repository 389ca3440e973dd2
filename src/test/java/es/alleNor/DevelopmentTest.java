/*
 * Checks the development screen's phases, milestone list, detail view and header actions against
 * the static milestone days listed in the class comment. Phase buttons and list rows choose their
 * icons from the baby's age in days and the milestones marked done. The activity's ViewFlipper
 * moves between the phases, a phase's list, a milestone's detail and the no-baby view, and the
 * back key steps back through them. Helpers add a baby of a given age, mark milestones done
 * through DataModel, build a new activity, and read back which drawable resource a view shows
 * through Robolectric shadows. Several tests add babies one after another and reopen the screen,
 * asserting the newest baby's state each time.
 */
package es.alleNor;

import static es.alleNor.TestSupport.app;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.TestSupport.shownDialog;
import static es.alleNor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The development screen. The static data's milestones (id: dayWarning, dayAlertBegin):
 * phase 1 holds 1 (0, 0), 2 (7, 21), 3 (29, 45); phase 2 holds 4 (45, 60), 5 (89, 120);
 * phase 3 holds 6 (90, 120), 7 (173, 200); phase 4 holds 8 (180, 270), 9 (300, 365).
 */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentTest {

	/**
	 * Indexed by phase minus one, so phase 1's button is at index 0.
	 */
	private static final int[] PHASE_BUTTONS = { R.id.DevelopmentPhases1Button, R.id.DevelopmentPhases2Button,
			R.id.DevelopmentPhases3Button, R.id.DevelopmentPhases4Button };
	/**
	 * One row per phase, one column per state, in the order PLAIN, DONE, WARNING, ALARM given by
	 * the constants below.
	 */
	private static final int[][] PHASE_ICONS = {
			{ R.drawable.ic_development_phases_1, R.drawable.ic_development_phases_1_done, R.drawable.ic_development_phases_1_warning, R.drawable.ic_development_phases_1_alarm },
			{ R.drawable.ic_development_phases_2, R.drawable.ic_development_phases_2_done, R.drawable.ic_development_phases_2_warning, R.drawable.ic_development_phases_2_alarm },
			{ R.drawable.ic_development_phases_3, R.drawable.ic_development_phases_3_done, R.drawable.ic_development_phases_3_warning, R.drawable.ic_development_phases_3_alarm },
			{ R.drawable.ic_development_phases_4, R.drawable.ic_development_phases_4_done, R.drawable.ic_development_phases_4_warning, R.drawable.ic_development_phases_4_alarm } };
	/** Indices into PHASE_ICONS' rows. */
	private static final int PLAIN = 0, DONE = 1, WARNING = 2, ALARM = 3;
	/** A list row without an icon. */
	private static final int NONE = 0;

	private DataModel data;

	@Before
	public void setUp() {
		data = TestSupport.openData();
	}

	/**
	 * Adds a new baby daysOld days old and marks each given milestone id done for it through the
	 * DataModel singleton.
	 */
	private static Baby baby(int daysOld, int... doneMilestones) {
		Baby baby = TestSupport.addBaby("Ana", 1, 1, daysOld, 3.2f, 50f);
		for (int id : doneMilestones) {
			DataModel.getInstance().updateBabyMilestone(id, baby.getId(), true);
		}
		return baby;
	}

	private static DevelopmentActivity open() {
		DevelopmentActivity activity = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Robolectric records the resource a drawable was loaded from, so tests compare R.drawable ids
	 * instead of images.
	 */
	private static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The states the four phase buttons show, as PLAIN, DONE, WARNING or ALARM. */
	private static void assertPhases(DevelopmentActivity activity, int... states) {
		// Exactly four states must be given, one per phase in order; a shorter array throws before
		// the remaining phases are checked.
		for (int phase = 0; phase < 4; phase++) {
			Button button = activity.findViewById(PHASE_BUTTONS[phase]);
			assertEquals("phase " + (phase + 1), PHASE_ICONS[phase][states[phase]], drawableId(button.getCompoundDrawables()[0]));
		}
	}

	private static int displayed(DevelopmentActivity activity) {
		// The flipper's current child's id tells which of the screen's views is shown.
		return ((ViewFlipper) activity.findViewById(R.id.development_flipper)).getCurrentView().getId();
	}

	private static ListView openPhase(DevelopmentActivity activity, int phase) {
		activity.findViewById(PHASE_BUTTONS[phase - 1]).performClick();
		idle();
		assertEquals(R.id.development, displayed(activity));
		return activity.findViewById(R.id.DevelopmentlistView);
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, independent of what the list has
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The icon a row shows, NONE when it is gone. */
	private static int rowIcon(View row) {
		ImageView icon = row.findViewById(R.id.DevelopmentMilestoneImageView);
		// NONE is 0, which no drawable resource id equals, so a hidden icon can never pass for a
		// real one.
		return (icon.getVisibility() == View.GONE) ? NONE : drawableId(icon.getDrawable());
	}

	private static void openMilestone(DevelopmentActivity activity, ListView list, int position) {
		// The position doubles as the item id passed to the click.
		list.performItemClick(row(list, position), position, position);
		idle();
		assertEquals(R.id.development_milestone_detail, displayed(activity));
	}

	private static void back(DevelopmentActivity activity) {
		// Back is sent through onKeyDown, where the activity steps the flipper back one view.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void assertPremiumDialog() {
		TextView title = shownDialog().findViewById(R.id.DialogQueryTitleTextView);
		assertEquals(app().getString(R.string.dialog_query_premium_title), title.getText().toString());
	}

	private static Intent nextStarted(DevelopmentActivity activity) {
		// Each call takes the next started intent off the shadow's queue, so it yields each intent
		// once.
		return shadowOf(activity).getNextStartedActivity();
	}

	// The jobs

	@Test
	public void phaseButtonsShowTheStateForTheBabysAge() {
		// A newborn has reached no warning day; milestone 1's day of 0 never warns, so every phase
		// is plain.
		baby(0);
		assertPhases(open(), PLAIN, PLAIN, PLAIN, PLAIN);

		// At 45 days, milestone 2's alert (21) and 3's alert (45, reached today) make phase 1
		// alarm; milestone 4's warning day 45 makes phase 2 warn.
		baby(45);
		assertPhases(open(), ALARM, WARNING, PLAIN, PLAIN);
	}

	@Test
	public void phaseListShowsItsMilestonesAndTheDetailItsText() {
		baby(10);
		DevelopmentActivity activity = open();
		ListView list = openPhase(activity, 1);

		// Phase 1 holds milestones 1, 2 and 3; row 1 is milestone 2, whose warning day 7 is passed
		// at 10 days and whose alert day 21 is not, hence yellow.
		assertEquals(3, list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals("Motor", ((TextView) row.findViewById(R.id.DevelopmentMilestoneTitleTextView)).getText().toString());
		assertEquals("Lifts head briefly on tummy", ((TextView) row.findViewById(R.id.DevelopmentMilestoneSubtitleTextView)).getText().toString());
		assertEquals(R.drawable.ic_development_yellow, rowIcon(row));

		openMilestone(activity, list, 1);
		String html = shadowOf((WebView) activity.findViewById(R.id.DevelopmentMilestoneDetailWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Lifts head briefly on tummy") && html.contains("Lying on the tummy, the baby lifts the head for a moment."));
		assertEquals(app().getString(R.string.development_milestone_detail_complete), ((Button) activity.findViewById(R.id.DevelopmentMilestoneDetailButton)).getText().toString());

		// Back goes to the list, then to the phases.
		back(activity);
		assertEquals(R.id.development, displayed(activity));
		back(activity);
		assertEquals(R.id.development_phases, displayed(activity));
	}

	@Test
	public void markingIsPremiumAndADoneMilestoneShowsAsDone() {
		Baby baby = baby(10, 3);
		DevelopmentActivity activity = open();
		ListView list = openPhase(activity, 1);

		openMilestone(activity, list, 1);
		activity.findViewById(R.id.DevelopmentMilestoneDetailButton).performClick();
		idle();
		assertPremiumDialog();
		// The key is milestone id 2: pressing mark only opened the premium dialog, so nothing was
		// recorded for that milestone.
		assertNull(data.getBabyMilestones(baby).get(2));
		tap(R.id.DialogQueryOption1Button);
		assertNull(shownDialog());
		Intent market = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Option 1 of the premium dialog opens the store page, whose query is the premium package
		// followed by its referral text.
		assertEquals("market://details?id=" + data.getPremiumPackage() + data.getPremiumReferral(), market.getData().toString());

		// Milestone 3, marked done through DataModel as a restore does.
		assertEquals(R.drawable.ic_development_green, rowIcon(row(list, 2)));
		back(activity);
		openMilestone(activity, list, 2);
		Button mark = activity.findViewById(R.id.DevelopmentMilestoneDetailButton);
		assertEquals(app().getString(R.string.development_milestone_detail_unmark), mark.getText().toString());
		assertEquals(R.drawable.ic_development_mark, drawableId(mark.getCompoundDrawables()[0]));
	}

	@Test
	public void calendarAddAndRemoveArePremium() {
		Baby baby = baby(10);
		DevelopmentActivity activity = open();
		View calendar = activity.findViewById(R.id.HeaderLeftActionImageButton);
		assertEquals(View.VISIBLE, calendar.getVisibility());

		// Adding and removing calendar events both lead to the premium dialog, and its option 2
		// closes it.
		for (int option : new int[] { R.id.DialogQueryVerticalOption1Button, R.id.DialogQueryVerticalOption2Button }) {
			calendar.performClick();
			idle();
			tap(option);
			assertPremiumDialog();
			tap(R.id.DialogQueryOption2Button);
			assertNull(shownDialog());
		}
		// The event named after the baby id and milestone 2's warning was never created.
		assertNull(data.getEvent(baby.getId() + "_warn_2", activity));
	}

	@Test
	public void withoutABabyTheNoBabyScreenLeadsToBabies() {
		DevelopmentActivity activity = open();
		// With no baby, the no-baby view is shown and the calendar button is hidden.
		assertEquals(R.id.development_no_baby, displayed(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.HeaderLeftActionImageButton).getVisibility());

		activity.findViewById(R.id.DevelopmentNoBabyButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(BabiesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void emergencyButtonCallsTheBabysNumbersOr112() {
		DevelopmentActivity activity = open();
		activity.findViewById(R.id.HeaderImageButton).performClick();
		idle();
		// With no baby, the contact dialog hides its second option; the first leads to a query
		// whose option 2 dials 112.
		assertEquals(View.GONE, shownDialog().findViewById(R.id.DialogContactOption2Button).getVisibility());
		tap(R.id.DialogContactOption1Button);
		tap(R.id.DialogQueryOption2Button);
		assertEquals("tel:112", nextStarted(activity).getData().toString());

		Baby baby = baby(10);
		baby.setPediatricEmergencyNumber("900100200");
		baby.setPediatricContactNumber("961234567");
		data.saveBaby(baby, false);
		activity = open();
		activity.findViewById(R.id.HeaderImageButton).performClick();
		idle();
		tap(R.id.DialogContactOption1Button);
		// With the baby's numbers saved, option 1 calls the emergency number with ACTION_CALL
		// straight away, and option 2 calls the contact number.
		Intent call = nextStarted(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:900100200", call.getData().toString());
		activity.findViewById(R.id.HeaderImageButton).performClick();
		idle();
		tap(R.id.DialogContactOption2Button);
		assertEquals("tel:961234567", nextStarted(activity).getData().toString());
	}

	// The rules

	/**
	 * A done milestone only lifts a phase to done; a reached alert day beats a reached warning day,
	 * whichever comes first; a day of 0 never warns; the day itself counts.
	 */
	@Test
	public void phaseStateRules() {
		// Done milestones that never warned make each phase done.
		baby(0, 1, 4, 6, 8);
		// At day 0 nothing warns, since milestone 1's day is 0 and the others come later, so the
		// done milestones 1, 4, 6 and 8 lift every phase to done.
		assertPhases(open(), DONE, DONE, DONE, DONE);

		// At 40 days milestone 2 has reached its alert and 3 only its warning: the later warning
		// does not lower the alert. Milestone 4 warns from day 45 only.
		baby(40);
		assertPhases(open(), ALARM, PLAIN, PLAIN, PLAIN);

		// Done milestones don't alert: with 2 done, the phase warns for 3; with 2 and 3 done it is done.
		baby(40, 2);
		assertPhases(open(), WARNING, PLAIN, PLAIN, PLAIN);
		baby(40, 2, 3);
		assertPhases(open(), DONE, PLAIN, PLAIN, PLAIN);

		// At 180 days milestones 2, 3, 4, 5 and 6 are past their alert days, while milestone 8
		// reaches its warning today and its alert (270) is still ahead.
		baby(180);
		assertPhases(open(), ALARM, ALARM, ALARM, WARNING);
	}

	/** Each phase holds the milestones of its dayWarning range, and the row icons follow the same days. */
	@Test
	public void listIcons() {
		// At 45 days with milestone 2 done, phase 1 shows each row state: never due, done, and
		// alert day reached.
		baby(45, 2);
		DevelopmentActivity activity = open();

		ListView list = openPhase(activity, 1);
		assertEquals(3, list.getAdapter().getCount());
		// 1: never warns; 2: alert reached but done; 3: alert day reached today.
		assertEquals(NONE, rowIcon(row(list, 0)));
		assertEquals(R.drawable.ic_development_green, rowIcon(row(list, 1)));
		assertEquals(R.drawable.ic_development_red, rowIcon(row(list, 2)));
		TextView doneTitle = row(list, 1).findViewById(R.id.DevelopmentMilestoneTitleTextView);
		TextView pendingTitle = row(list, 2).findViewById(R.id.DevelopmentMilestoneTitleTextView);
		// A done milestone's title is drawn in gray and a pending one in black.
		assertEquals(app().getResources().getColor(R.color.gray), doneTitle.getCurrentTextColor());
		assertEquals(app().getResources().getColor(R.color.black), pendingTitle.getCurrentTextColor());

		back(activity);
		list = openPhase(activity, 2);
		// 4: warning day reached today, alert not; 5: dayWarning 89, not reached.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(R.drawable.ic_development_yellow, rowIcon(row(list, 0)));
		assertEquals(NONE, rowIcon(row(list, 1)));
		assertEquals("Follows a toy with the eyes", ((TextView) row(list, 1).findViewById(R.id.DevelopmentMilestoneSubtitleTextView)).getText().toString());

		// dayWarning 90 and 173 are phase 3.
		back(activity);
		// Phase 3 holds milestones 6 and 7 (dayWarning 90 and 173), so milestone 5's day 89 stays
		// in phase 2.
		assertEquals(2, openPhase(activity, 3).getAdapter().getCount());
	}
}

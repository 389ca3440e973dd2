/*
 * Robolectric tests of the growth screen. Its flipper holds a measure list, a measure form, a
 * chart page and a no-baby page, each told apart by the displayed child's view id. Babies and
 * measures are created through TestSupport and the data model singleton before the activity opens.
 * The tests then compare the list rows, the stored measures and the chart datasets against the WHO
 * percentile values in the class comment. Helpers type into the form and tap the header action to
 * save, read and dismiss alerts, and pull the achartengine dataset and renderer out of each chart
 * holder.
 */
package es.alleNor;

import static es.alleNor.TestSupport.app;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.TestSupport.pickDate;
import static es.alleNor.TestSupport.shownDialog;
import static es.alleNor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.Mesure;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The growth screen. WHO values used (month: P3, P15, P50, P85, P97):
 * girls' height 0: 45.6, 47.2, 49.1, 51.1, 52.7; 12: 69.2, 71.3, 74.0, 76.7, 78.9;
 * girls' weight 0: 2.4, 2.8, 3.2, 3.7, 4.2; P50 at 6 months 7.3 kg, 65.7 cm; at 12 months 8.9 kg;
 * boys' height 0: 46.3, 47.9, 49.9, 51.8, 53.4, P97 at 12 months 80.2; boys' weight P50 at 0: 3.3.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthTest {

	/**
	 * Month length in milliseconds that the expected chart points divide by: a measure 180 days
	 * after birth lands at 180 × 86,400,000 / 2,629,728,000 ≈ 5.9 months.
	 */
	private static final double MONTH_MILLIS = 2.629728E09;

	private DataModel data;

	@Before
	public void setUp() {
		data = TestSupport.openData();
	}

	// Helpers

	/** Midnight of the day the given days after the baby's birth. */
	private static Calendar day(Baby baby, int days) {
		// Cloned so that adding days does not move the baby's own birth date.
		Calendar date = (Calendar) baby.getBirthDate().clone();
		date.add(Calendar.DAY_OF_MONTH, days);
		return date;
	}

	private static void addMesure(Baby baby, int days, float weight, float height) {
		// Writes straight to the model, so neither the form's validation nor the free allowance
		// applies; a -1 marks that value as unmeasured, as the validation test shows when it
		// stores a height alone.
		Mesure mesure = new Mesure();
		mesure.setBabyId(baby.getId());
		mesure.setDate(day(baby, days));
		mesure.setWeight(weight);
		mesure.setHeight(height);
		assertTrue(DataModel.getInstance().saveMesure(mesure));
	}

	private ArrayList<Mesure> stored(Baby baby) {
		// Read from the model on each call, so it reflects what the screen has saved so far.
		return data.getBabyMesures(baby);
	}

	private static GraphicsActivity open() {
		GraphicsActivity a = Robolectric.buildActivity(GraphicsActivity.class).setup().get();
		idle();
		return a;
	}

	private static int displayed(GraphicsActivity a) {
		// Compared by view id rather than child index, so the tests do not depend on the flipper's
		// child order.
		return ((ViewFlipper) a.findViewById(R.id.graphics_flipper)).getCurrentView().getId();
	}

	private static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static ListView list(GraphicsActivity a) {
		return a.findViewById(R.id.GraphicslistView);
	}

	private static View row(GraphicsActivity a, int position) {
		// Builds a fresh row view from the adapter with no recycled view, so any position can be
		// read whether or not it is on screen.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private static void openRow(GraphicsActivity a, int position) {
		// Clicks with the row's view and uses its position as both position and id; the edit form
		// must then be the displayed child.
		list(a).performItemClick(row(a, position), position, position);
		idle();
		assertEquals(R.id.graphics_mesure_detail, displayed(a));
	}

	/** Types the values (null leaves a field as it is), picks the date when given and saves. */
	private static void save(GraphicsActivity a, String weight, String height, Calendar date) {
		if (weight != null) {
			((EditText) a.findViewById(R.id.GraphicsMesureDetailWeightEditText)).setText(weight);
		}
		if (height != null) {
			((EditText) a.findViewById(R.id.GraphicsMesureDetailHeightEditText)).setText(height);
		}
		if (date != null) {
			pickDate(a, R.id.GraphicsMesureDetailDateEditText, date);
		}
		// The header action button saves the form: a valid save returns to the list, while an
		// invalid one raises an alert and leaves the form showing.
		tap(a, R.id.HeaderActionButton);
	}

	private static void add(GraphicsActivity a, String weight, String height, Calendar date) {
		tap(a, R.id.GraphicsAddMesureButton);
		assertEquals(R.id.graphics_mesure_detail, displayed(a));
		save(a, weight, height, date);
	}

	/** The message of the alert shown last, then dismisses it. */
	private static String alert() {
		Dialog dialog = shownDialog();
		// The date picker is excluded so that a picker left from pickDate is not mistaken for the
		// validation alert.
		assertTrue(dialog instanceof AlertDialog && !(dialog instanceof DatePickerDialog));
		String message = shadowOf((AlertDialog) dialog).getMessage().toString();
		dialog.dismiss();
		return message;
	}

	/** A row's weight and height, each with the average beside it, as "value average" or "-". */
	private static String rowValues(View row) {
		// For example "3,2 / 3,2 kg": the data view holds the value, and the info view holds the
		// slash, the average and the unit.
		return value(row, R.id.GraphicsMesureWeightDataTextView, R.id.GraphicsMesureWeightInfoTextView) + " | "
				+ value(row, R.id.GraphicsMesureHeightDataTextView, R.id.GraphicsMesureHeightInfoTextView);
	}

	private static String value(View row, int dataId, int infoId) {
		// A value stored as unmeasured has its data view hidden, and the row reads "-".
		if (row.findViewById(dataId).getVisibility() != View.VISIBLE) {
			return "-";
		}
		return text(row, dataId) + " " + text(row, infoId);
	}

	private static XYMultipleSeriesDataset chart(GraphicsActivity a, int holderId) {
		LinearLayout holder = a.findViewById(holderId);
		// Exactly one child is expected: the GraphicalView the activity places in the holder.
		assertEquals(1, holder.getChildCount());
		return ((GraphicalView) holder.getChildAt(0)).getDataset();
	}

	private static XYMultipleSeriesRenderer renderer(GraphicsActivity a, int holderId) {
		return ((GraphicalView) ((LinearLayout) a.findViewById(holderId)).getChildAt(0)).getRenderer();
	}

	/** The five percentile curves' values at a month, P3 to P97. */
	private static void assertCurves(XYMultipleSeriesDataset chart, int month, double factor, double... values) {
		// The first five series are the percentiles, one point per month from 0, so index month
		// has X equal to month; factor scales the metric values in the class comment, 1 for metric
		// babies.
		for (int i = 0; i < 5; i++) {
			assertEquals(month, chart.getSeriesAt(i).getX(month), 0);
			assertEquals("P" + i + " at " + month, values[i] * factor, chart.getSeriesAt(i).getY(month), 1e-4);
		}
	}

	/** The baby's points as "months:value" pairs. */
	private static String points(XYSeries series) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < series.getItemCount(); i++) {
			// The ROOT locale keeps a point as decimal separator, unlike the comma shown in the
			// screen's rows.
			s.append(String.format(java.util.Locale.ROOT, "%s%.1f:%.1f", i > 0 ? " " : "", series.getX(i), series.getY(i)));
		}
		return s.toString();
	}

	private static int shownChart(GraphicsActivity a) {
		boolean height = a.findViewById(R.id.GraphicsDataHeightChart).getVisibility() == View.VISIBLE;
		boolean weight = a.findViewById(R.id.GraphicsDataWeightChart).getVisibility() == View.VISIBLE;
		// Exactly one of the two charts may be visible at a time.
		assertTrue(height != weight);
		return height ? R.id.GraphicsDataHeightChart : R.id.GraphicsDataWeightChart;
	}

	private static int background(GraphicsActivity a, int id) {
		// The resource the background drawable was created from tells the pressed and unpressed
		// tab states apart.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	// The jobs

	@Test
	public void listAddEditAndDeleteMesures() {
		// The birth values become the first list row, which later shows no delete button.
		Baby baby = TestSupport.addBaby("Ana", 1, 1, 400, 3.2f, 50f);
		GraphicsActivity a = open();
		assertEquals(R.id.graphics, displayed(a));
		assertEquals(a.getString(R.string.graphics_title), text(a, R.id.HeaderTextView));
		assertEquals(1, list(a).getCount());
		assertEquals(String.valueOf(baby.getBirthDate().get(Calendar.YEAR)), text(row(a, 0), R.id.GraphicsMesureYearTextView));
		assertEquals("3,2 / 3,2 kg | 50 / 49,1 cm", rowValues(row(a, 0)));

		// Added later in date order than typed; either decimal separator.
		add(a, "8.5", "72,5", day(baby, 360));
		assertEquals(R.id.graphics, displayed(a));
		add(a, "7,1", "65", day(baby, 180));
		assertEquals(3, list(a).getCount());
		// Row 1 is the 180-day measure; its averages, 7,3 kg and 65,7 cm, are the girls' P50 at
		// six months.
		assertEquals("7,1 / 7,3 kg | 65 / 65,7 cm", rowValues(row(a, 1)));
		assertEquals("8,5 / 8,9 kg | 72,5 / 74 cm", rowValues(row(a, 2)));
		assertEquals(3, stored(baby).size());
		// The current weight follows the latest measure by date (360 days, 8.5), not the one typed
		// last.
		assertEquals(8.5f, data.getSelectedBaby(app()).getActualWeight(), 0);

		// Edit: the fields hold the measure, the date is locked.
		openRow(a, 1);
		assertEquals(a.getString(R.string.graphics_mesure_edit_title), text(a, R.id.HeaderTextView));
		// The form shows the stored value with a point, while the list row uses a comma.
		assertEquals("7.1", text(a, R.id.GraphicsMesureDetailWeightEditText));
		assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(day(baby, 180).getTime()),
				text(a, R.id.GraphicsMesureDetailDateEditText));
		// Tapping the locked date field opens no picker.
		tap(a, R.id.GraphicsMesureDetailDateEditText);
		assertNull(shownDialog());
		// Only the weight changes; the height keeps 65 and the count stays 3, so saving an opened
		// measure updates it in place.
		save(a, "7.4", null, null);
		assertEquals("7,4 / 7,3 kg | 65 / 65,7 cm", rowValues(row(a, 1)));
		assertEquals(7.4f, stored(baby).get(1).getWeight(), 1e-6);
		assertEquals(3, stored(baby).size());

		// Delete the last one; the first row has no delete button.
		openRow(a, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.GraphicsMesureDetailDeleteButton).getVisibility());
		// Deleting the 360-day measure makes the edited 180-day one the latest, so the current
		// weight becomes 7.4.
		tap(a, R.id.GraphicsMesureDetailDeleteButton);
		assertEquals(R.id.graphics, displayed(a));
		assertEquals(2, list(a).getCount());
		assertEquals(2, stored(baby).size());
		assertEquals(7.4f, data.getSelectedBaby(app()).getActualWeight(), 1e-6);
		openRow(a, 0);
		assertEquals(View.GONE, a.findViewById(R.id.GraphicsMesureDetailDeleteButton).getVisibility());
		// The back key sent straight to onKeyDown leaves the form for the list.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(R.id.graphics, displayed(a));
	}

	@Test
	public void chartsShowThePercentileCurvesAndTheBaby() {
		Baby baby = TestSupport.addBaby("Ana", 1, 1, 200, 3.2f, 50f);
		// With a weight of -1, this measure stays out of the weight chart but appears in the
		// height chart.
		addMesure(baby, 180, -1, 66f); // height only
		GraphicsActivity a = open();
		tap(a, R.id.HeaderActionImageButton);
		assertEquals(R.id.graphics_data, displayed(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.HeaderTabsLinearLayout).getVisibility());

		XYMultipleSeriesDataset height = chart(a, R.id.GraphicsDataHeightChart);
		// Five percentile series plus the baby's own, titled with the baby's name.
		assertEquals(6, height.getSeriesCount());
		String[] titles = { a.getString(R.string.graphics_data_percentil_3), a.getString(R.string.graphics_data_percentil_15),
				a.getString(R.string.graphics_data_percentil_50), a.getString(R.string.graphics_data_percentil_85),
				a.getString(R.string.graphics_data_percentil_97), "Ana" };
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], height.getSeriesAt(i).getTitle());
		}
		// Up to 12 months shown whatever the age below it: months 0..12.
		assertEquals(13, height.getSeriesAt(0).getItemCount());
		assertCurves(height, 0, 1, 45.6, 47.2, 49.1, 51.1, 52.7);
		assertCurves(height, 12, 1, 69.2, 71.3, 74.0, 76.7, 78.9);
		// The baby's points: birth at month 0 with 50 cm, then the 180-day height at about 5.9
		// months.
		assertEquals(String.format(java.util.Locale.ROOT, "0.0:50.0 %.1f:66.0", 180 * 86400000.0 / MONTH_MILLIS),
				points(height.getSeriesAt(5)));
		XYMultipleSeriesRenderer r = renderer(a, R.id.GraphicsDataHeightChart);
		// The Y axis runs from 45 up to the P97 value at 12 months, 78.9; the X axis ends at 12.
		assertEquals(45, r.getYAxisMin(), 0);
		assertEquals(78.9, r.getYAxisMax(), 1e-4);
		assertEquals(12, r.getXAxisMax(), 0);
		// The outer curves are red, the next pair orange, the median green and the baby's line its
		// own colour.
		int[] colors = { R.color.graphics_data_red_color, R.color.graphics_data_orange_color, R.color.graphics_data_green_color,
				R.color.graphics_data_orange_color, R.color.graphics_data_red_color, R.color.graphics_data_baby_color };
		for (int i = 0; i < 6; i++) {
			assertEquals(a.getColor(colors[i]), r.getSeriesRendererAt(i).getColor());
		}

		// The weight chart leaves out the measure without a weight.
		XYMultipleSeriesDataset weight = chart(a, R.id.GraphicsDataWeightChart);
		assertCurves(weight, 0, 1, 2.4, 2.8, 3.2, 3.7, 4.2);
		assertEquals("0.0:3.2", points(weight.getSeriesAt(5)));
		assertEquals(2, renderer(a, R.id.GraphicsDataWeightChart).getYAxisMin(), 0);

		// The tabs switch the charts.
		assertEquals(R.id.GraphicsDataHeightChart, shownChart(a));
		// The height tab starts pressed; tapping the weight tab swaps which tab has the pressed
		// background.
		assertEquals(R.drawable.back_graphics_left_toggle_pressed, background(a, R.id.HeaderTab1TextView));
		tap(a, R.id.HeaderTab2TextView);
		assertEquals(R.id.GraphicsDataWeightChart, shownChart(a));
		assertEquals(R.drawable.back_graphics_right_toggle_pressed, background(a, R.id.HeaderTab2TextView));
		assertEquals(R.drawable.back_graphics_left_toggle, background(a, R.id.HeaderTab1TextView));
		tap(a, R.id.HeaderTab1TextView);
		assertEquals(R.id.GraphicsDataHeightChart, shownChart(a));

		// Back returns to the list, where the header button opens the charts again.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(R.id.graphics, displayed(a));
		// The tabs belong to the chart page and are hidden again on the list.
		assertEquals(View.GONE, a.findViewById(R.id.HeaderTabsLinearLayout).getVisibility());
		tap(a, R.id.HeaderActionImageButton);
		assertEquals(R.id.graphics_data, displayed(a));
	}

	@Test
	public void shareAChart() {
		Baby baby = TestSupport.addBaby("Ana", 1, 1, 100, 3.2f, 50f);
		baby.setSurname("Lopez");
		// The surname is saved so the share text names the baby by first name and surname.
		assertTrue(data.saveBaby(baby, false));
		// The chart image is written into this folder under external storage, built from the
		// model's base path and the package name.
		File folder = new File(android.os.Environment.getExternalStorageDirectory() + data.getBasePath() + app().getPackageName());
		folder.mkdirs(); // the app folder, as the launcher's start makes it
		GraphicsActivity a = open();
		tap(a, R.id.HeaderActionImageButton);
		// The first tap opens the charts; on the chart page the same header button shares the
		// shown chart.
		tap(a, R.id.HeaderActionImageButton);

		// A chooser wraps a SEND intent that carries the text and the image file as its stream.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(String.format(a.getString(R.string.dialog_share_chart), "Ana Lopez") + ".", send.getStringExtra(Intent.EXTRA_TEXT));
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(folder, data.getTempPhotoFilename()), image);
		// A non-empty file shows the chart was actually rendered to the image.
		assertTrue(image.length() > 0);
	}

	@Test
	public void noBabyScreenOpensTheBabies() {
		GraphicsActivity a = open();
		// Without a baby the no-baby page shows and the chart button is hidden.
		assertEquals(R.id.graphics_no_baby, displayed(a));
		assertEquals(View.GONE, a.findViewById(R.id.HeaderActionImageButton).getVisibility());
		tap(a, R.id.GraphicsNoBabyButton);
		assertTrue(a.isFinishing());
		assertEquals(BabiesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// The rules

	@Test
	public void mesureValidationStoresNothingWrongAndMergesADay() {
		Baby baby = TestSupport.addBaby("Ana", 1, 1, 400, 3.2f, 50f);
		GraphicsActivity a = open();
		tap(a, R.id.GraphicsAddMesureButton);
		// Each case gives the weight text, the height text, a date or null to keep the current
		// one, and the expected alert; the cases run in turn on the same form, so field values
		// carry over.
		Object[][] cases = {
				{ "", "", day(baby, 10), R.string.graphics_mesure_weight_height_error },
				{ "0", "", null, R.string.graphics_mesure_weight_error },
				{ "4", "0", null, R.string.graphics_mesure_height_error },
				{ "4", "55", day(baby, -1), R.string.graphics_mesure_date_range_error },
				{ "4", "55", day(baby, 401), R.string.graphics_mesure_date_range_error },
		};
		for (Object[] c : cases) {
			save(a, (String) c[0], (String) c[1], (Calendar) c[2]);
			assertEquals(a.getString((Integer) c[3]), alert());
			assertEquals(R.id.graphics_mesure_detail, displayed(a));
		}
		// Without a date.
		((EditText) a.findViewById(R.id.GraphicsMesureDetailDateEditText)).setText("");
		save(a, "4", "", null);
		assertEquals(a.getString(R.string.graphics_mesure_date_error), alert());
		// No rejected save stored anything: only the birth measure remains.
		assertEquals(1, stored(baby).size());

		// One field is enough; the other stays unmeasured and hidden in the row.
		save(a, "", "60", day(baby, 90));
		assertEquals(R.id.graphics, displayed(a));
		// Row 1 is the 90-day measure; its weight is hidden and its height shows the average 59,8
		// cm.
		assertEquals("- | 60 / 59,8 cm", rowValues(row(a, 1)));
		assertEquals(-1f, stored(baby).get(1).getWeight(), 0);

		// A new measure on a day that has one updates it.
		add(a, "3,4", "50", day(baby, 0));
		// This measure falls on the birth measure's day, so it replaces it: the count stays 2 and
		// the first stored weight becomes 3.4.
		assertEquals(2, list(a).getCount());
		assertEquals(2, stored(baby).size());
		assertEquals(3.4f, stored(baby).get(0).getWeight(), 1e-6);
	}

	@Test
	public void freeAllowanceIsFiveMesuresABaby() {
		// The test relies on the app starting in free mode.
		assertEquals(DataModel.FREE_MODE, data.getAppMode(app()));
		Baby baby = TestSupport.addBaby("Ana", 1, 1, 400, 3.2f, 50f);
		addMesure(baby, 30, 4.2f, -1);
		addMesure(baby, 60, 5.1f, -1);
		addMesure(baby, 90, 5.8f, -1);
		GraphicsActivity a = open();
		// The birth measure plus three added directly make four, so this add through the screen is
		// the fifth.
		add(a, "6.4", "", day(baby, 120)); // the fifth
		assertEquals(5, stored(baby).size());

		// A sixth add opens no form; the list stays and a premium dialog names the allowance in
		// its subtitle.
		tap(a, R.id.GraphicsAddMesureButton);
		assertEquals(R.id.graphics, displayed(a));
		String subtitle = ((TextView) shownDialog().findViewById(R.id.DialogQuerySubTitleTextView)).getText().toString();
		assertEquals(a.getString(R.string.dialog_query_premium_subtitle_mesures), subtitle);
		assertTrue(subtitle.contains(" " + DataModel.FREE_MESURES + " "));
		// The second button only dismisses: nothing is started.
		tap(R.id.DialogQueryOption2Button);
		assertNull(shownDialog());
		assertNull(shadowOf(a).getNextStartedActivity());

		tap(a, R.id.GraphicsAddMesureButton);
		// The first button opens the store page, and the stored count stays at 5.
		tap(R.id.DialogQueryOption1Button);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + data.getPremiumPackage() + data.getPremiumReferral(), market.getData().toString());
		assertEquals(5, stored(baby).size());
	}

	@Test
	public void englishUnitsBabyShowsPoundsAndInches() {
		Baby baby = TestSupport.addBaby("Leo", 0, 2, 100, 7.5f, 19.5f);
		// The birth values are given in pounds and inches and shown as stored, with only the
		// averages converted.
		GraphicsActivity a = open();
		// Boys' P50 at birth: 3.3 kg = 7.28 lb, 49.9 cm = 19.65 in.
		assertEquals("7,5 / 7,28 lb | 19,5 / 19,65 in", rowValues(row(a, 0)));

		tap(a, R.id.HeaderActionImageButton);
		XYMultipleSeriesDataset height = chart(a, R.id.GraphicsDataHeightChart);
		// The percentile curves are scaled by CM_TO_INCHES.
		assertCurves(height, 0, Baby.CM_TO_INCHES, 46.3, 47.9, 49.9, 51.8, 53.4);
		assertEquals("0.0:19.5", points(height.getSeriesAt(5))); // stored in inches already
		XYMultipleSeriesRenderer r = renderer(a, R.id.GraphicsDataHeightChart);
		// The English height axis starts at 15 and ends at the boys' P97 at 12 months, 80.2 cm, in
		// inches.
		assertEquals(15, r.getYAxisMin(), 0);
		assertEquals(80.2 * Baby.CM_TO_INCHES, r.getYAxisMax(), 1e-4);
		XYMultipleSeriesDataset weight = chart(a, R.id.GraphicsDataWeightChart);
		// The median weight curve at birth is the boys' 3.3 kg converted to pounds.
		assertEquals(3.3 * Baby.KG_TO_POUNDS, weight.getSeriesAt(2).getY(0), 1e-4);
		assertEquals("0.0:7.5", points(weight.getSeriesAt(5)));
	}
}

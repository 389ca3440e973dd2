package es.alleNor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.httpmanager.HttpManager;
import es.alleNor.server.ApiServer;

import java.net.URI;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared setup of the tests: the host's storage, the data as MainActivity prepares it, babies made
 * through DataModel, and waiting for the app's background work.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * This is shared by all tests in the JVM and created once, on the first call to server().
	 */
	static ApiServer server;

	/**
	 * The one stand-in of the test run. HttpManager reads the endpoint once, when it loads, so the
	 * property is set before anything touches it and the stand-in keeps that port for the run.
	 */
	public static synchronized ApiServer server() {
		if (server == null) {
			String url = System.getProperty("alleNor.api");
			server = ApiServer.start(url == null ? 0 : URI.create(url).getPort());
			System.setProperty("alleNor.api", server.url());
		}
		assertEquals("HttpManager was loaded before the stand-in was set up", server.url(), HttpManager.URL_ENDPOINT);
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The host's external storage, mounted, and the app pointed at the server stand-in. */
	public static void mountStorage() {
		server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * As after a first start: storage mounted, conditions accepted, the restore question asked,
	 * both databases open and the WHO tables read.
	 */
	public static DataModel openData() {
		mountStorage();
		DataModel.initialize();
		DataModel data = DataModel.getInstance();
		data.setAcceptedUseConditions(true, app());
		data.setFirstAppExecute(false, app());
		// If the database fails to open, the tables are not read, and either failure stops the
		// test.
		if (!data.openDB(app()) || !data.readPercentilsData(app())) {
			throw new AssertionError("data not opened");
		}
		return data;
	}

	/** A baby saved with its first measure and selected, born the given days ago. */
	public static Baby addBaby(String name, int sex, int units, int daysOld, float weight, float height) {
		Baby baby = new Baby(app());
		baby.setName(name);
		baby.setSex(sex);
		baby.setUnitsOfMeasurement(units);
		// The clock is set to midnight so the age in days does not depend on the time the test
		// runs. Calendar.add rolls months and years, so 200 days ago works at any date.
		Calendar birth = Calendar.getInstance();
		birth.set(Calendar.HOUR_OF_DAY, 0);
		birth.set(Calendar.MINUTE, 0);
		birth.set(Calendar.SECOND, 0);
		birth.set(Calendar.MILLISECOND, 0);
		birth.add(Calendar.DAY_OF_MONTH, -daysOld);
		baby.setBirthDate(birth);
		baby.setBirthWeight(weight);
		baby.setBirthHeight(height);
		// A failed save stops the test here instead of failing later with no baby selected.
		if (!DataModel.getInstance().saveBaby(baby, true)) {
			throw new AssertionError("baby not saved");
		}
		DataModel.getInstance().setSelectedBaby(baby, app());
		return baby;
	}

	/** Runs the main looper until the condition holds, letting background threads go on. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds. The looper is idled before each check, so a condition
		// already met returns without sleeping.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives background threads time between passes of the looper.
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ShadowDialog keeps the latest dialog after it is dismissed, so a closed dialog gives
		// null here.
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	/** Taps a view of the activity. */
	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Opens the date picker from the date field and sets the date. */
	public static void pickDate(Activity activity, int field, Calendar date) {
		tap(activity, field);
		// The cast fails unless the field opens a DatePickerDialog.
		DatePickerDialog picker = (DatePickerDialog) shownDialog();
		// Calendar.MONTH is zero-based, as updateDate expects, so it is passed unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps a view of the dialog shown last. */
	public static void tap(int id) {
		// This throws a NullPointerException when no dialog is showing or the id is not in it.
		View view = shownDialog().findViewById(id);
		view.performClick();
		idle();
	}
}

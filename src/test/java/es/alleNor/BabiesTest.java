/*
 * Drives BabiesActivity under Robolectric as a user would: typing into fields, choosing items in
 * picker dialogs, tapping header buttons and dispatching back keys. It then checks both the texts
 * on screen and the records DataModel returns. The activity's screens are children of one
 * ViewFlipper, and screen() reads the displayed child against the index constants. Tests either
 * seed babies and diary entries straight through DataModel before open() builds the activity, or
 * create them through the form. Every photo is a 60×60 magenta JPEG written by writePhoto. It is
 * placed either where the picker intent's EXTRA_OUTPUT points, or under the name derived from a
 * baby id or an entry's time.
 */
package es.alleNor;

import static es.alleNor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.DiaryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Babies screen as a user taps it: babies added, edited, selected, deleted, photographed and
 * shared, and each baby's diary.
 */
@RunWith(RobolectricTestRunner.class)
public class BabiesTest {

	/**
	 * Indices of the babies_flipper children: baby card, baby form, diary list, baby list and
	 * diary entry.
	 */
	private static final int MAIN = 0, DETAIL = 1, DIARY = 2, LIST = 3, ENTRY = 4;

	/**
	 * Stored data is checked through this instance, independently of what the screens show.
	 */
	private DataModel dm;

	@Before
	public void setUp() {
		dm = openData();
		// photoFile("") is the app folder itself, where moved, copied and screenshot photos are
		// written.
		photoFile("").mkdirs(); // the app folder, as the launcher's start makes it
	}

	// Jobs

	@Test
	public void addTwoBabies() {
		BabiesActivity a = open();
		assertEquals(DETAIL, screen(a)); // no baby yet: straight to the form
		// Sex item 1 and units item 0 are stored as sex 1 and units 1, as checked below. "3,25",
		// written with a comma, is read as 3.25.
		fillBaby(a, "Ana", "Lopez", 1, monthsAgo(2), 0, "3,25", "50");
		tap(a, R.id.HeaderActionButton);
		confirmQuery(); // age-range notice of a new baby
		assertEquals(MAIN, screen(a));
		assertEquals("Ana Lopez", text(a, R.id.BabiesBabyNameTextView));

		tap(a, R.id.HeaderActionImageButton);
		tap(a, R.id.BabiesSelectAddButton);
		// Units item 1 is stored as 2 and shows the English labels. "7.5", written with a point,
		// is displayed back as "7,5".
		fillBaby(a, "Ben", "", 0, monthsAgo(3), 1, "7.5", "20");
		tap(a, R.id.HeaderActionButton);
		confirmQuery();
		assertEquals(LIST, screen(a)); // added from the list, back to it
		assertEquals(2, list(a, R.id.BabiesSelectListView).getAdapter().getCount());
		back(a);

		assertEquals(MAIN, screen(a));
		assertEquals("Ben", text(a, R.id.BabiesBabyNameTextView));
		assertEquals("3 " + a.getString(R.string.babies_months), text(a, R.id.BabiesBabyAgeTextView));
		assertEquals(a.getString(R.string.babies_baby_detail_sex_male), text(a, R.id.BabiesBabySexTextView));
		assertEquals(ddMMyyyy(monthsAgo(3)), text(a, R.id.BabiesBabyBornTextView));
		assertEquals("7,5 " + a.getString(R.string.weight_english_units), text(a, R.id.BabiesBabyBornWeightTextView));
		assertEquals("20 " + a.getString(R.string.height_english_units), text(a, R.id.BabiesBabyBornHeightTextView));
		// The current values show "-" even though each baby has a stored first measure equal to
		// its birth weight, checked further down.
		assertEquals("-", text(a, R.id.BabiesBabyActualWeightTextView));
		assertEquals("-", text(a, R.id.BabiesBabyActualHeightTextView));

		ArrayList<Baby> babies = dm.getBabies();
		assertEquals(2, babies.size());
		// Babies come back in the order they were added.
		Baby ana = babies.get(0), ben = babies.get(1);
		assertEquals(1, ana.getSex());
		assertEquals(1, ana.getUnitsOfMeasurement());
		assertEquals(3.25f, ana.getBirthWeight(), 0.001);
		assertEquals(2, ben.getUnitsOfMeasurement());
		assertEquals("600111222", ben.getPediatricEmergencyNumber());
		for (Baby b : babies) {
			assertEquals(1, dm.getBabyMesures(b).size());
			assertEquals(b.getBirthWeight(), dm.getBabyMesures(b).get(0).getWeight(), 0.001);
		}
		// The baby added last is the one left selected.
		assertEquals(ben.getId(), dm.getSelectedBaby(a).getId());
	}

	@Test
	public void editBaby() {
		// A real actual weight makes seed store an actual height of 60 as well.
		seed("Ana", "Lopez", 1, 5.5f);
		BabiesActivity a = open();
		assertEquals("5,5 " + a.getString(R.string.weight_metrical_units), text(a, R.id.BabiesBabyActualWeightTextView));

		tap(a, R.id.BabiesBabyEditButton);
		assertEquals(DETAIL, screen(a));
		assertEquals(a.getString(R.string.babies_baby_detail_edit_title), text(a, R.id.HeaderTextView));
		assertEquals("Ana", text(a, R.id.BabiesBabyDetailNameEditText));
		type(a, R.id.BabiesBabyDetailNameEditText, "Anna");
		// Choosing English units relabels the weight field at once, before saving.
		pick(a, R.id.BabiesBabyDetailUnitsEditText, 1);
		assertEquals(a.getString(R.string.babies_baby_detail_weight) + " (" + a.getString(R.string.weight_english_units) + ")",
				text(a, R.id.BabiesBabyDetailWeightTextView));
		tap(a, R.id.HeaderActionButton); // no age-range notice on an edit

		assertEquals(MAIN, screen(a));
		assertEquals("Anna Lopez", text(a, R.id.BabiesBabyNameTextView));
		// The stored 3.2 is shown unchanged with the new unit label; changing units converts no
		// numbers.
		assertEquals("3,2 " + a.getString(R.string.weight_english_units), text(a, R.id.BabiesBabyBornWeightTextView));
		// The current values follow the baby's units too.
		assertEquals("5,5 " + a.getString(R.string.weight_english_units), text(a, R.id.BabiesBabyActualWeightTextView));
		assertEquals("60 " + a.getString(R.string.height_english_units), text(a, R.id.BabiesBabyActualHeightTextView));
		assertEquals(1, dm.getBabies().size());
		Baby stored = dm.getSelectedBaby(a);
		assertEquals("Anna", stored.getName());
		// Units item 1 is stored as 2, as with a new baby.
		assertEquals(2, stored.getUnitsOfMeasurement());
		assertEquals(1, dm.getBabyMesures(stored).size()); // no new first measure on an update
	}

	@Test
	public void selectAndDeleteBabies() throws Exception {
		// An actual weight of -1 seeds no current weight or height.
		Baby ana = seed("Ana", "A", 1, -1), ben = seed("Ben", "B", 0, -1);
		seed("Cai", "C", 0, -1);
		dm.setSelectedBaby(ana, app());
		// The entry's photo file is kept so its removal together with the baby can be checked.
		File entryPhoto = new File(entry(ben, "Bath", "", true).getPhoto().getPath());
		// A baby's photo name is the base image name with "@" replaced by the baby id.
		File babyPhoto = photoFile(dm.getBaseImageFilename().replace("@", String.valueOf(ben.getId())));
		writePhoto(babyPhoto);

		BabiesActivity a = open();
		tap(a, R.id.HeaderActionImageButton);
		assertEquals(LIST, screen(a));
		ListView list = list(a, R.id.BabiesSelectListView);
		// Only Ana's row, the selected baby, shows the selection mark.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.BabiesBabySelectSelectedImageView).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.BabiesBabySelectSelectedImageView).getVisibility());
		clickRow(list, 1);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.BabiesBabySelectSelectedImageView).getVisibility());
		back(a);
		assertEquals("Ben B", text(a, R.id.BabiesBabyNameTextView));

		BabiesActivity again = open(); // the selection persists
		assertEquals("Ben B", text(again, R.id.BabiesBabyNameTextView));
		tap(again, R.id.HeaderActionImageButton);
		tap(again, R.id.HeaderActionButton); // edit mode
		list = list(again, R.id.BabiesSelectListView);
		View benRow = row(list, 1);
		// In edit mode the selection mark is hidden and the remove icon is shown instead.
		assertEquals(View.GONE, benRow.findViewById(R.id.BabiesBabySelectSelectedImageView).getVisibility());
		assertEquals(View.VISIBLE, benRow.findViewById(R.id.BabiesBabySelectRemoveImageView).getVisibility());
		// The remove icon's own click, not a row click; the confirmation query appears only after
		// idle().
		benRow.findViewById(R.id.BabiesBabySelectRemoveImageView).performClick();
		idle();
		confirmQuery();

		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, dm.getBabies().size());
		// Deleting a baby also removes its diary entries, its measures, its photo and its entries'
		// photos.
		assertEquals(0, dm.getBabyDiaryEntries(ben).size());
		assertEquals(0, dm.getBabyMesures(ben).size());
		assertFalse(babyPhoto.exists());
		assertFalse(entryPhoto.exists());
		assertEquals(ana.getId(), dm.getSelectedBaby(again).getId()); // falls back to the first left
		back(again);
		assertEquals("Ana A", text(again, R.id.BabiesBabyNameTextView));
	}

	@Test
	public void photoPickedShowsOnFormAndIsKeptUnderBabyId() {
		BabiesActivity a = open();
		// With no baby stored, the activity opens on the form, where the photo control is.
		pickPhoto(a, R.id.BabiesBabyDetailPhotoLinearLayout);
		assertEquals(View.VISIBLE, a.findViewById(R.id.BabiesBabyDetailPhotoImageView).getVisibility());
		// The picked photo takes the placeholder's place; the placeholder becomes INVISIBLE, not
		// GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.BabiesBabyDetailPhotoLinearLayout).getVisibility());
		assertNotNull(((ImageView) a.findViewById(R.id.BabiesBabyDetailPhotoImageView)).getDrawable());

		fillBaby(a, "Ana", "Lopez", 1, monthsAgo(2), 0, "3", "50");
		tap(a, R.id.HeaderActionButton);
		confirmQuery();

		Baby ana = dm.getSelectedBaby(a);
		// The kept name follows the same "@" pattern, filled with the id the baby received on
		// save.
		File kept = photoFile(dm.getBaseImageFilename().replace("@", String.valueOf(ana.getId())));
		assertTrue(kept.isFile());
		assertEquals(Uri.fromFile(kept), ana.getPhoto());
		assertFalse(photoFile(dm.getTempPhotoFilename()).exists()); // moved, not copied
		assertNotNull(((ImageView) a.findViewById(R.id.BabiesBabyPhotoImageView)).getDrawable());
	}

	@Test
	public void shareBaby() throws Exception {
		seed("Ana", "Lopez", 1, -1);
		BabiesActivity a = open();
		tap(a, R.id.BabiesBabyShareButton);
		Intent send = chosen(a);
		// The share text is the formatted string with the name, followed by the surname and a
		// period.
		assertEquals(String.format(a.getString(R.string.dialog_share_baby), "Ana") + " Lopez.", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Although the seeded baby has no photo, an image is still shared: the screenshot written
		// to the temp photo file.
		assertEquals(Uri.fromFile(photoFile(dm.getTempPhotoFilename())), stream);
		assertTrue(new File(stream.getPath()).length() > 0); // the screenshot
		assertEquals("image/jpeg", send.getType());
	}

	@Test
	public void diaryAddEditDeleteEntries() throws Exception {
		Baby ana = seed("Ana", "Lopez", 1, -1);
		BabiesActivity a = open();
		tap(a, R.id.BabiesBabyDiaryButton);
		assertEquals(DIARY, screen(a));
		// An empty title shows an error alert, keeps the entry screen open and stores nothing;
		// back() then returns to the diary.
		addEntry(a, "", "No title");
		assertEquals(a.getString(R.string.babies_baby_diary_entry_title_error), alert());
		assertEquals(ENTRY, screen(a));
		assertEquals(0, dm.getBabyDiaryEntries(ana).size());
		back(a);
		addEntry(a, "First", "Slept all night");
		// The pause gives the two entries different times, so "Second" is strictly newer and sorts
		// first.
		Thread.sleep(5);
		addEntry(a, "Second", "");
		ListView list = list(a, R.id.BabiesBabyDiaryListView);
		assertEquals("Second", ((TextView) row(list, 0).findViewById(R.id.BabiesDiaryEntryTitleTextView)).getText().toString());
		// An empty body hides the body view in its row.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.BabiesDiaryEntryBodyTextView).getVisibility());
		assertEquals("Slept all night", ((TextView) row(list, 1).findViewById(R.id.BabiesDiaryEntryBodyTextView)).getText().toString());
		assertEquals("Second", dm.getBabyDiaryEntries(ana).get(0).getTitle()); // newest first

		// Row 1 is "First", since the list shows the newest entry first.
		clickRow(list, 1);
		assertEquals(ENTRY, screen(a));
		assertEquals("First", text(a, R.id.BabiesBabyDiaryEntryTitleEditText));
		type(a, R.id.BabiesBabyDiaryEntryTitleEditText, "First night");
		tap(a, R.id.HeaderActionButton);
		assertEquals(DIARY, screen(a));
		assertEquals(2, list.getAdapter().getCount());
		// Still at index 1: the edit leaves it behind the newer entry.
		assertEquals("First night", dm.getBabyDiaryEntries(ana).get(1).getTitle());

		clickRow(list, 0);
		tap(a, R.id.HeaderExtraActionButton); // delete
		confirmQuery();
		assertEquals(DIARY, screen(a));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, dm.getBabyDiaryEntries(ana).size());
		assertEquals("First night", dm.getBabyDiaryEntries(ana).get(0).getTitle());
	}

	@Test
	public void diaryEntryPhotoShownFullScreen() {
		Baby ana = seed("Ana", "Lopez", 1, -1);
		BabiesActivity a = open();
		tap(a, R.id.BabiesBabyDiaryButton);
		// From the diary, the header image button opens a new, empty entry.
		tap(a, R.id.HeaderActionImageButton);
		pickPhoto(a, R.id.BabiesBabyDiaryEntryCameraImageButton);
		// Once a photo is picked, the camera button shows it as a bitmap in place of its icon.
		assertTrue(((ImageView) a.findViewById(R.id.BabiesBabyDiaryEntryCameraImageButton)).getDrawable() instanceof BitmapDrawable);
		type(a, R.id.BabiesBabyDiaryEntryTitleEditText, "Smile");
		tap(a, R.id.HeaderActionButton);

		DiaryEntry stored = dm.getBabyDiaryEntries(ana).get(0);
		// Entry photos are kept under the baby id's folder, named by the entry date in
		// milliseconds.
		File kept = photoFile(ana.getId() + "/" + stored.getDate().getTimeInMillis() + ".jpg");
		assertTrue(kept.isFile());

		clickRow(list(a, R.id.BabiesBabyDiaryListView), 0);
		tap(a, R.id.BabiesBabyDiaryEntryCameraImageButton); // has a photo: show or change
		// The first option of the vertical query opens the photo full screen.
		TestSupport.tap(R.id.DialogQueryVerticalOption1Button);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoFullscreenActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(Uri.fromFile(kept), show.getParcelableExtra("photoUri"));

		PhotoFullscreenActivity full = Robolectric.buildActivity(PhotoFullscreenActivity.class, show).setup().get();
		ImageView photo = (ImageView) full.findViewById(R.id.PhotoFullscreenImageView);
		// 60 is the width writePhoto gives every test photo.
		assertEquals(60, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void shareDiaryEntryWithAndWithoutPhoto() throws Exception {
		Baby ana = seed("Ana", "Lopez", 1, -1);
		// entry() dates each new entry ten minutes back, plus the number of entries already
		// stored. "Plain" is at -10 minutes and "Pictured" at -9, so "Pictured" is newer and
		// listed first.
		entry(ana, "Plain", "Just words", false);
		DiaryEntry pictured = entry(ana, "Pictured", "With a photo", true);
		BabiesActivity a = open();
		tap(a, R.id.BabiesBabyDiaryButton);
		ListView list = list(a, R.id.BabiesBabyDiaryListView);

		clickRow(list, 1); // "Plain", the older one
		tap(a, R.id.BabiesBabyDiaryEntryShareImageButton);
		Intent send = chosen(a);
		assertEquals("Just words", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", send.getType());
		// Without a photo, only text is sent, as text/plain, with no stream.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

		back(a);
		clickRow(list, 0);
		tap(a, R.id.BabiesBabyDiaryEntryShareImageButton);
		send = chosen(a);
		assertEquals("With a photo", send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The byte comparison below shows that the temp file holds exactly the entry's photo.
		assertEquals(Uri.fromFile(photoFile(dm.getTempPhotoFilename())), stream); // a copy of the photo
		assertArrayEquals(Files.readAllBytes(new File(pictured.getPhoto().getPath()).toPath()),
				Files.readAllBytes(new File(stream.getPath()).toPath()));
	}

	// Rules and branches

	@Test
	public void babyFormErrorsShowTheirAlertAndStoreNothing() {
		seed("Ana", "Lopez", 1, -1);
		BabiesActivity a = open();
		tap(a, R.id.HeaderActionImageButton);
		tap(a, R.id.BabiesSelectAddButton);
		// A valid form. Each case below breaks one field, taps save, checks the result, then
		// restores the field.
		fillBaby(a, "Eva", "Ruiz", 1, monthsAgo(1), 0, "3", "50");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Each row holds the field id, the bad value and the expected message resource. Zero,
		// unparsable and comma-zero numbers are all rejected, as are an empty date and tomorrow's
		// date.
		Object[][] cases = {
				{R.id.BabiesBabyDetailNameEditText, "", R.string.babies_baby_detail_name_error},
				{R.id.BabiesBabyDetailBornDateEditText, "", R.string.babies_baby_detail_born_error},
				{R.id.BabiesBabyDetailBornDateEditText, ddMMyyyy(tomorrow), R.string.babies_baby_detail_born_error},
				{R.id.BabiesBabyDetailWeightEditText, "0", R.string.babies_baby_detail_weight_error},
				{R.id.BabiesBabyDetailWeightEditText, "x", R.string.babies_baby_detail_weight_error},
				{R.id.BabiesBabyDetailHeightEditText, "0,0", R.string.babies_baby_detail_height_error},
				{R.id.BabiesBabyDetailSexEditText, "", R.string.babies_baby_detail_sex_error},
				{R.id.BabiesBabyDetailUnitsEditText, "", R.string.babies_baby_detail_units_error},
				{R.id.BabiesBabyDetailTelUrgPediatricianEditText, "", R.string.babies_baby_detail_tel_pediatrician_error},
				{R.id.BabiesBabyDetailTelConsPediatricianEditText, "", R.string.babies_baby_detail_tel_pediatrician_error},
				{R.id.BabiesBabyDetailNameEditText, "Ana", R.string.babies_baby_detail_duplicate_baby_error},
		};
		for (Object[] c : cases) {
			EditText field = (EditText) a.findViewById((Integer) c[0]);
			String good = field.getText().toString();
			// For the duplicate case, the surname is set to "Lopez" so the name and surname match
			// the seeded baby. It is left that way because this is the last case.
			if ((Integer) c[0] == R.id.BabiesBabyDetailNameEditText && "Ana".equals(c[1])) {
				type(a, R.id.BabiesBabyDetailSurnameEditText, "Lopez");
			}
			field.setText((String) c[1]);
			tap(a, R.id.HeaderActionButton);
			// The bad value is used as the assertion message, naming the failing case.
			assertEquals(String.valueOf(c[1]), a.getString((Integer) c[2]), alert());
			assertEquals(DETAIL, screen(a));
			// After every case, only the seeded baby is stored.
			assertEquals(1, dm.getBabies().size());
			field.setText(good);
		}
	}

	@Test
	public void mainCardAgeAndValuesBranches() {
		Baby today = seed("Dia", "", 0, -1);
		// The birth date is changed after seeding and saved again, so this baby is exactly zero
		// days old.
		today.setBirthDate(Calendar.getInstance());
		dm.saveBaby(today, false);
		Baby month = seed("Mes", "", 1, 4.25f);
		month.setBirthDate(monthsAgo(1));
		dm.saveBaby(month, false);
		BabiesActivity a = open(); // the last seeded baby is selected
		// One month uses the singular month string.
		assertEquals("1 " + a.getString(R.string.babies_month), text(a, R.id.BabiesBabyAgeTextView));
		assertEquals(a.getString(R.string.babies_baby_detail_sex_female), text(a, R.id.BabiesBabySexTextView));
		// 4.25 is shown with two decimals and a comma; the height of 60 comes from seed.
		assertEquals("4,25 " + a.getString(R.string.weight_metrical_units), text(a, R.id.BabiesBabyActualWeightTextView));
		assertEquals("60 " + a.getString(R.string.height_metrical_units), text(a, R.id.BabiesBabyActualHeightTextView));

		tap(a, R.id.HeaderActionImageButton);
		clickRow(list(a, R.id.BabiesSelectListView), 0);
		back(a);
		// A baby born today shows "0" with the plural days string.
		assertEquals("0 " + a.getString(R.string.babies_days), text(a, R.id.BabiesBabyAgeTextView));
		assertEquals("Dia", text(a, R.id.BabiesBabyNameTextView)); // no surname, no trailing space
		assertEquals("-", text(a, R.id.BabiesBabyActualWeightTextView));
	}

	@Test
	public void photoPickerBranches() {
		BabiesActivity a = open();
		// With storage removed, tapping the photo control shows the SD card error and starts no
		// activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(a, R.id.BabiesBabyDetailPhotoLinearLayout);
		assertEquals(a.getString(R.string.babies_baby_detail_photo_sd_error), alert());
		assertNull(shadowOf(a).getNextStartedActivity());

		mountStorage();
		tap(a, R.id.BabiesBabyDetailPhotoLinearLayout);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		writePhoto(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// A photo is written at the output path first, so the check shows that a cancelled result
		// ignores even an existing file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null); // cancelled: nothing kept
		idle();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.BabiesBabyDetailPhotoImageView).getVisibility());
		fillBaby(a, "Ana", "", 1, monthsAgo(2), 0, "3", "50");
		tap(a, R.id.HeaderActionButton);
		confirmQuery();
		assertNull(dm.getSelectedBaby(a).getPhoto());
	}

	@Test
	public void backAndEmptyBranches() {
		BabiesActivity first = open();
		assertEquals(DETAIL, screen(first));
		// Back on the form finishes the activity when no baby exists yet.
		back(first); // a first-time user leaves from the form
		assertTrue(first.isFinishing());

		seed("Ana", "", 1, -1);
		BabiesActivity a = open();
		tap(a, R.id.HeaderActionImageButton);
		tap(a, R.id.HeaderActionButton); // edit mode
		tap(a, R.id.BabiesSelectAddButton);
		back(a); // back from the form to the list, edit mode off
		assertEquals(LIST, screen(a));
		ListView list = list(a, R.id.BabiesSelectListView);
		// The remove icon is hidden again, which shows that returning from the form turned edit
		// mode off.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.BabiesBabySelectRemoveImageView).getVisibility());
		back(a); // and on to the current baby
		assertEquals(MAIN, screen(a));
		tap(a, R.id.HeaderActionImageButton);

		tap(a, R.id.HeaderActionButton);
		// The ListView fetched earlier is still this activity's list and now holds the only baby.
		row(list, 0).findViewById(R.id.BabiesBabySelectRemoveImageView).performClick();
		idle();
		confirmQuery(); // the last baby goes
		assertNull(dm.getSelectedBaby(a));
		assertEquals(0, dm.getBabies().size());
		back(a);
		// With no babies left, back from the list finishes the activity instead of showing an
		// empty card.
		assertTrue(a.isFinishing());
	}

	// Helpers

	private BabiesActivity open() {
		BabiesActivity a = Robolectric.buildActivity(BabiesActivity.class).setup().get();
		// Work posted during startup runs before the test reads which screen is shown.
		idle();
		return a;
	}

	private static int screen(Activity a) {
		return ((ViewFlipper) a.findViewById(R.id.babies_flipper)).getDisplayedChild();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Taps a picker field and chooses the item at the given position. */
	private static void pick(Activity a, int id, int which) {
		tap(a, id);
		// The picker is the latest alert dialog; which is the position of the chosen item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private static void fillBaby(Activity a, String name, String surname, int sex, Calendar born, int units, String weight, String height) {
		type(a, R.id.BabiesBabyDetailNameEditText, name);
		type(a, R.id.BabiesBabyDetailSurnameEditText, surname);
		pick(a, R.id.BabiesBabyDetailSexEditText, sex);
		pickDate(a, R.id.BabiesBabyDetailBornDateEditText, born);
		pick(a, R.id.BabiesBabyDetailUnitsEditText, units);
		type(a, R.id.BabiesBabyDetailWeightEditText, weight);
		type(a, R.id.BabiesBabyDetailHeightEditText, height);
		// Both pediatrician numbers are required, as the error cases show.
		type(a, R.id.BabiesBabyDetailTelUrgPediatricianEditText, "600111222");
		type(a, R.id.BabiesBabyDetailTelConsPediatricianEditText, "900333444");
	}

	private static void addEntry(Activity a, String title, String body) {
		tap(a, R.id.HeaderActionImageButton);
		type(a, R.id.BabiesBabyDiaryEntryTitleEditText, title);
		type(a, R.id.BabiesBabyDiaryEntryBodyEditText, body);
		tap(a, R.id.HeaderActionButton);
	}

	/** The message of the latest alert, which is then closed. */
	private static String alert() {
		// isShowing fails when the action under test raised no new alert, since the previous alert
		// was dismissed and would otherwise be read again.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.dismiss();
		return message;
	}

	/** Taps the first option of the query dialog shown. */
	private static void confirmQuery() {
		TestSupport.tap(R.id.DialogQueryOption1Button);
	}

	private static void back(Activity a) {
		// A full press, key down then key up, as real hardware sends.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row from its current data, so the row
		// reflects changes even before any layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListView list, int position) {
		// The position is also passed as the row id.
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** Taps a photo control and answers the picker as the cropper would, through the temp file. */
	private static void pickPhoto(Activity a, int id) {
		tap(a, id);
		// The picker names, in EXTRA_OUTPUT, the temp file it expects the result in. The photo is
		// written there before RESULT_OK is returned with no data intent.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		writePhoto(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
		idle();
	}

	/** The intent inside the share chooser just started. */
	private static Intent chosen(Activity a) {
		idle();
		// getNextStartedActivity consumes the intent, so each call reads the next share the screen
		// started.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static void writePhoto(File file) {
		try {
			file.getParentFile().mkdirs();
			// Every test photo is the same 60×60 magenta image, saved as JPEG at quality 90.
			Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.MAGENTA);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		catch (Exception e) {
			// I/O errors are rethrown unchecked so the test fails where the photo is written.
			throw new RuntimeException(e);
		}
	}

	/** A file inside the app folder on external storage. */
	private File photoFile(String name) {
		// External storage root, then the model's base path, then the package name; name is
		// resolved inside that folder.
		return new File(Environment.getExternalStorageDirectory() + dm.getBasePath()
				+ app().getPackageName(), name);
	}

	/** A stored, selected baby of about three months, 3.2 kg and 50 cm, with its first measure. */
	private Baby seed(String name, String surname, int sex, float actualWeight) {
		Baby b = addBaby(name, sex, 1, 91, 3.2f, 50);
		b.setSurname(surname);
		b.setActualWeight(actualWeight);
		// -1 marks both current values as unknown; otherwise the height is set to 60.
		b.setActualHeight(actualWeight == -1 ? -1 : 60);
		b.setPediatricEmergencyNumber("600111222");
		b.setPediatricContactNumber("900333444");
		b.setGeneticDisorder("0");
		// Seeding fails the test at once if the model refuses the baby.
		assertTrue(dm.saveBaby(b, false));
		return b;
	}

	private DiaryEntry entry(Baby baby, String title, String text, boolean photo) throws Exception {
		DiaryEntry e = new DiaryEntry(app());
		e.setBabyId(baby.getId());
		e.setTitle(title);
		e.setText(text);
		Calendar date = Calendar.getInstance();
		// Example: with no entries stored the date is 10 minutes back; with one it is 9 minutes
		// back. Later entries are therefore always newer.
		date.add(Calendar.MINUTE, -10 + dm.getBabyDiaryEntries(baby).size());
		e.setDate(date);
		assertTrue(dm.saveBabyDiaryEntry(e));
		if (photo) {
			// Written after saving, at the same baby-id and millisecond path the app uses for
			// entry photos.
			writePhoto(photoFile(baby.getId() + "/" + date.getTimeInMillis() + ".jpg"));
		}
		return e;
	}

	private static Calendar monthsAgo(int months) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -months);
		return c;
	}

	private static String ddMMyyyy(Calendar c) {
		// The same day/month/year form the born field displays.
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}
}

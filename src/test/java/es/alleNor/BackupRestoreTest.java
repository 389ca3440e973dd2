/*
 * Exercises the app's backup and restore flows end to end under Robolectric, from the real screens
 * and dialogs down to the archive the server ends up holding. Each test registers a fresh account
 * and seeds babies through DataModel. It then runs the backup task directly or clicks through the
 * login dialogs. It compares the device before and after with snapshot(), a text form of every
 * backed-up field that ignores ids. Backups are fetched with server().backupOf(email), unzipped
 * and their JSON inspected, and upload() stores hand-made archives to probe restore edge cases.
 * setUp must run first: it starts the server, opens the data model, prepares the app folder and
 * registers the account that token() and login() rely on.
 */
package es.alleNor;

import static es.alleNor.AccountsTest.click;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.AccountsTest.progress;
import static es.alleNor.AccountsTest.register;
import static es.alleNor.TestSupport.server;
import static es.alleNor.AccountsTest.settle;
import static es.alleNor.AccountsTest.text;
import static es.alleNor.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseArray;
import android.widget.ProgressBar;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.DiaryEntry;
import es.alleNor.datamodel.Mesure;
import es.alleNor.datamodel.Milestone;
import es.alleNor.sincrodata.BackupDataInBackground;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Backup from the Services and Babies select screens and restore from the first-run question and
 * the Services screen, through login and the real background tasks against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Used both to register the account in setUp and to log in through token() and the login form,
     * so all three must agree.
     */
    private static final String PASSWORD = "secret1";

    private Application app;
    private DataModel dm;
    private File appFolder;
    private String email;

    @Before
    public void setUp() throws Exception {
        server();
        app = TestSupport.app();
        dm = TestSupport.openData();
        // seed() writes photos under this folder and expects the app to find them through Baby and
        // DiaryEntry, so it is built from DataModel's base path and the package name; mkdirs makes
        // sure the folder exists before any test writes into it.
        appFolder = new File(Environment.getExternalStorageDirectory() + dm.getBasePath() + app.getPackageName());
        appFolder.mkdirs();
        // The nanosecond suffix gives each test its own account, so register never meets an email
        // already taken and backupOf(email) only sees this test's uploads.
        email = "family" + System.nanoTime() + "@example.com";
        register(email, PASSWORD);
    }

    /**
     * clear() zeroes every time field, so two dates built from the same numbers have equal millis
     * in snapshot(); months are zero-based, so date(2024, 2, 10) is 10 March 2024, which the
     * backup writes as "10/03/2024".
     */
    private static Calendar date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }

    /**
     * Saves a fully filled baby so that every field the backup carries has a value to compare;
     * premature is set from sex, so Ana (1) and Leo (0) also differ in that field.
     */
    private Baby baby(String name, int sex, Calendar birth) {
        Baby b = new Baby(app);
        b.setName(name);
        b.setSurname("Garcia");
        b.setSex(sex);
        b.setBirthDate(birth);
        b.setUnitsOfMeasurement(0);
        b.setBirthWeight(3.25f);
        b.setBirthHeight(50.5f);
        b.setPediatricEmergencyNumber("112");
        b.setPediatricContactNumber("555 0101");
        b.setPediatricEmail("doctor@example.com");
        b.setPremature(sex);
        b.setGeneticDisorder("0");
        assertTrue(dm.saveBaby(b, false));
        return b;
    }

    /**
     * After saving, updateBabyActualMesures refreshes the baby's actual weight and height from its
     * measures, the values snapshot() and the backup's actualWeight and actualHeight carry.
     */
    private void mesure(Baby b, Calendar date, float weight, float height) {
        Mesure m = new Mesure();
        m.setBabyId(b.getId());
        m.setDate(date);
        m.setWeight(weight);
        m.setHeight(height);
        assertTrue(dm.saveMesure(m));
        dm.updateBabyActualMesures(b);
    }

    private DiaryEntry diary(Baby b, String title, Calendar date) {
        DiaryEntry d = new DiaryEntry(app);
        d.setBabyId(b.getId());
        d.setTitle(title);
        d.setText(title + " today");
        d.setDate(date);
        assertTrue(dm.saveBabyDiaryEntry(d));
        return d;
    }

    /**
     * Parent folders are created first because photos live in per-baby subfolders that may not
     * exist yet.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Two babies with measures, diary entries (one with a photo), a photo and a milestone done. */
    private void seed() throws Exception {
        // Ana gets two measures, a diary entry with a photo and a baby photo; Leo gets one
        // measure, a diary entry without a photo, the first milestone done and the selection. The
        // JSON checks in the first test rely on exactly this split.
        Baby ana = baby("Ana", 1, date(2024, 2, 10));
        Baby leo = baby("Leo", 0, date(2023, 10, 1));
        mesure(ana, date(2024, 3, 10), 4.25f, 55.5f);
        mesure(ana, date(2024, 4, 10), 5.5f, 58f);
        mesure(leo, date(2024, 0, 5), 9.75f, 75f);
        DiaryEntry smile = diary(ana, "First smile", date(2024, 3, 1));
        diary(leo, "First steps", date(2024, 5, 2));
        // A diary photo is stored as the baby id folder plus the entry's date in millis with
        // ".jpg"; snapshot() reads it back through getPhoto(), so the name must match what
        // DiaryEntry resolves.
        write(new File(appFolder, ana.getId() + "/" + smile.getDate().getTimeInMillis() + ".jpg"), "smile photo");
        // The base image filename holds an "@" that is replaced by the baby id to give that baby's
        // photo path.
        write(new File(appFolder, dm.getBaseImageFilename().replace("@", String.valueOf(ana.getId()))), "ana photo");
        dm.updateBabyMilestone(dm.getMilestones().get(0).getId(), leo.getId(), true);
        dm.setSelectedBaby(leo, app);
    }

    private static String read(Uri uri) throws Exception {
        // A missing photo gives null, which StringBuilder appends as "null", so a baby or entry
        // without a photo still compares equal after restore.
        return uri == null ? null : new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /** Everything a backup carries, ids aside, as text. */
    private String snapshot() throws Exception {
        StringBuilder s = new StringBuilder();
        // Restore creates new ids and may store babies in another order, so they are sorted by
        // name before being written out.
        ArrayList<Baby> babies = dm.getBabies();
        babies.sort(Comparator.comparing(Baby::getName));
        for (Baby b : babies) {
            // The photo's contents are appended rather than its Uri, so a photo restored under a
            // new path still matches.
            s.append(b.getName()).append('|').append(b.getSurname()).append('|').append(b.getSex()).append('|')
                .append(b.getBirthDate().getTimeInMillis()).append('|').append(b.getUnitsOfMeasurement()).append('|')
                .append(b.getBirthWeight()).append('|').append(b.getBirthHeight()).append('|')
                .append(b.getActualWeight()).append('|').append(b.getActualHeight()).append('|')
                .append(b.getPediatricEmergencyNumber()).append('|').append(b.getPediatricContactNumber()).append('|')
                .append(b.getPediatricEmail()).append('|').append(b.getPremature()).append('|')
                .append(b.getGeneticDisorder()).append('|').append(read(b.getPhoto())).append('\n');
            for (Mesure m : dm.getBabyMesures(b)) {
                s.append("  mesure ").append(m.getDate().getTimeInMillis()).append(' ').append(m.getWeight())
                    .append(' ').append(m.getHeight()).append('\n');
            }
            for (DiaryEntry d : dm.getBabyDiaryEntries(b)) {
                s.append("  diary ").append(d.getTitle()).append('|').append(d.getText()).append('|')
                    .append(d.getDate().getTimeInMillis()).append('|').append(read(d.getPhoto())).append('\n');
            }
            // getBabyMilestones is keyed by milestone id; an absent key means the milestone was
            // never recorded for this baby, and only entries whose done flag is set are listed.
            SparseArray<Milestone> done = dm.getBabyMilestones(b);
            for (Milestone m : dm.getMilestones()) {
                if (done.get(m.getId()) != null && done.get(m.getId()).getDone()) {
                    s.append("  milestone ").append(m.getName()).append('\n');
                }
            }
        }
        Baby selected = dm.getSelectedBaby(app);
        // The selection is written by name; after a wipe it reads "selected null", which the
        // first-run restore test asserts.
        return s.append("selected ").append(selected == null ? null : selected.getName()).toString();
    }

    /** Runs the backup task as the account, waiting for its closing dialog. */
    private Dialog backupAs(Activity activity, String token) throws Exception {
        // The latest dialog is captured before starting, so settle can wait for a newer one
        // instead of returning a dialog left over from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        new BackupDataInBackground(activity).execute(email, token);
        return settle(before);
    }

    private String token() throws Exception {
        // Logs in with a direct UserLogin request and reads Token from the JSON reply, skipping
        // the login dialog when a test only needs to run the task.
        try (InputStream in = new URL(server().url() + "UserLogin&Email=" + URLEncoder.encode(email, "UTF-8")
                + "&Password=" + PASSWORD).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("Token");
        }
    }

    /** Seeds the data, backs it up, and leaves the device as freshly installed. */
    private String backedUpThenWiped(Activity activity) throws Exception {
        seed();
        String before = snapshot();
        // The success title shows that the upload completed before anything is deleted, so a later
        // restore has a backup to fetch.
        Dialog done = backupAs(activity, token());
        assertEquals(str(R.string.dialog_progress_backup_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        // Photos are removed while their baby and diary entries can still be listed, then the
        // rows, the selection and the whole folder, so a restore must recreate every file itself.
        for (Baby b : dm.getBabies()) {
            b.deletePhoto();
            for (DiaryEntry d : dm.getBabyDiaryEntries(b)) {
                d.deletePhoto();
            }
            dm.deleteBaby(b);
        }
        dm.setSelectedBaby(null, app);
        Utils.deleteRecursive(appFolder);
        appFolder.mkdirs();
        return before;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is read whole and keyed by its name, which is how the JSON's "image"
            // values are looked up later.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Fills the login form and waits for the closing dialog of the task it starts. */
    private Dialog login(Dialog form) throws Exception {
        // Typing both fields and pressing option 1 starts the login, and click returns the dialog
        // that closes the task it starts.
        type(form, R.id.DialogLoginUsernameEditText, email);
        type(form, R.id.DialogLoginPasswordEditText, PASSWORD);
        return click(form, R.id.DialogLoginOption1Button);
    }

    /**
     * Backing up from Services takes three dialog steps before the login form: the screen's
     * button, option 1 of the query, then vertical option 1 of the choice.
     */
    private Dialog servicesBackup() throws Exception {
        Activity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        services.findViewById(R.id.ServicesBackupDataButton).performClick();
        idle();
        Dialog choice = click(ShadowDialog.getLatestDialog(), R.id.DialogQueryOption1Button);
        return login(click(choice, R.id.DialogQueryVerticalOption1Button));
    }

    /**
     * Restoring from Services needs one step fewer than a backup: option 1 of the query leads
     * straight to the login form.
     */
    private Dialog servicesRestore() throws Exception {
        Activity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        services.findViewById(R.id.ServicesRestoreDataButton).performClick();
        idle();
        return login(click(ShadowDialog.getLatestDialog(), R.id.DialogQueryOption1Button));
    }

    private static String str(int id) {
        return TestSupport.app().getString(id);
    }

    @Test
    public void backupFromServicesUploadsEveryBabyWithItsPhotos() throws Exception {
        seed();
        Dialog done = servicesBackup();

        // The progress dialog must have reached 100 before the success dialog replaced it.
        Dialog progress = progress();
        assertEquals(str(R.string.dialog_progress_backup_processing_title), text(progress, R.id.DialogProgressTitleTextView));
        assertEquals(str(R.string.dialog_progress_backup_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.DialogProgressGlobalProgressBar)).getProgress());
        Map<String, byte[]> zip = unzip(server().backupOf(email));
        JSONObject json = new JSONObject(new String(zip.get(DataModel.BACKUP_JSON_FILENAME), StandardCharsets.UTF_8));
        assertEquals(email, json.getString("user"));
        assertEquals(DataModel.OS_PLATFORM, json.getString("platform"));
        JSONArray babies = json.getJSONArray("babies");
        assertEquals(2, babies.length());
        // The order of babies in the JSON is not fixed, so each one is picked by name.
        JSONObject ana = babies.getJSONObject(0).getString("name").equals("Ana") ? babies.getJSONObject(0) : babies.getJSONObject(1);
        JSONObject leo = ana == babies.getJSONObject(0) ? babies.getJSONObject(1) : babies.getJSONObject(0);
        for (String key : new String[] {"surname", "sex", "birthDate", "unitsOfMeasurement", "birthWeight", "birthHeight",
                "actualWeight", "actualHeight", "emergencyNumber", "pediatricNumber", "pediatricEmail", "premature",
                "geneticDisorder", "currentBaby"}) {
            assertTrue(key, ana.has(key) && leo.has(key));
        }
        // birthDate is written day/month/year: seed's date(2024, 2, 10) becomes "10/03/2024".
        assertEquals("10/03/2024", ana.getString("birthDate"));
        // Ana's two measures become two babyLogs entries.
        assertEquals(2, ana.getJSONArray("babyLogs").length());
        assertFalse(ana.getBoolean("currentBaby"));
        assertTrue(leo.getBoolean("currentBaby"));
        // "image" names a zip entry, and that entry holds the photo's bytes.
        assertEquals("ana photo", new String(zip.get(ana.getString("image")), StandardCharsets.UTF_8));
        JSONObject smile = ana.getJSONArray("diary").getJSONObject(0);
        assertEquals("smile photo", new String(zip.get(smile.getString("image")), StandardCharsets.UTF_8));
        // Leo has no photo and Ana no milestone, and the matching keys are left out rather than
        // written empty.
        assertFalse(leo.has("image"));
        assertEquals(dm.getMilestones().get(0).getName(), leo.getJSONArray("babyMilestones").getJSONObject(0).getString("milestoneName"));
        assertFalse(ana.has("babyMilestones"));
    }

    @Test
    public void backupFromTheBabiesSelectScreen() throws Exception {
        seed();
        Activity babies = Robolectric.buildActivity(BabiesActivity.class).setup().get();
        // The header action switches the babies list into selection mode, where the backup button
        // becomes reachable.
        babies.findViewById(R.id.HeaderActionImageButton).performClick();
        idle();
        babies.findViewById(R.id.BabiesSelectBackupButton).performClick();
        idle();
        Dialog choice = click(ShadowDialog.getLatestDialog(), R.id.DialogQueryOption1Button);
        Dialog done = login(click(choice, R.id.DialogQueryVerticalOption1Button));

        assertEquals(str(R.string.dialog_progress_backup_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        JSONObject json = new JSONObject(new String(unzip(server().backupOf(email)).get(DataModel.BACKUP_JSON_FILENAME), StandardCharsets.UTF_8));
        assertEquals(2, json.getJSONArray("babies").length());
    }

    @Test
    public void restoreOnFirstRunBringsEverythingBack() throws Exception {
        String before = backedUpThenWiped(Robolectric.buildActivity(ServicesActivity.class).setup().get());
        // After the wipe, snapshot() has no baby lines left, only the empty selection.
        assertEquals("selected null", snapshot());

        // On a device without babies, AccountsTest.question() returns the first-run dialog, and
        // option 1 of that dialog leads to login and restore.
        Dialog done = login(click(AccountsTest.question(), R.id.DialogQueryOption1Button));

        assertEquals(str(R.string.dialog_progress_restore_processing_title), text(progress(), R.id.DialogProgressTitleTextView));
        assertEquals(str(R.string.dialog_progress_restore_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        assertEquals(str(R.string.dialog_progress_restore_processing_success_subtitle), text(done, R.id.DialogQuerySubTitleTextView));
        assertEquals(before, snapshot());
    }

    @Test
    public void restoreFromServicesReplacesTheBabiesOnTheDevice() throws Exception {
        String before = backedUpThenWiped(Robolectric.buildActivity(ServicesActivity.class).setup().get());
        // Zoe exists only on the device; the snapshot equal to the backup's proves the restore
        // removed her rather than merging.
        baby("Zoe", 1, date(2025, 0, 1));

        Dialog done = servicesRestore();

        assertEquals(str(R.string.dialog_progress_restore_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        assertEquals(before, snapshot());
    }

    @Test
    public void restoreOfABackupWhoseChecksumStartsWithZero() throws Exception {
        Activity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        Baby eve = baby("Eve", 1, date(2024, 0, 1));
        String token = token();
        // Each round changes Eve's surname and backs up again, so the archive and its MD5 change;
        // the loop stops once the digest's first byte has a zero high nibble, so its hex form
        // starts with 0. The first round always runs because nothing is stored yet, and each round
        // has about a 1 in 16 chance.
        for (int i = 0; server().backupOf(email) == null
                || (MessageDigest.getInstance("MD5").digest(server().backupOf(email))[0] & 0xf0) != 0; i++) {
            assertTrue("no backup whose MD5 starts with 0 in 200 tries", i < 200);
            eve.setSurname("Garcia " + i);
            assertTrue(dm.saveBaby(eve, false));
            assertEquals(str(R.string.dialog_progress_backup_processing_success_title), text(backupAs(services, token), R.id.DialogQueryTitleTextView));
        }
        String before = snapshot();

        assertEquals(str(R.string.dialog_progress_restore_processing_success_title), text(servicesRestore(), R.id.DialogQueryTitleTextView));
        assertEquals(before, snapshot());
    }

    @Test
    public void restoreThatCannotUnpackTheBackupKeepsTheBabiesOnTheDevice() throws Exception {
        seed();
        String before = snapshot();
        Dialog backup = backupAs(Robolectric.buildActivity(ServicesActivity.class).setup().get(), token());
        assertEquals(str(R.string.dialog_progress_backup_processing_success_title), text(backup, R.id.DialogQueryTitleTextView));
        // A file stands where the photos are unpacked, so decompressing the backup fails.
        write(new File(appFolder, DataModel.BACKUP_TEMP_PATH), "not a folder");

        Dialog done = servicesRestore();

        assertEquals(str(R.string.dialog_progress_error_title), text(done, R.id.DialogQueryTitleTextView));
        assertEquals(before, snapshot());
    }

    @Test
    public void restoreWithoutABackupShowsTheServersMessageAndKeepsTheData() throws Exception {
        seed();
        String before = snapshot();

        Dialog done = servicesRestore();

        assertEquals(str(R.string.dialog_progress_error_title), text(done, R.id.DialogQueryTitleTextView));
        // With nothing stored for the account, the dialog shows the server's err5003 message, and
        // the device keeps its data.
        assertEquals(str(R.string.err5003), text(done, R.id.DialogQuerySubTitleTextView));
        assertEquals(before, snapshot());
    }

    @Test
    public void backupRefusedOrFailedShowsTheErrorAndStoresNothing() throws Exception {
        seed();
        Activity services = Robolectric.buildActivity(ServicesActivity.class).setup().get();

        // A token the server does not know is refused with err4002 before any data is stored.
        Dialog refused = backupAs(services, "expired-token");
        assertEquals(str(R.string.dialog_progress_error_title), text(refused, R.id.DialogQueryTitleTextView));
        assertEquals(str(R.string.err4002), text(refused, R.id.DialogQuerySubTitleTextView));

        // The app folder can't hold the backup file: the JSON step fails before anything is sent.
        Utils.deleteRecursive(appFolder);
        write(appFolder, "not a folder");
        // With the app folder turned into a file, the task reports its own backup processing
        // error, and backupOf(email) stays null.
        Dialog failed = backupAs(services, token());
        assertEquals(str(R.string.dialog_progress_backup_processing_error), text(failed, R.id.DialogQuerySubTitleTextView));
        assertNull(server().backupOf(email));
    }

    /** Stores on the server a backup of the one baby, with a file of each given name before its JSON. */
    private void upload(JSONObject baby, String... files) throws Exception {
        // Each named file goes in before the JSON with the bytes "evil", so the restore has to
        // handle entries it meets before reading the babies.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String file : files) {
                out.putNextEntry(new ZipEntry(file));
                out.write("evil".getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry(DataModel.BACKUP_JSON_FILENAME));
            out.write(new JSONObject().put("babies", new JSONArray().put(baby)).toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = zip.toByteArray();
        // The checksum is the archive's MD5 as 32 lowercase hex digits; %032x keeps leading zeros
        // that BigInteger's plain form would drop.
        HttpURLConnection post = (HttpURLConnection) new URL(server().url() + "BackupData&Token=" + token()
            + "&Checksum=" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)))).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(body);
        // The server's reply must contain "Result":true, so a test never goes on to restore from
        // an upload that was refused.
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Result\":true"));
    }

    @Test
    public void restoreKeepsTheBackupsFilesInsideItsFolder() throws Exception {
        // Both the zip entry and the baby's image name climb out of the unpack folder with "../";
        // the test expects the baby restored, no file beside the app folder and no photo.
        upload(new JSONObject().put("name", "Eve").put("birthDate", "01/02/2024").put("image", "../evil.jpg"), "../evil.jpg");

        Dialog done = servicesRestore();

        assertEquals(str(R.string.dialog_progress_restore_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        assertFalse(new File(appFolder, "evil.jpg").exists());
        assertEquals("Eve", dm.getBabies().get(0).getName());
        assertNull(dm.getBabies().get(0).getPhoto());
    }

    @Test
    public void restoreOfALastMesureWithNeitherWeightNorHeight() throws Exception {
        // The only babyLogs entry has a date but neither weight nor height, and the restore must
        // still store it as one measure.
        upload(new JSONObject().put("name", "Eve").put("birthDate", "01/02/2024")
            .put("babyLogs", new JSONArray().put(new JSONObject().put("date", "01/03/2024 00:00:00"))));

        Dialog done = servicesRestore();

        assertEquals(str(R.string.dialog_progress_restore_processing_success_title), text(done, R.id.DialogQueryTitleTextView));
        assertEquals(1, dm.getBabyMesures(dm.getBabies().get(0)).size());
    }

    @Test
    public void restoreOfABackupMadeInAnotherLanguageWarnsAboutMilestones() throws Exception {
        Locale locale = Locale.getDefault();
        String before;
        try {
            // Only the backup runs in the French locale, and the finally block puts the default
            // back for the restore and for later tests.
            Locale.setDefault(Locale.FRANCE);
            before = backedUpThenWiped(Robolectric.buildActivity(ServicesActivity.class).setup().get());
        } finally {
            Locale.setDefault(locale);
        }

        Dialog done = servicesRestore();

        // The restore still succeeds, but the subtitle warns about milestones, and every other
        // snapshot field matches.
        assertEquals(str(R.string.dialog_progress_backup_processing_success_milestones_error_subtitle), text(done, R.id.DialogQuerySubTitleTextView));
        assertEquals(before, snapshot());
    }
}

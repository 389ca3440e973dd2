package es.alleNor.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseArray;

import es.alleNor.datamodel.Baby.AgeGroup;
import es.alleNor.db.BabyDatabaseHandler;
import es.alleNor.db.StaticDatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The app's data in one place: the settings kept per device in SharedPreferences, the two
 * databases (the babies' data and the static data) and the WHO percentile tables read from the
 * assets. MainActivity initialises it and opens the databases at start.
 */
public class DataModel {
	
	public static final int FREE_MODE = 0;
	public static final int PREMIUM_MODE = 1;
	
	/**
	 * The free mode's allowances: measures a baby, and symptom consults a calendar month.
	 */
	public static final int FREE_MESURES = 5;
	public static final int FREE_SYMPTOMS_MONTHLY = 3;
	
	public static final String OS_PLATFORM = "Android";
	public static final String YOC_INTERSTITIAL_TAG = "main_interstitial";
	public static final String BACKUP_JSON_FILENAME = "backup.json";
	public static final String BACKUP_ZIP_FILENAME = "backup.zip";
	public static final String BACKUP_TEMP_PATH = "/temp/";
	
	private static final String PREMIUM_PACKAGE = "es.alleNor.premium";
	private static final String PREMIUM_REFERRAL = "&referrer=utm_source%3Dfree_app";
	private static final String BASE_PATH = "/Android/data/";
	private static final String BASE_IMAGE_FILENAME = "baby_@.jpg";
	private static final String TEMP_PHOTO_FILENAME = "temp_photo.jpg";
	
	private static final String PREFERENCES = "alleNor_settings";
	private static final String KEY_USE_CONDITIONS = "acceptedUseConditions";
	private static final String KEY_FIRST_EXECUTE = "firstAppExecute";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_SELECTED_BABY = "selectedBaby";
	private static final String KEY_EVENT = "event_";
	private static final String KEY_SYMPTOMS_MONTH = "symptomsUseMonth";
	private static final String KEY_SYMPTOMS_COUNT = "symptomsUseCount";
	
	private static DataModel instance = null;
	
	private BabyDatabaseHandler babyDB = null;
	private StaticDatabaseHandler staticDB = null;
	
	private ArrayList<Float> maleWeightData = new ArrayList<Float>();
	private ArrayList<Float> femaleWeightData = new ArrayList<Float>();
	private ArrayList<Float> maleHeightData = new ArrayList<Float>();
	private ArrayList<Float> femaleHeightData = new ArrayList<Float>();
	
	/**
	 * Starts a new data model; the databases and tables are loaded by openDB and readPercentilsData.
	 */
	public static void initialize() {
		// Replaces any earlier model, so openDB and readPercentilsData must then run again.
		instance = new DataModel();
	}
	
	public static DataModel getInstance() {
		// Creates the model on first use, but its databases stay unopened until openDB.
		if (instance == null) {
			initialize();
		}
		return instance;
	}
	
	private SharedPreferences preferences(Context context) {
		// Every setting lives in this one private file, under the keys above.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	// Settings
	
	public boolean getAcceptedUseConditions(Context context) {
		return preferences(context).getBoolean(KEY_USE_CONDITIONS, false);
	}
	public void setAcceptedUseConditions(boolean accepted, Context context) {
		// commit writes the change before returning.
		preferences(context).edit().putBoolean(KEY_USE_CONDITIONS, accepted).commit();
	}
	public boolean getFirstAppExecute(Context context) {
		// True until false is stored, so a fresh install counts as a first run.
		return preferences(context).getBoolean(KEY_FIRST_EXECUTE, true);
	}
	public void setFirstAppExecute(boolean first, Context context) {
		preferences(context).edit().putBoolean(KEY_FIRST_EXECUTE, first).commit();
	}
	public String getUsername(Context context) {
		return preferences(context).getString(KEY_USERNAME, null);
	}
	public void setUsername(String username, Context context) {
		preferences(context).edit().putString(KEY_USERNAME, username).commit();
	}
	
	/**
	 * The selected baby, read again from the database; null when none is selected.
	 */
	public Baby getSelectedBaby(Context context) {
		long id = preferences(context).getLong(KEY_SELECTED_BABY, -1);
		// -1 means none, and setSelectedBaby(null) stores it too. babyDB must already be open.
		return (id == -1) ? null : babyDB.getBaby(id);
	}
	public void setSelectedBaby(Baby baby, Context context) {
		preferences(context).edit().putLong(KEY_SELECTED_BABY, (baby == null) ? -1 : baby.getId()).commit();
	}
	public boolean isSelectedBaby(Baby baby, Context context) {
		// An unsaved baby (id -1) matches when no baby is selected.
		return baby.getId() == preferences(context).getLong(KEY_SELECTED_BABY, -1);
	}
	
	/**
	 * The calendar event id stored for an internal key (baby, milestone and kind); null if none.
	 */
	public String getEvent(String internalId, Context context) {
		// The key is "event_" followed by the internal id, kept in the settings file.
		return preferences(context).getString(KEY_EVENT + internalId, null);
	}
	public void saveEvent(String internalId, String externalId, Context context) {
		preferences(context).edit().putString(KEY_EVENT + internalId, externalId).commit();
	}
	public void deleteEvent(String internalId, Context context) {
		preferences(context).edit().remove(KEY_EVENT + internalId).commit();
	}
	
	// App mode and its allowances
	
	/**
	 * Premium only when the running package is the premium app's; this app runs in free mode.
	 */
	public int getAppMode(Context context) {
		// Decided only by the package name.
		return context.getPackageName().equals(PREMIUM_PACKAGE) ? PREMIUM_MODE : FREE_MODE;
	}
	public String getPremiumPackage() {
		return PREMIUM_PACKAGE;
	}
	public String getPremiumReferral() {
		return PREMIUM_REFERRAL;
	}
	
	/**
	 * True while the baby has fewer measures than the free allowance.
	 */
	public boolean getMesuresUse(Context context, int mesures) {
		// The context is unused. With 5 allowed, a baby with 4 measures may still add one.
		return mesures < FREE_MESURES;
	}
	
	/**
	 * Counts one symptom consult of this calendar month; false, counting nothing, once the month's
	 * allowance is used up.
	 */
	public boolean getSymptomsUse(Context context) {
		Calendar today = Calendar.getInstance();
		// Year × 12 + month gives one number per calendar month, so consecutive months always
		// differ, December to January included.
		int month = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);
		SharedPreferences preferences = preferences(context);
		// A stored month other than this one restarts the count at 0.
		int count = (preferences.getInt(KEY_SYMPTOMS_MONTH, -1) == month) ? preferences.getInt(KEY_SYMPTOMS_COUNT, 0) : 0;
		// With 3 allowed, a month's fourth consult is refused and not counted.
		if (count >= FREE_SYMPTOMS_MONTHLY) {
			return false;
		}
		// Month and count go in one commit, so they are stored together.
		preferences.edit().putInt(KEY_SYMPTOMS_MONTH, month).putInt(KEY_SYMPTOMS_COUNT, count + 1).commit();
		return true;
	}
	
	// Files
	
	/**
	 * The app folder is the external storage directory + this path + the package name.
	 */
	public String getBasePath() {
		return BASE_PATH;
	}
	public String getBaseImageFilename() {
		return BASE_IMAGE_FILENAME;
	}
	public String getTempPhotoFilename() {
		return TEMP_PHOTO_FILENAME;
	}
	
	/**
	 * The app folder on the external storage, where the photos are kept.
	 */
	static String appFolder(Context context) {
		return Environment.getExternalStorageDirectory() + BASE_PATH + context.getPackageName();
	}
	
	/**
	 * The photo file as a Uri while it exists; null otherwise.
	 */
	static Uri existingPhoto(File file) {
		return file.exists() ? Uri.fromFile(file) : null;
	}
	
	static void deletePhoto(Uri photo) {
		if (photo != null) {
			// Only the Uri's path is used. Deleting a missing file does nothing.
			new File(photo.getPath()).delete();
		}
	}
	
	// Databases
	
	/**
	 * Copies the databases from the assets on first use and opens them; false on any failure.
	 */
	public boolean openDB(Context context) {
		try {
			// Steps run in order, and the first failure skips the rest, the static database
			// included.
			babyDB = new BabyDatabaseHandler(context);
			babyDB.createDataBase();
			babyDB.openDataBase();
			staticDB = new StaticDatabaseHandler(context);
			staticDB.createDataBase();
			staticDB.openDataBase();
			return true;
		}
		catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	public void closeDB() {
		// Either handler is null if openDB never got that far.
		if (babyDB != null) {
			babyDB.close();
		}
		if (staticDB != null) {
			staticDB.close();
		}
	}
	
	/**
	 * Reads the WHO weight-for-age and length/height-for-age tables: one row a month from 0 to 60,
	 * every column of a row (19 for weight, 20 for height) kept in order.
	 */
	public boolean readPercentilsData(Context context) {
		try {
			// A failing table returns false, and any table read before it stays replaced.
			maleWeightData = readTable(context, "wfa_boys.txt", 19);
			femaleWeightData = readTable(context, "wfa_girls.txt", 19);
			maleHeightData = readTable(context, "lhfa_boys.txt", 20);
			femaleHeightData = readTable(context, "lhfa_girls.txt", 20);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private ArrayList<Float> readTable(Context context, String asset, int columns) throws Exception {
		ArrayList<Float> data = new ArrayList<Float>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), "UTF-8"));
		try {
			// The first line holds the column names.
			reader.readLine();
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines, such as a trailing one, are skipped.
				if (line.trim().isEmpty()) {
					continue;
				}
				// Trimmed first, so tabs or spaces at either end add no empty value.
				String[] values = line.trim().split("\t");
				if (values.length != columns) {
					throw new Exception(asset + ": a row without " + columns + " values");
				}
				for (String value : values) {
					// A value that is not a number throws NumberFormatException, which
					// readPercentilsData turns into false.
					data.add(Float.valueOf(value));
				}
			}
		}
		finally {
			// Closed in finally, so the reader is released on a throw as well.
			reader.close();
		}
		// 61 rows × 19 values is 1159 for weight, and 61 × 20 is 1220 for height. Missing or extra
		// rows fail here.
		if (data.size() != 61 * columns) {
			throw new Exception(asset + ": not 61 monthly rows");
		}
		return data;
	}
	
	public ArrayList<Float> getMaleWeightData() {
		return maleWeightData;
	}
	public ArrayList<Float> getFemaleWeightData() {
		return femaleWeightData;
	}
	public ArrayList<Float> getMaleHeightData() {
		return maleHeightData;
	}
	public ArrayList<Float> getFemaleHeightData() {
		return femaleHeightData;
	}
	
	// Babies' data
	
	public ArrayList<Baby> getBabies() {
		// These calls need openDB to have succeeded, since babyDB and staticDB are null before
		// that.
		return babyDB.getBabies();
	}
	public boolean existBaby(String name, String surname) {
		return babyDB.existBaby(name, surname);
	}
	public boolean saveBaby(Baby baby, boolean addFirstMesure) {
		return babyDB.saveBaby(baby, addFirstMesure);
	}
	public void deleteBaby(Baby baby) {
		babyDB.deleteBaby(baby);
	}
	public ArrayList<DiaryEntry> getBabyDiaryEntries(Baby baby) {
		return babyDB.getBabyDiaryEntries(baby);
	}
	public boolean saveBabyDiaryEntry(DiaryEntry diaryEntry) {
		return babyDB.saveBabyDiaryEntry(diaryEntry);
	}
	public void deleteBabyDiaryEntry(DiaryEntry diaryEntry) {
		babyDB.deleteBabyDiaryEntry(diaryEntry);
	}
	public ArrayList<Mesure> getBabyMesures(Baby baby) {
		return babyDB.getBabyMesures(baby);
	}
	public boolean saveMesure(Mesure mesure) {
		return babyDB.saveMesure(mesure);
	}
	public void deleteMesure(Mesure mesure) {
		babyDB.deleteMesure(mesure);
	}
	public void updateBabyActualMesures(Baby baby) {
		babyDB.updateBabyActualMesures(baby);
	}
	public SparseArray<Milestone> getBabyMilestones(Baby baby) {
		return babyDB.getBabyMilestones(baby);
	}
	public void updateBabyMilestone(int milestoneId, long babyId, boolean done) {
		babyDB.updateBabyMilestone(milestoneId, babyId, done);
	}
	
	// Static data
	
	/**
	 * New objects on every call, so the done flags set for one baby don't carry over to another.
	 */
	public ArrayList<Milestone> getMilestones() {
		return staticDB.getMilestones();
	}
	public int getMilestoneId(Milestone milestone) {
		return staticDB.getMilestoneId(milestone);
	}
	public HashMap<String, Concept> getDictionary() {
		return staticDB.getDictionary();
	}
	public Concept getConcept(String term) {
		return staticDB.getConcept(term);
	}
	public ArrayList<Synonym> getSynonyms(boolean dictionary) {
		return staticDB.getSynonyms(dictionary);
	}
	public HashMap<String, Symptom> getSymptomsByAge(AgeGroup ageGroup) {
		return staticDB.getSymptomsByAge(ageGroup);
	}
	public Question getGravityResumeForAge(AgeGroup ageGroup) {
		return staticDB.getGravityResumeForAge(ageGroup);
	}
	public Questions getQuestionsForSymptom(AgeGroup ageGroup, boolean hasFever, String feverName, Symptom symptom) {
		return staticDB.getQuestionsForSymptom(ageGroup, hasFever, feverName, symptom);
	}
	public ArrayList<String> getRelatedConcepts(Symptom symptom, AgeGroup ageGroup) {
		return staticDB.getRelatedConcepts(symptom, ageGroup);
	}
}

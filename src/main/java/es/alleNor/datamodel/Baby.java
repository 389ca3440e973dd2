package es.alleNor.datamodel;

import android.content.Context;
import android.net.Uri;

import es.alleNor.helpers.ChartHelper;

import java.io.File;
import java.util.Calendar;

/**
 * A baby as stored in ZBABY. Ids are -1 until the baby is saved; the texts are never null; sex is 0
 * for a boy and 1 for a girl; units are 1 for metric and 2 for English; -1 marks a missing actual
 * weight or height. Hospital and insurance are kept only in this object, as the form sets them.
 */
public class Baby {
	
	/**
	 * Age groups of the symptoms data, as AgeHelper maps them to the data's text.
	 */
	public enum AgeGroup {
		NewBorn,
		OneToThreeMonths,
		OverThreeMonths,
		AllAges,
		AgeUnknown
	}
	
	/**
	 * 1 cm is 0.3937 in, so 50 cm becomes about 19.7 in.
	 */
	public static final double CM_TO_INCHES = 0.393700787;
	/**
	 * 1 kg is 2.2046 lb, so 3.3 kg becomes about 7.28 lb.
	 */
	public static final double KG_TO_POUNDS = 2.20462262;
	
	private static final long MILLIS_A_DAY = 24L * 60 * 60 * 1000;
	
	/**
	 * Needed to find the app folder that holds the photo.
	 */
	private Context context;
	private long id = -1;
	private String name = "";
	private String surname = "";
	private int sex = 0;
	/**
	 * Must be set before getBirthDays or either average method is called, since those clone it.
	 */
	private Calendar birthDate = null;
	private float birthWeight = -1;
	private float birthHeight = -1;
	private float actualWeight = -1;
	private float actualHeight = -1;
	private int unitsOfMeasurement = 1;
	private String pediatricEmergencyNumber = "";
	private String pediatricContactNumber = "";
	private String pediatricEmail = "";
	private int premature = 0;
	private String geneticDisorder = "";
	private String hospital = "";
	private String insurance = "";
	private Uri photo = null;
	
	public Baby(Context context) {
		this.context = context;
	}
	
	private static String notNull(String text) {
		return (text == null) ? "" : text;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = notNull(name);
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = notNull(surname);
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public Calendar getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}
	public float getBirthWeight() {
		return birthWeight;
	}
	public void setBirthWeight(float birthWeight) {
		this.birthWeight = birthWeight;
	}
	public float getBirthHeight() {
		return birthHeight;
	}
	public void setBirthHeight(float birthHeight) {
		this.birthHeight = birthHeight;
	}
	public float getActualWeight() {
		return actualWeight;
	}
	public void setActualWeight(float actualWeight) {
		this.actualWeight = actualWeight;
	}
	public float getActualHeight() {
		return actualHeight;
	}
	public void setActualHeight(float actualHeight) {
		this.actualHeight = actualHeight;
	}
	public int getUnitsOfMeasurement() {
		return unitsOfMeasurement;
	}
	public void setUnitsOfMeasurement(int unitsOfMeasurement) {
		this.unitsOfMeasurement = unitsOfMeasurement;
	}
	public String getPediatricEmergencyNumber() {
		return pediatricEmergencyNumber;
	}
	public void setPediatricEmergencyNumber(String pediatricEmergencyNumber) {
		this.pediatricEmergencyNumber = notNull(pediatricEmergencyNumber);
	}
	public String getPediatricContactNumber() {
		return pediatricContactNumber;
	}
	public void setPediatricContactNumber(String pediatricContactNumber) {
		this.pediatricContactNumber = notNull(pediatricContactNumber);
	}
	public String getPediatricEmail() {
		return pediatricEmail;
	}
	public void setPediatricEmail(String pediatricEmail) {
		this.pediatricEmail = notNull(pediatricEmail);
	}
	public int getPremature() {
		return premature;
	}
	public void setPremature(int premature) {
		this.premature = premature;
	}
	public String getGeneticDisorder() {
		return geneticDisorder;
	}
	public void setGeneticDisorder(String geneticDisorder) {
		this.geneticDisorder = notNull(geneticDisorder);
	}
	public String getHospital() {
		return hospital;
	}
	public void setHospital(String hospital) {
		this.hospital = notNull(hospital);
	}
	public String getInsurance() {
		return insurance;
	}
	public void setInsurance(String insurance) {
		this.insurance = notNull(insurance);
	}
	
	/**
	 * The photo is the file named by DataModel's base image filename, with '@' replaced by the id,
	 * inside the app folder (or the file last given to setPhoto). Null while that file does not
	 * exist.
	 */
	public Uri getPhoto() {
		// The id fills the '@', so id 7 gives "baby_7.jpg". An unsaved baby looks for
		// "baby_-1.jpg".
		return DataModel.existingPhoto((photo != null) ? new File(photo.getPath())
				: new File(DataModel.appFolder(context), DataModel.getInstance().getBaseImageFilename().replace("@", String.valueOf(id))));
	}
	public void setPhoto(Uri photo) {
		this.photo = photo;
	}
	/**
	 * Deletes whatever file getPhoto finds, then drops the given Uri so the id-based name applies
	 * again.
	 */
	public void deletePhoto() {
		DataModel.deletePhoto(getPhoto());
		photo = null;
	}
	
	/**
	 * Whole days from the birth date to today, both taken at midnight.
	 */
	public int getBirthDays() {
		return daysOldAt(Calendar.getInstance());
	}
	
	private int daysOldAt(Calendar date) {
		// Both are clones, so clearing the time changes neither the caller's date nor the stored
		// birth date.
		Calendar day = (Calendar) date.clone();
		Calendar birth = (Calendar) birthDate.clone();
		// Born at 23:00 and asked at 01:00 two calendar days later gives 2, not 1. A date before
		// birth gives a negative count.
		for (Calendar calendar : new Calendar[] {day, birth}) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		// Rounded, since a daylight saving change makes a day an hour shorter or longer.
		return (int) Math.round((day.getTimeInMillis() - birth.getTimeInMillis()) / (double) MILLIS_A_DAY);
	}
	
	/**
	 * The WHO median (P50) height for the baby's sex at the age the baby has on the given date, in
	 * the baby's units; 0 where no reference value exists (before birth).
	 */
	public static double heightAverageForBaby(Baby baby, Calendar date) {
		int day = baby.daysOldAt(date);
		// A negative day has no table row.
		if (day < 0) {
			return 0;
		}
		// Sex 0 reads the boys' data and any other value the girls'. Index 2 of the day's values
		// is the one used.
		double height = (baby.getSex() == 0 ? ChartHelper.getMaleHeightForDay(day) : ChartHelper.getFemaleHeightForDay(day)).get(2);
		// Any unit other than 1 is converted. For example, a 50 cm median gives about 19.7 inches.
		return (baby.getUnitsOfMeasurement() == 1) ? height : height * CM_TO_INCHES;
	}
	
	/**
	 * The WHO median (P50) weight for the baby's sex at the age the baby has on the given date, in
	 * the baby's units; 0 where no reference value exists (before birth).
	 */
	public static double weightAverageForBaby(Baby baby, Calendar date) {
		int day = baby.daysOldAt(date);
		if (day < 0) {
			return 0;
		}
		// Sex 0 reads the boys' data and any other value the girls'. Index 2 of the day's values
		// is the one used.
		double weight = (baby.getSex() == 0 ? ChartHelper.getMaleWeightForDay(day) : ChartHelper.getFemaleWeightForDay(day)).get(2);
		// Any unit other than 1 is converted. For example, a 3.3 kg median gives about 7.28 lb.
		return (baby.getUnitsOfMeasurement() == 1) ? weight : weight * KG_TO_POUNDS;
	}
}

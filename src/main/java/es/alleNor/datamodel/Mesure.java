package es.alleNor.datamodel;

import java.util.Calendar;

/**
 * A growth measure of a baby, as stored in ZBABYLOG. The id is -1 until saved; -1 marks a weight or
 * height not measured. Measures sort by date.
 */
public class Mesure implements Comparable<Mesure> {
	
	private long id = -1;
	private long babyId = -1;
	private Calendar date = null;
	private float weight = -1;
	private float height = -1;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getBabyId() {
		return babyId;
	}
	public void setBabyId(long babyId) {
		this.babyId = babyId;
	}
	public Calendar getDate() {
		return date;
	}
	public void setDate(Calendar date) {
		this.date = date;
	}
	public float getWeight() {
		return weight;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	
	@Override
	public int compareTo(Mesure another) {
		// Both measures need a date, since a null throws. Calendars compare by instant, so two
		// measures of one day order by time.
		return this.getDate().compareTo(another.getDate());
	}
}

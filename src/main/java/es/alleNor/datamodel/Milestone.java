/*
 * Plain holder for one milestone row plus a done flag for the current baby. Each field is filled
 * through its setter after construction, and done stays false until the caller sets it.
 */
package es.alleNor.datamodel;

/**
 * A development milestone from ZMILESTONE, with the days from birth at which it warns and alerts,
 * and whether the selected baby has done it.
 */
public class Milestone {
	
	private int id;
	private String name;
	private String type;
	private String description;
	private int dayWarning;
	private int dayAlertBegin;
	private int dayAlertEnd;
	/**
	 * This flag belongs to one baby. DataModel.getMilestones builds new objects on every call, so
	 * a list filled for one baby should not be reused for another.
	 */
	private boolean done = false;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getDayWarning() {
		return dayWarning;
	}
	public void setDayWarning(int dayWarning) {
		this.dayWarning = dayWarning;
	}
	public int getDayAlertBegin() {
		return dayAlertBegin;
	}
	public void setDayAlertBegin(int dayAlertBegin) {
		this.dayAlertBegin = dayAlertBegin;
	}
	public int getDayAlertEnd() {
		return dayAlertEnd;
	}
	public void setDayAlertEnd(int dayAlertEnd) {
		this.dayAlertEnd = dayAlertEnd;
	}
	public boolean getDone() {
		return done;
	}
	/**
	 * This only changes this object. The stored state for a baby changes through
	 * DataModel.updateBabyMilestone.
	 */
	public void setDone(boolean done) {
		this.done = done;
	}
}

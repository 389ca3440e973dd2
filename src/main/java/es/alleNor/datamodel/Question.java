package es.alleNor.datamodel;

import es.alleNor.datamodel.Symptom.LevelThreat;

/**
 * A criteria question of a symptom (or the gravity summary), with its help text and the threat
 * level a yes answer gives.
 */
public class Question {
	
	private String description;
	private String help;
	/**
	 * The level a yes answer leads to; it is null until set.
	 */
	private LevelThreat level;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getHelp() {
		return help;
	}
	public void setHelp(String help) {
		this.help = help;
	}
	public LevelThreat getLevel() {
		return level;
	}
	public void setLevel(LevelThreat level) {
		this.level = level;
	}
}

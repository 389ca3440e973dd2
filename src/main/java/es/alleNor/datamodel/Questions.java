package es.alleNor.datamodel;

import java.util.ArrayList;

/**
 * The questions of a symptom split by the level they lead to: red, yellow and green.
 */
public class Questions {
	
	/**
	 * The lists start empty, and the getters hand out these same lists, so what a caller adds or
	 * removes shows here.
	 */
	private ArrayList<Question> redQuestions = new ArrayList<Question>();
	private ArrayList<Question> yellowQuestions = new ArrayList<Question>();
	private ArrayList<Question> greenQuestions = new ArrayList<Question>();
	
	public ArrayList<Question> getRedQuestions() {
		return redQuestions;
	}
	/**
	 * A setter replaces the list held. removeQuestions then clears whichever list was passed in,
	 * including the caller's own.
	 */
	public void setRedQuestions(ArrayList<Question> redQuestions) {
		this.redQuestions = redQuestions;
	}
	public ArrayList<Question> getYellowQuestions() {
		return yellowQuestions;
	}
	public void setYellowQuestions(ArrayList<Question> yellowQuestions) {
		this.yellowQuestions = yellowQuestions;
	}
	public ArrayList<Question> getGreenQuestions() {
		return greenQuestions;
	}
	public void setGreenQuestions(ArrayList<Question> greenQuestions) {
		this.greenQuestions = greenQuestions;
	}
	
	/**
	 * Empties the three lists, so a new symptom starts with no questions.
	 */
	public void removeQuestions() {
		redQuestions.clear();
		yellowQuestions.clear();
		greenQuestions.clear();
	}
}

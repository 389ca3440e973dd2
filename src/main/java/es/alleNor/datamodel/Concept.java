/*
 * Holds one term with its normalized form, description and what-to-do text. Sorting relies on
 * normalizedTerm, so it must be set on every concept before a list of them is sorted.
 */
package es.alleNor.datamodel;

/**
 * A dictionary term from ZDICTIONARY; ordered by its term without accents.
 */
public class Concept implements Comparable<Concept> {
	
	private String term;
	private String normalizedTerm;
	private String description;
	private String whatToDo;
	
	public String getTerm() {
		return term;
	}
	public void setTerm(String term) {
		this.term = term;
	}
	public String getNormalizedTerm() {
		return normalizedTerm;
	}
	public void setNormalizedTerm(String normalizedTerm) {
		this.normalizedTerm = normalizedTerm;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getWhatToDo() {
		return whatToDo;
	}
	public void setWhatToDo(String whatToDo) {
		this.whatToDo = whatToDo;
	}
	
	@Override
	public int compareTo(Concept another) {
		// This compares normalized terms and ignores case, so "fiebre" comes before "Fontanela"
		// because 'i' is less than 'o'. A null normalizedTerm on either side throws
		// NullPointerException.
		return this.getNormalizedTerm().compareToIgnoreCase(another.getNormalizedTerm());
	}
}

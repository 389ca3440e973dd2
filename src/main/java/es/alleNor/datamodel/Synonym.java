package es.alleNor.datamodel;

/**
 * Another name for a symptom or for a dictionary term, from ZSYNONYM. The screens attach the
 * symptom or concept it names. Ordered by its name without accents; its text is its name.
 */
public class Synonym implements Comparable<Synonym> {
	
	private int id;
	private String synonymName;
	/**
	 * compareTo sorts by this value. It must be set before a list of synonyms is sorted.
	 */
	private String normalizedSynonymName;
	private String symptomName;
	private String conceptTerm;
	private Symptom symptom;
	private Concept concept;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getSynonymName() {
		return synonymName;
	}
	public void setSynonymName(String synonymName) {
		this.synonymName = synonymName;
	}
	public String getNormalizedSynonymName() {
		return normalizedSynonymName;
	}
	public void setNormalizedSynonymName(String normalizedSynonymName) {
		this.normalizedSynonymName = normalizedSynonymName;
	}
	public String getSymptomName() {
		return symptomName;
	}
	public void setSymptomName(String symptomName) {
		this.symptomName = symptomName;
	}
	public String getConceptTerm() {
		return conceptTerm;
	}
	public void setConceptTerm(String conceptTerm) {
		this.conceptTerm = conceptTerm;
	}
	public Symptom getSymptom() {
		return symptom;
	}
	public void setSymptom(Symptom symptom) {
		this.symptom = symptom;
	}
	public Concept getConcept() {
		return concept;
	}
	public void setConcept(Concept concept) {
		this.concept = concept;
	}
	
	@Override
	public int compareTo(Synonym another) {
		// The comparison ignores case. A null normalized name on either side throws
		// NullPointerException.
		return this.getNormalizedSynonymName().compareToIgnoreCase(another.getNormalizedSynonymName());
	}
	
	@Override
	public String toString() {
		// This is the shown name, not the normalized one, so it keeps its accents. It is null
		// until set.
		return synonymName;
	}
}

package es.alleNor.datamodel;

/**
 * Symptom data read from a group, with its help text, one hint per threat colour and the criteria
 * texts; ordered by its normalized name, not by id.
 */
public class Symptom implements Comparable<Symptom>{
	/**
	 * Threat levels a symptom can carry; this type only declares them and assigns none.
	 */
	public enum LevelThreat{
    	LevelRed,
    	LevelYellow,
    	LevelGreen,
    	LevelCriteria,
    	LevelNo
    }
    
    /**
     * Criteria kinds; this type only declares them and assigns none.
     */
    public enum CriteriaLevel{
    	CriteriaNewBorn,
    	CriteriaSick,
    	CriteriaNo
    }
	
    private int id;
	private int groupId;
	private String groupName;
	private String symptomName;
	// Used to order the symptoms
	private String normalizedSymptomName; 
	private String help;
	private String greenHint;
	private String yellowHint;
	private String redHint;
	/**
	 * Age, fever and minimum are kept as text exactly as given; nothing here parses or checks
	 * them.
	 */
	private String age; 
	private String fever; 
	private String minimum; 
	private String generalCristeriaDescription;
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the age
	 */
	public String getAge() {
		return age;
	}
	/**
	 * @param age the age to set
	 */
	public void setAge(String age) {
		this.age = age;
	}
	/**
	 * @return the fever
	 */
	public String getFever() {
		return fever;
	}
	/**
	 * @param fever the fever to set
	 */
	public void setFever(String fever) {
		this.fever = fever;
	}
	/**
	 * @return the generalCristeriaDescription
	 */
	public String getGeneralCristeriaDescription() {
		return generalCristeriaDescription;
	}
	/**
	 * @param generalCristeriaDescription the generalCristeriaDescription to set
	 */
	public void setGeneralCristeriaDescription(String generalCristeriaDescription) {
		this.generalCristeriaDescription = generalCristeriaDescription;
	}
	/**
	 * @return the greenHint
	 */
	public String getGreenHint() {
		return greenHint;
	}
	/**
	 * @param greenHint the greenHint to set
	 */
	public void setGreenHint(String greenHint) {
		this.greenHint = greenHint;
	}
	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}
	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}
	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	/**
	 * @return the help
	 */
	public String getHelp() {
		return help;
	}
	/**
	 * @param help the help to set
	 */
	public void setHelp(String help) {
		this.help = help;
	}
	/**
	 * @return the minimum
	 */
	public String getMinimum() {
		return minimum;
	}
	/**
	 * @param minimum the minimum to set
	 */
	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}
	/**
	 * @return the redHint
	 */
	public String getRedHint() {
		return redHint;
	}
	/**
	 * @param redHint the redHint to set
	 */
	public void setRedHint(String redHint) {
		this.redHint = redHint;
	}
	/**
	 * @return the symptomName
	 */
	public String getSymptomName() {
		return symptomName;
	}
	/**
	 * @param symptomName the symptomName to set
	 */
	public void setSymptomName(String symptomName) {
		this.symptomName = symptomName;
	}
	
	/**
	 * @return the normalizedSymptomName
	 */
	public String getNormalizedSymptomName() {
		return normalizedSymptomName;
	}
	/**
	 * @param normalizedSymptomName the normalizedSymptomName to set
	 */
	public void setNormalizedSymptomName(String normalizedSymptomName) {
		this.normalizedSymptomName = normalizedSymptomName;
	}
	/**
	 * @return the yellowHint
	 */
	public String getYellowHint() {
		return yellowHint;
	}
	/**
	 * @param yellowHint the yellowHint to set
	 */
	public void setYellowHint(String yellowHint) {
		this.yellowHint = yellowHint;
	}
	
	/**
	 * Sorting compares normalizedSymptomName, so two symptoms with the same normalized name tie
	 * even when their ids differ.
	 */
	@Override
	public int compareTo(Symptom another) {
		// Both symptoms must have normalizedSymptomName set; a null on this side, or as the
		// argument, throws NullPointerException.
		return this.getNormalizedSymptomName().compareTo(another.getNormalizedSymptomName());
	}
		
}

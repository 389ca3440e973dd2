package es.alleNor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DiaryEntry;
import es.alleNor.datamodel.Mesure;
import es.alleNor.datamodel.Milestone;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Works on a database copied once from the asset babyData.sqlite into the app databases folder as
 * iPediatricBabyDB; onCreate and onUpgrade do nothing, so the schema comes only from that file.
 * createDataBase and then openDataBase must run before any query, or the database field is null.
 */
public class BabyDatabaseHandler extends SQLiteOpenHelper {

	/**
	 * onUpgrade is empty, so raising this number changes no tables.
	 */
	private static final int DB_VERSION = 1;
	private static String INTERNAL_DB_NAME="iPediatricBabyDB";
	private static String DB_NAME="babyData.sqlite";
	private SQLiteDatabase database; 
	private Context context;
	private String path;
	
	// Queries
	private static String SQL_EXIST_BABY = "SELECT * FROM ZBABY WHERE ZNAME LIKE ? AND ZSURNAME LIKE ?";
	private static String SQL_EXIST_BABY_BY_ID = "SELECT * FROM ZBABY WHERE Z_PK = ?";
	private static String SQL_GET_BABY="SELECT Z_PK, ZNAME, ZSURNAME, ZSEX, ZBIRTHDATE, ZBIRTHWEIGHT, ZBIRTHHEIGHT, ZACTUALWEIGHT, ZACTUALHEIGHT, ZUNITSOFMEASUREMENT, ZEMERGENCYNUMBER, ZPEDIATRICNUMBER, ZPEDIATRICEMAIL, ZPREMATURE, ZGENETICDISORDER FROM ZBABY WHERE Z_PK = ?";
	private static String SQL_GET_BABIES = "SELECT Z_PK, ZNAME, ZSURNAME, ZSEX, ZBIRTHDATE, ZBIRTHWEIGHT, ZBIRTHHEIGHT, ZACTUALWEIGHT, ZACTUALHEIGHT, ZUNITSOFMEASUREMENT, ZEMERGENCYNUMBER, ZPEDIATRICNUMBER, ZPEDIATRICEMAIL, ZPREMATURE, ZGENETICDISORDER FROM ZBABY";
	private static String SQL_GET_BABY_MILESTONES="SELECT ZMILESTONEID, ZDONE FROM ZBABYMILESTONE WHERE ZBABYID = ?";
	private static String SQL_EXIST_BABYMILESTONE = "SELECT * FROM ZBABYMILESTONE WHERE ZMILESTONEID = ? AND ZBABYID = ?";
	private static String SQL_GET_BABY_DIARY_ENTRIES = "SELECT Z_PK, ZDATE, ZTEXT, ZTITLE FROM ZDIARYENTRY WHERE ZBABYID = ? ORDER BY ZDATE DESC";
	private static String SQL_GET_BABY_MESURES="SELECT Z_PK, ZDATE, ZHEIGHT, ZWEIGHT FROM ZBABYLOG WHERE ZBABYID = ? ORDER BY ZDATE ASC";
		
	public BabyDatabaseHandler(Context context) {
        super(context, INTERNAL_DB_NAME, null, DB_VERSION);
        this.context = context;
        // The databases folder the helper itself uses; checkDataBase, copyDataBase and openDataBase
        // all read files from it.
        this.path = context.getDatabasePath(INTERNAL_DB_NAME).getParent() + "/";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public synchronized void close() {
		// The connection from openDataBase is closed here; super.close() closes the helper's own,
		// if one is open (createDataBase closes the one it makes before copying).
		if(database != null){
			database.close();
		}
		super.close();
	}
	
	/**
	 * Creates the data base if it not exists
	 * @throws IOException if there is an error copying database file from assets
	 */
	public void createDataBase() throws IOException{ 
    	// Only copies when the file cannot be opened read-write, so an existing database is never
    	// overwritten.
    	boolean dbExist = checkDataBase();
    	if(!dbExist){ 
        	// Opening through the helper first creates the databases folder and an empty file,
        	// which copyDataBase then overwrites; the connection is closed before the copy.
        	this.getReadableDatabase().close();
        	try { 
        		copyDataBase();
        	} 
        	catch (IOException e) { 
        		// The IOException becomes an Error, so the throws clause is never used for a copy
        		// failure.
        		throw new Error("Error copying database"); 
        	} 
    	} 
	}
	
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){ 
    	SQLiteDatabase checkDB = null;
    	try{ 
    		// Any SQLiteException, such as a missing file, counts as "does not exist".
    		checkDB = SQLiteDatabase.openDatabase(path + INTERNAL_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);  
    	}
    	catch(SQLiteException e){

    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	return checkDB != null ? true : false;
    }
    
    /**
     * Copies your database from your locale "assets-folder" to the just created empty database in the system folder
     * @throws IOException
     */
	private void copyDataBase() throws IOException{ 
    	//InputStream from localdatabase
    	InputStream myInput = context.getAssets().open(DB_NAME); 
    	// Path to the just created empty db 
    	String outFileName = path + INTERNAL_DB_NAME; 
    	//OutputStream, file is opened as an empty database
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	//transfer bytes from the inputfile to the outputfile 
    	byte[] buffer = new byte[1024]; 
    	// Bytes are copied in 1024-byte chunks until read reports end of stream.
    	int length; 
    	while ((length = myInput.read(buffer))>0){ 
    		myOutput.write(buffer, 0, length); 
    	}
    	 //Close the streams 
    	myOutput.flush(); 
    	myOutput.close(); 
    	myInput.close(); 
    }
 
    /**
     * Open/Create the database reference so that elements can be queried
     * @throws SQLException is thrown if something is wrong opening the database
     */
    public void openDataBase() throws SQLException{ //Open the database 
        String myPath = path + INTERNAL_DB_NAME;
    	this.database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
    /**
     * Check if a baby exists
     * @param name - The name name of the baby to check
     * @param surname - The surname of the baby to check
     * @return true if it exists and false otherwise
     */
    public boolean existBaby(String name, String surname){
    	// Also false when the query throws, so a database error looks like "no such baby".
    	boolean result = true;
    	try{
			// Prepare the query
    		String [] args = new String[] {name,surname};
			Cursor cursor = database.rawQuery(SQL_EXIST_BABY, args);
			
			if(cursor.getCount()<=0){
				// Empty list
				result=false;
			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		result=false;
    	}
    	return result;
    }
    
    /**
     * Check if a baby exists
     * @param id The id of baby to check
     * @return true if it exists and false otherwise
     */
    public boolean existBabyById(long id){
    	// Also false when the query throws, which makes saveBaby insert instead of update.
    	boolean result = true;
    	try{
			// Prepare the query
    		String [] args = new String[] {String.valueOf(id)};
			Cursor cursor = database.rawQuery(SQL_EXIST_BABY_BY_ID, args);
			
			if(cursor.getCount()<=0){
				// Empty list
				result=false;
			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		result=false;
    	}
    	return result;
    }
    
    
    /**
     * Saves the given Baby. 
     * If it is an existing Baby (id already existing) it will we updated. Otherwise, it will be inserted
     * @param baby - The baby to be saved
     * @param addFirstMesure If we need to add the first measurement
     * @return true if everything went ok
     */
    public boolean saveBaby(Baby baby, boolean addFirstMesure){
    	boolean result=false;
    	try{
    		// Update or insert is chosen by whether the row with this id exists, not by the id
    		// value alone.
    		if(existBabyById(baby.getId())){
    			// Update
    			// Prepare the new values
        		ContentValues updateValues = new ContentValues();
        		updateValues.put("ZNAME", baby.getName());
        		updateValues.put("ZSURNAME", baby.getSurname());
        		updateValues.put("ZSEX", baby.getSex());
        		// Dates are stored as epoch milliseconds; getBirthDate must not be null or the
        		// save fails and returns false.
        		updateValues.put("ZBIRTHDATE", baby.getBirthDate().getTimeInMillis());
        		updateValues.put("ZBIRTHWEIGHT", baby.getBirthWeight());
        		updateValues.put("ZBIRTHHEIGHT", baby.getBirthHeight());
        		updateValues.put("ZACTUALWEIGHT", baby.getActualWeight());
        		updateValues.put("ZACTUALHEIGHT", baby.getActualHeight());
        		updateValues.put("ZUNITSOFMEASUREMENT", baby.getUnitsOfMeasurement());
        		updateValues.put("ZEMERGENCYNUMBER", baby.getPediatricEmergencyNumber());
        		updateValues.put("ZPEDIATRICNUMBER", baby.getPediatricContactNumber());
        		updateValues.put("ZPEDIATRICEMAIL", baby.getPediatricEmail());
        		updateValues.put("ZPREMATURE", baby.getPremature());
        		updateValues.put("ZGENETICDISORDER", baby.getGeneticDisorder());
        		// Prepare the condition where clause
        		String whereClause="Z_PK = ?";
        		String[] whereArgs = new String[] {String.valueOf(baby.getId())};
        		// Update baby
        		database.update("ZBABY", updateValues, whereClause, whereArgs);        		
    		}else{
    			// Insert
    			// Prepare the new values
        		ContentValues insertValues = new ContentValues();
        		insertValues.put("ZNAME", baby.getName());
        		insertValues.put("ZSURNAME", baby.getSurname());
        		insertValues.put("ZSEX", baby.getSex());
        		insertValues.put("ZBIRTHDATE", baby.getBirthDate().getTimeInMillis());
        		insertValues.put("ZBIRTHWEIGHT", baby.getBirthWeight());
        		insertValues.put("ZBIRTHHEIGHT", baby.getBirthHeight());
        		insertValues.put("ZACTUALWEIGHT", baby.getActualWeight());
        		insertValues.put("ZACTUALHEIGHT", baby.getActualHeight());
        		insertValues.put("ZUNITSOFMEASUREMENT", baby.getUnitsOfMeasurement());
        		insertValues.put("ZEMERGENCYNUMBER", baby.getPediatricEmergencyNumber());
        		insertValues.put("ZPEDIATRICNUMBER", baby.getPediatricContactNumber());
        		insertValues.put("ZPEDIATRICEMAIL", baby.getPediatricEmail());
        		insertValues.put("ZPREMATURE", baby.getPremature());
        		insertValues.put("ZGENETICDISORDER", baby.getGeneticDisorder());
        		// insert returns -1 on failure; then the baby id stays unchanged and false is
        		// returned.
        		long id = database.insert("ZBABY", null, insertValues);
        		// Uodate the Baby Id with the newly inserted id
        		if(id==-1){
        			return result;
        		}else{
        			// The new row id is written back to the caller's object, so a later save with
        			// it updates instead of inserting again.
        			baby.setId(id);
        			
        			// Add the first mesure if needed
        			if(addFirstMesure){
        				// The first measure repeats birth date, weight and height; if it fails the
        				// baby row stays inserted but false is returned.
        				Mesure mesure = new Mesure();
        				mesure.setDate(baby.getBirthDate());
        				mesure.setWeight(baby.getBirthWeight());
        				mesure.setHeight(baby.getBirthHeight());
        				mesure.setBabyId(baby.getId());
        				
        				if(!saveMesure(mesure)){
        					return result;
        				}
        			}
        		}
    		}
    		// Reached also when the update changes no row; the number of rows updated is not
    		// checked.
    		result=true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}    	
    	return result;
    }
    
    /**
     * Get all the existing babies
     * @return a list with the babies found
     */
    public ArrayList<Baby> getBabies(){
    	// Returns an empty list when no rows are found or the query fails.
    	ArrayList<Baby> babies = new ArrayList<Baby>();
    	try{
    		// Get the cursor
			Cursor cursor = database.rawQuery(SQL_GET_BABIES, null);
			
			// Add each baby found to the list
			if (cursor.moveToFirst()) {
				do{
					Baby baby = new Baby(context);
					// Column indexes follow the order of SQL_GET_BABIES; changing the select list
					// means changing these reads.
					baby.setId(cursor.getLong(0));
					baby.setName(cursor.getString(1));
					baby.setSurname(cursor.getString(2));
					baby.setSex(cursor.getInt(3));
					Calendar birthDate = Calendar.getInstance();
					birthDate.setTimeInMillis(cursor.getLong(4));
					baby.setBirthDate(birthDate);
					baby.setBirthWeight(cursor.getFloat(5));
					baby.setBirthHeight(cursor.getFloat(6));
					baby.setActualWeight(cursor.getFloat(7));
					baby.setActualHeight(cursor.getFloat(8));
					baby.setUnitsOfMeasurement(cursor.getInt(9));
					baby.setPediatricEmergencyNumber(cursor.getString(10));
					baby.setPediatricContactNumber(cursor.getString(11));
					baby.setPediatricEmail(cursor.getString(12));
					baby.setPremature(cursor.getInt(13));
					baby.setGeneticDisorder(cursor.getString(14));
					babies.add(baby);
				}while (cursor.moveToNext()); 

			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}	
    	return babies;
    }
  
    /**
     * Get the Baby that matches the given id
     * @param babyId The id of the baby to retrieve
     * @return The baby with that id or null if it not exists
     */
    public Baby getBaby(long babyId){
    	// Stays null when there is no row or the query throws.
    	Baby baby = null;
    	
    	try{
    		// Prepare the query
    		String [] args = new String[] {String.valueOf(babyId)};
			Cursor cursor = database.rawQuery(SQL_GET_BABY, args);
			
			// Read the baby found
			if (cursor.moveToFirst()) { 
				baby = new Baby(context);
				baby.setId(cursor.getLong(0));
				baby.setName(cursor.getString(1));
				baby.setSurname(cursor.getString(2));
				baby.setSex(cursor.getInt(3));
				Calendar birthDate = Calendar.getInstance();
				birthDate.setTimeInMillis(cursor.getLong(4));
				baby.setBirthDate(birthDate);
				baby.setBirthWeight(cursor.getFloat(5));
				baby.setBirthHeight(cursor.getFloat(6));
				baby.setActualWeight(cursor.getFloat(7));
				baby.setActualHeight(cursor.getFloat(8));
				baby.setUnitsOfMeasurement(cursor.getInt(9));
				baby.setPediatricEmergencyNumber(cursor.getString(10));
				baby.setPediatricContactNumber(cursor.getString(11));
				baby.setPediatricEmail(cursor.getString(12));
				baby.setPremature(cursor.getInt(13));
				baby.setGeneticDisorder(cursor.getString(14));
			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}	
    	
    	return baby;
    }
    
    /**
     * Delete the given Baby with all their milestones, mesures and diary entries
     * @param baby The baby to be deleted
     */
	public void deleteBaby(Baby baby) {
		// The four deletes are separate statements with no transaction; an error halfway leaves
		// the later tables untouched.
		try{
			// Prepare the delete in Baby table
    		String whereClause="Z_PK = ?";
    		String[] whereArgs = new String[] {String.valueOf(baby.getId())};
    		// Delete baby
    		database.delete("ZBABY", whereClause, whereArgs);
    		
    		// Prepare the delete in Baby Diary Entries
    		whereClause="ZBABYID = ?";
    		whereArgs = new String[] {String.valueOf(baby.getId())};
    		// Delete baby diary entries
    		database.delete("ZDIARYENTRY", whereClause, whereArgs);
    		
    		// Prepare the delete in Baby Mesures
    		whereClause="ZBABYID = ?";
    		whereArgs = new String[] {String.valueOf(baby.getId())};
    		// Delete baby mesures
    		database.delete("ZBABYLOG", whereClause, whereArgs);
    		
    		// Prepare the delete in Baby Milestones
    		whereClause="ZBABYID = ?";
    		whereArgs = new String[] {String.valueOf(baby.getId())};
    		// Delete baby milestones
    		database.delete("ZBABYMILESTONE", whereClause, whereArgs);    		
		}catch(Exception e){
    		e.printStackTrace();
    	}	
	}
	/**
	 * Get the milestones for a given baby
	 * @param baby - The baby to get milistones
	 * @return A Sparsearray of milestones associated with the given baby
	 */
	public SparseArray<Milestone> getBabyMilestones(Baby baby){
		// Keyed by milestone id; an id that is missing has no entry here.
		SparseArray<Milestone> babyMilestones = new SparseArray<Milestone>();
    	try{
    		// Prepare the query
    		String [] args = new String[] {String.valueOf(baby.getId())};
			Cursor cursor = database.rawQuery(SQL_GET_BABY_MILESTONES, args);
			
			// Add each milestone found to the list
			if (cursor.moveToFirst()) { 
				do{
					Milestone milestone = new Milestone();
					milestone.setId(cursor.getInt(0));
					int done = cursor.getInt(1);
					// Only the stored value 1 means done; any other value reads as not done.
					if(done==1){
						milestone.setDone(true);
					}else{
						milestone.setDone(false);
					}
					babyMilestones.append(milestone.getId(),milestone);
				}while (cursor.moveToNext()); 
			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}	
    	return babyMilestones;
	}
	
	/**
	 * Updates a baby milestone or insert it if not exists
	 * @param milestoneId The id of the milestone to update
	 * @param babyId The id of the baby
	 * @param done true if is done, false otherwise
	 */
	public void updateBabyMilestone(int milestoneId, long babyId, boolean done){
		// Check and write are separate steps, so concurrent callers could insert two rows for one
		// pair.
		if(existBabyMilestone(milestoneId,babyId)){
			// Update the mestone
			ContentValues updateValues = new ContentValues();
    		if(done){
    			// Booleans are stored by ContentValues as 1 or 0, which getBabyMilestones reads
    			// back.
    			updateValues.put("ZDONE", true);
    		}else{
    			updateValues.put("ZDONE", false);
    		}
    		
    		// Prepare the condition where clause
    		String whereClause="ZMILESTONEID = ? AND ZBABYID = ?";
    		String[] whereArgs = new String[] {String.valueOf(milestoneId), String.valueOf(babyId)};
    		// Update baby milestone
    		database.update("ZBABYMILESTONE", updateValues, whereClause, whereArgs);     
		}else{
			// Insert the milestone
			// Prepare the new values
    		ContentValues insertValues = new ContentValues();
    		if(done){
    			insertValues.put("ZDONE", true);
    		}else{
    			insertValues.put("ZDONE", false);
    		}
    		insertValues.put("ZBABYID", babyId);
    		insertValues.put("ZMILESTONEID", milestoneId);
    		
    		database.insert("ZBABYMILESTONE", null, insertValues);
		}
	}
	
	private boolean existBabyMilestone(int milestoneId, long babyId){
		// Also false when the query throws, which then leads to an insert.
		boolean result = true;
    	try{
			// Prepare the query
    		String [] args = new String[] {String.valueOf(milestoneId), String.valueOf(babyId)};
			Cursor cursor = database.rawQuery(SQL_EXIST_BABYMILESTONE, args);
			
			if(cursor.getCount()<=0){
				// Empty list
				result=false;
			}
			cursor.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		result=false;
    	}
    	return result;
	}
	
	/**
	 * Return the list of the diary entries for the given baby
	 * @param baby The baby to retrieve the entries from
	 * @return A list with the baby diary entires, ordered by date descending (last to first)
	 */
	public ArrayList<DiaryEntry> getBabyDiaryEntries(Baby baby){
		// Returns an empty list when no entries are found or the query fails.
		ArrayList<DiaryEntry> babyDiaryEntries = new ArrayList<DiaryEntry>();
		try{
			// Get the cursor
    		String [] args = new String[] {String.valueOf(baby.getId())};
			Cursor cursor = database.rawQuery(SQL_GET_BABY_DIARY_ENTRIES, args);
			
			// Add each diary entry found to the list
			if (cursor.moveToFirst()) {
				do{
					// Cross the diary entries
					DiaryEntry diaryEntry = new DiaryEntry(context);
					// Baby id comes from the argument, since the query does not select it.
					diaryEntry.setBabyId(baby.getId());
					diaryEntry.setId(cursor.getLong(0));
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(cursor.getLong(1));
					diaryEntry.setDate(date);
					diaryEntry.setText(cursor.getString(2));
					diaryEntry.setTitle(cursor.getString(3));
					babyDiaryEntries.add(diaryEntry);
				}while (cursor.moveToNext()); 

			}
			cursor.close();
		}catch(Exception e){
    		e.printStackTrace();
    	}	
		
		return babyDiaryEntries;
	}
	
	/**
	 * Saves the diary entry. If It exists it will be updated, otherwise it will be added as new
	 * @param diaryEntry The diary entry to add sor update
	 * @return true if everything went ok
	 */
	public boolean saveBabyDiaryEntry(DiaryEntry diaryEntry){
		boolean result = false;
		try{
			// If the diary entry exists it is updated
			if(diaryEntry.getId()!=-1){
				// Prepare the new values
        		ContentValues updateValues = new ContentValues();
        		updateValues.put("ZTITLE", diaryEntry.getTitle());
        		updateValues.put("ZTEXT", diaryEntry.getText());
        		// Prepare the condition where clause
        		String whereClause="Z_PK = ?";
        		String[] whereArgs = new String[] {String.valueOf(diaryEntry.getId())};
        		// Update the entry
        		database.update("ZDIARYENTRY", updateValues, whereClause, whereArgs);
			}else{
				// if the diary Entry is new add it
				// Prepare the new values
        		ContentValues insertValues = new ContentValues();
        		insertValues.put("ZDATE", diaryEntry.getDate().getTimeInMillis());
        		insertValues.put("ZBABYID", diaryEntry.getBabyId());
        		insertValues.put("ZTEXT", diaryEntry.getText());
        		insertValues.put("ZTITLE", diaryEntry.getTitle());
        		
        		// Insert the value
        		long id = database.insert("ZDIARYENTRY", null, insertValues);
        		if(id==-1){
        			return result;
        		}else{
        			// The new row id is written back so the next save of this entry updates it.
        			diaryEntry.setId(id);
        		}
			}
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Delete the given diary entry
	 * @param diaryEntry The diary entry to delete
	 */
	public void deleteBabyDiaryEntry(DiaryEntry diaryEntry){
		try{
			// Prepare the delete in Diary Entry table
    		String whereClause="Z_PK = ?";
    		String[] whereArgs = new String[] {String.valueOf(diaryEntry.getId())};
    		// Delete diary Entry
    		database.delete("ZDIARYENTRY", whereClause, whereArgs);
		}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Get the list of mesures for a given baby
	 * @param baby - The baby to have the mesures for
	 * @return A list with the measures of the given baby
	 */
	public ArrayList<Mesure> getBabyMesures(Baby baby){
		// Ordered by date ascending, so the last element is the newest; updateBabyActualMesures
		// depends on this.
		ArrayList<Mesure> babyMesures = new ArrayList<Mesure>();
		try{
			// Get the cursor
    		String [] args = new String[] {String.valueOf(baby.getId())};
			Cursor cursor = database.rawQuery(SQL_GET_BABY_MESURES, args);
			
			// Add each mesure found to the list
			if (cursor.moveToFirst()) {
				do{
					// Cross the mesures entries
					Mesure mesure = new Mesure();
					mesure.setBabyId(baby.getId());
					mesure.setId(cursor.getLong(0));
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(cursor.getLong(1));
					mesure.setDate(date);
					mesure.setHeight(cursor.getFloat(2));
					mesure.setWeight(cursor.getFloat(3));
					babyMesures.add(mesure);
				}while (cursor.moveToNext()); 

			}
			cursor.close();
		}catch(Exception e){
    		e.printStackTrace();
    	}	
		
		return babyMesures;
	}	
	
	/**
	 * Saves the given measure
	 * @param mesure The mesure to save
	 * @return true if everything when ok
	 */
	public boolean saveMesure(Mesure mesure){
		boolean result = false;
		try{
			// An id of -1 marks a new measure; any other id updates the row with that Z_PK.
			if(mesure.getId()!=-1){
				// Mesures is updated
				// Prepare the new values
        		ContentValues updateValues = new ContentValues();
        		updateValues.put("ZDATE", mesure.getDate().getTimeInMillis());
        		updateValues.put("ZHEIGHT", mesure.getHeight());
        		updateValues.put("ZWEIGHT", mesure.getWeight());
        		// Prepare the condition where clause
        		String whereClause="Z_PK = ?";
        		String[] whereArgs = new String[] {String.valueOf(mesure.getId())};
        		// Update the entry
        		database.update("ZBABYLOG", updateValues, whereClause, whereArgs);
			}else{
				// If it is a new measure
				// Prepare the new values
        		ContentValues insertValues = new ContentValues();
        		insertValues.put("ZDATE", mesure.getDate().getTimeInMillis());
        		insertValues.put("ZHEIGHT", mesure.getHeight());
        		insertValues.put("ZWEIGHT", mesure.getWeight());
        		insertValues.put("ZBABYID", mesure.getBabyId());
        		
        		// Insert the value
        		long id = database.insert("ZBABYLOG", null, insertValues);
        		if(id==-1){
        			return result;
        		}else{
        			// The new row id is written back so the next save of this measure updates it.
        			mesure.setId(id);
        		}
			}
			result = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Update the baby mesures given the last mesure of his lis of mesures
	 * @param baby The baby to make the update
	 */
	public void updateBabyActualMesures(Baby baby){
		// Get the last mesure
		ArrayList<Mesure> mesures = getBabyMesures(baby);
		// With no measures the baby row and object keep their current values.
		if(mesures.size()>0){
			Mesure mesure = mesures.get(mesures.size()-1);
			
			// Prepare the new values
			ContentValues updateValues = new ContentValues();
			// A value of -1 means "not measured" and leaves the stored actual value unchanged. If
			// both are -1 there is nothing to set, and the update is skipped.
			if(mesure.getWeight()!=-1){
				updateValues.put("ZACTUALWEIGHT", mesure.getWeight());
				baby.setActualWeight(mesure.getWeight());
			}
			if(mesure.getHeight()!=-1){
				updateValues.put("ZACTUALHEIGHT", mesure.getHeight());
				baby.setActualHeight(mesure.getHeight());
			}
			
			// Prepare the condition where clause
			String whereClause="Z_PK = ?";
			String[] whereArgs = new String[] {String.valueOf(baby.getId())};
			// Update the Baby actual values
			if(updateValues.size()>0){
				database.update("ZBABY", updateValues, whereClause, whereArgs);
			}
		}
	}
	
	/**
	 * Removes one measure by Z_PK; the baby's actual values are not recomputed here.
	 */
	public void deleteMesure(Mesure mesure){
		try{
			// Prepare the condition where clause
        	String whereClause="Z_PK = ?";
        	String[] whereArgs = new String[] {String.valueOf(mesure.getId())};
        	// Delete the entry
        	database.delete("ZBABYLOG", whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

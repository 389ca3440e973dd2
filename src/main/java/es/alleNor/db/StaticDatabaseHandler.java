/*
 * Copies a language-specific SQLite file from the app assets into the databases folder under one
 * fixed name, then reads it through raw queries and turns rows into Concept, Milestone, Symptom,
 * Synonym and Question objects. Callers must run createDataBase, then openDataBase, before any
 * query method, because every query goes through the database field, which stays null until
 * openDataBase sets it. The query methods catch every Exception, print it and return what was
 * built so far, so a missing connection gives an empty or default result rather than a crash.
 * close() releases both this connection and any the helper opened.
 */
package es.alleNor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.Concept;
import es.alleNor.datamodel.Milestone;
import es.alleNor.datamodel.Question;
import es.alleNor.datamodel.Questions;
import es.alleNor.datamodel.Symptom;
import es.alleNor.datamodel.Synonym;
import es.alleNor.helpers.AgeHelper;
import es.alleNor.helpers.LevelHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The helper is used for its file path and to create the databases directory. onCreate and
 * onUpgrade do nothing, so all tables and rows come from the copied asset.
 */
public class StaticDatabaseHandler extends SQLiteOpenHelper
{
    /**
     * onUpgrade has no body, so raising this value changes no data in the copied file.
     */
    private static final int DB_VERSION = 1;
    /**
     * The local file name is the same for every language, so whichever asset was copied first
     * stays in use after a later locale change.
     */
    private static String INTERNAL_DB_NAME = "iPediatricStaticDB";
    /**
     * Asset names that copyDataBase picks by the default locale's language, with the English file
     * as the fallback.
     */
    private static String CA_DB_NAME = "Tarongeta_cat.sqlite";
    private static String DE_DB_NAME = "Tarongeta_de.sqlite";
    private static String EN_DB_NAME = "Tarongeta_en.sqlite";
    private static String ES_DB_NAME = "Tarongeta_esp.sqlite";
    private static String FR_DB_NAME = "Tarongeta_fr.sqlite";
    private static String IT_DB_NAME = "Tarongeta_ita.sqlite";

    /**
     * Column 0 is aliased _id, and getDictionary reads the term, description and what-to-do by
     * index 1 to 3, so the select order must not change.
     */
    private static String SQL_GET_DICTIONARY = "SELECT Z_PK AS _id, ZTERM, ZTERMDESCRIPTION, ZWHATTODO FROM ZDICTIONARY ORDER BY ZTERM";
    private static String SQL_GET_MILESTONE = "SELECT Z_PK AS _id, ZDAYALERTBEGIN, ZDAYALERTEND, ZDAYWARNING, ZMILESTONEDESCRIPTION, ZMILESTONETYPE, ZNAME FROM ZMILESTONE ORDER BY ZDAYWARNING";
    /**
     * Callers prefix both patterns with "%", so a row matches when ZAGE ends with the all-ages
     * string or with the requested group's string.
     */
    private static String SQL_GET_SYMPTOMS_BY_AGE = "SELECT Z_PK AS _id, ZGROUPID, ZAGE, ZFEVER, ZGENERALCRITERIADESCRIPTION, ZGREENHINT, ZGROUPNAME, ZHELP, ZMINIMUM, ZREDHINT, ZSYMPTOMNAME, ZYELLOWHINT FROM ZSYMPTOMGENERALCRITERIA WHERE ZAGE LIKE ? OR ZAGE LIKE ? ORDER BY ZSYMPTOMNAME ASC";
    /**
     * The single pattern ends in YES or NO, and getSynonyms reads column 1 as a concept term or a
     * symptom name depending on which one it used.
     */
    private static String SQL_GET_SYNONYMS = "SELECT Z_PK, ZSYMPTOMNAME, ZSYNONYM FROM ZSYNONYM WHERE ZDICTIONARYTERM LIKE ? ORDER BY ZSYNONYM ASC";
    private static String SQL_GET_GRAVITY_RESUME_NEWBORN = "SELECT ZCRITERIADESCRIPTION, ZLEVEL FROM ZGENERALCRITERIA WHERE ZCRITERIANAME LIKE ?";
    /**
     * Same select as the newborn query with the condition negated, so the two queries split the
     * table between them.
     */
    private static String SQL_GET_GRAVITY_RESUME_NO_NEWBORN = "SELECT ZCRITERIADESCRIPTION, ZLEVEL FROM ZGENERALCRITERIA WHERE NOT (ZCRITERIANAME LIKE ?)";
    /**
     * Ends in WHERE; getQuestionsForSymptom appends the age and symptom filters with placeholders
     * before running it.
     */
    private static String SQL_GET_QUESTIONS_FROM_SYMPTOMS = "SELECT ZSPECIFICCRITERIADESCRIPTION, ZHELP, ZLEVEL FROM ZSPECIFICCRITERIA WHERE ";
    private static String SQL_GET_MILESTONE_ID = "SELECT Z_PK FROM ZMILESTONE WHERE ZNAME LIKE ? AND ZMILESTONETYPE LIKE ? AND ZMILESTONEDESCRIPTION LIKE ?";
    /**
     * The two age patterns get a "%" prefix, but the symptom name is bound as given, so it matches
     * only the whole name, apart from any % or _ it contains.
     */
    private static String  SQL_GET_RELATED_CONCEPTS = "SELECT ZHELP FROM ZSPECIFICCRITERIA WHERE (ZAGE LIKE ? OR ZAGE LIKE ?) AND ZSYMPTOMNAME LIKE ? ORDER BY Z_PK";
    private static String SQL_GET_CONCEPT = "SELECT Z_PK AS _id, ZTERM, ZTERMDESCRIPTION, ZWHATTODO FROM ZDICTIONARY WHERE ZTERM LIKE ?";

    private Context context;
    /**
     * Null until openDataBase succeeds; every query method dereferences it.
     */
    private SQLiteDatabase database;
    /**
     * Always ends in "/", so it can be joined directly with a file name.
     */
    private String path;

    public StaticDatabaseHandler(Context context)
    {
        // Giving the helper the same name makes getReadableDatabase create the file exactly where
        // copyDataBase later writes.
        super(context,INTERNAL_DB_NAME,null,DB_VERSION);
        this.context = context;
        // All file access uses the databases folder the helper itself uses, joined with
        // INTERNAL_DB_NAME.
        this.path = context.getDatabasePath(INTERNAL_DB_NAME).getParent() + "/";
    }

    /**
     * Runs when the helper creates a new, empty file in createDataBase; the asset copy then
     * overwrites that file.
     */
    public void onCreate(SQLiteDatabase db)
    {

    }

    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion)
    {

    }

    @Override
    public synchronized void close()
    {
        // Null when openDataBase never ran or threw.
        if (database != null)
        {
            database.close();
        }

        // Closes the connection the helper may have kept from getReadableDatabase.
        super.close();
    }

    /**
     * Copies the asset only when no local file opens, so an existing file is never replaced. A
     * copy failure becomes an Error, so callers that catch Exception will not stop it.
     */
    public void createDataBase() throws IOException
    {
        boolean dbExist = checkDataBase();

        if(!dbExist)
        {
            // Opening through the helper creates the databases directory and an empty file.
            // FileOutputStream needs that directory before the asset is copied over the file, and
            // the connection is closed before the copy.
            this.getReadableDatabase().close();

            try
            {
                copyDataBase();
            }
            catch (IOException e)
            {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * SQLiteDatabase.openDatabase without a create flag throws SQLiteException when the file is
     * missing or cannot be opened read-write. That is caught here and leaves checkDB null, so the
     * result is false.
     */
    private boolean checkDataBase()
    {
        SQLiteDatabase checkDB = null;

        try
        {
            String myPath = this.path + INTERNAL_DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch(SQLiteException e)
        {

        }

        if(checkDB != null)
        {
            checkDB.close();
        }

        return checkDB != null ? true : false;
    }

    /**
     * Compares only the language part of the default locale, ignoring case. For example, fr_CA
     * gives "fr" and the French asset, and pt_BR matches none of the six and falls back to
     * English.
     */
    private void copyDataBase() throws IOException
    {
        Locale current = Locale.getDefault();
        String originDBName = null;
        if(current.getLanguage().equalsIgnoreCase(new Locale("ca").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.CA_DB_NAME;
        }
        else if(current.getLanguage().equalsIgnoreCase(new Locale("de").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.DE_DB_NAME;
        }
        else if(current.getLanguage().equalsIgnoreCase(new Locale("en").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.EN_DB_NAME;
        }
        else if(current.getLanguage().equalsIgnoreCase(new Locale("es").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.ES_DB_NAME;
        }
        else if(current.getLanguage().equalsIgnoreCase(new Locale("fr").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.FR_DB_NAME;
        }
        else if(current.getLanguage().equalsIgnoreCase(new Locale("it").getLanguage()))
        {
            originDBName = StaticDatabaseHandler.IT_DB_NAME;
        }
        else
        {
            originDBName = StaticDatabaseHandler.EN_DB_NAME;
        }

        InputStream myInput = context.getAssets().open(originDBName);
        String outFileName = this.path + INTERNAL_DB_NAME;
        // FileOutputStream truncates the empty file the helper created and then takes the asset's
        // bytes.
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it never
        // returns 0 before that.
        while ((length = myInput.read(buffer))>0)
        {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Must follow createDataBase. If the file is missing, openDatabase throws the unchecked
     * SQLException declared here.
     */
    public void openDataBase() throws SQLException
    {
        String myPath = this.path + INTERNAL_DB_NAME;
        database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Keyed by the raw term. Rows come in ZTERM order, so a repeated term keeps the values of its
     * last row.
     */
    public HashMap<String, Concept> getDictionary()
    {
        HashMap<String, Concept> concepts = new HashMap<String, Concept>();

        try
        {
            Cursor cursor = database.rawQuery(SQL_GET_DICTIONARY,null);

            if (cursor.moveToFirst())
            {
                do
                {
                    Concept concept = new Concept();

                    concept.setTerm(cursor.getString(1));
                    // Strip accents so the term can be searched without diacritics
                    concept.setNormalizedTerm(Normalizer.normalize(cursor.getString(1), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                    concept.setDescription(cursor.getString(2));
                    concept.setWhatToDo(cursor.getString(3));

                    concepts.put(concept.getTerm(),concept);

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return concepts;
    }

    public ArrayList<Milestone> getMilestones()
    {
        ArrayList<Milestone> milestones = new ArrayList<Milestone>();
        Cursor cursor = null;

        try
        {
            // Se cogen las milestones
            cursor = database.rawQuery(SQL_GET_MILESTONE,null);

            if (cursor.moveToFirst())
            {
                do
                {
                    Milestone milestone = new Milestone();

                    // Integer.parseInt on a NULL column throws NumberFormatException. That ends
                    // the loop, and the list returned holds the rows read before it.
                    milestone.setId(Integer.parseInt(cursor.getString(0)));
                    milestone.setDayAlertBegin(Integer.parseInt(cursor.getString(1)));
                    milestone.setDayAlertEnd(Integer.parseInt(cursor.getString(2)));
                    milestone.setDayWarning(Integer.parseInt(cursor.getString(3)));
                    milestone.setDescription(cursor.getString(4));
                    milestone.setType(cursor.getString(5));
                    milestone.setName(cursor.getString(6));

                    milestones.add(milestone);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return milestones;
    }

    /**
     * Each value gets a "%" prefix, so every stored column only has to end with it. A name of
     * "Walk" matches both "Walk" and "First Walk". Returns the first match's Z_PK, or -1 when
     * nothing matches or an error is caught.
     */
    public int getMilestoneId(Milestone milestone)
    {
        int milestoneId = -1;

        try
        {
            String[] parameters = new String[]{"%"+milestone.getName(),"%"+milestone.getType(),"%"+milestone.getDescription()};
            Cursor cursor = database.rawQuery(SQL_GET_MILESTONE_ID,parameters);

            if (cursor.moveToFirst())
            {
                milestoneId = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return milestoneId;
    }

    /**
     * Collects symptoms for the given group and for all ages, keyed by symptom name. When both
     * groups hold the same name, the later row replaces the earlier one, and the query does not
     * fix the order between equal names.
     */
    public HashMap<String, Symptom> getSymptomsByAge(Baby.AgeGroup ageGroup)
    {
        HashMap<String, Symptom> symptoms = new HashMap<String, Symptom>();

        try
        {
            String[] parameters = new String[]{"%"+ AgeHelper.stringFromAgeGroup(Baby.AgeGroup.AllAges), "%"+AgeHelper.stringFromAgeGroup(ageGroup)};
            Cursor cursor = database.rawQuery(SQL_GET_SYMPTOMS_BY_AGE,parameters);

            if (cursor.moveToFirst())
            {
                do
                {
                    Symptom symptom = new Symptom();

                    symptom.setId(Integer.parseInt(cursor.getString(0)));
                    // A NULL ZGROUPID makes parseInt throw, which stops the loop and returns the
                    // symptoms read so far.
                    symptom.setGroupId(Integer.parseInt(cursor.getString(1)));
                    symptom.setAge(cursor.getString(2));
                    symptom.setFever(cursor.getString(3));
                    symptom.setGeneralCristeriaDescription(cursor.getString(4));
                    symptom.setGreenHint(cursor.getString(5));
                    symptom.setGroupName(cursor.getString(6));
                    symptom.setHelp(cursor.getString(7));
                    symptom.setMinimum(cursor.getString(8));
                    symptom.setRedHint(cursor.getString(9));
                    symptom.setSymptomName(cursor.getString(10));
                    // NFD splits accented letters into a base letter and a combining mark, and the
                    // regex then drops every non-ASCII char. For example, "Vómitos" becomes
                    // "Vomitos".
                    symptom.setNormalizedSymptomName(Normalizer.normalize(cursor.getString(10), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                    symptom.setYellowHint(cursor.getString(11));

                    symptoms.put(symptom.getSymptomName(), symptom);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return symptoms;
    }

    /**
     * true selects rows whose ZDICTIONARYTERM ends in YES and stores column 1 as the concept term.
     * false selects rows ending in NO and stores it as the symptom name, leaving the other field
     * unset.
     */
    public ArrayList<Synonym> getSynonyms(boolean dictionary)
    {
        ArrayList<Synonym> synonyms = new ArrayList<Synonym>();

        try
        {
            String[] parameters = new String[]{"%" + (dictionary ? "YES" : "NO")};
            Cursor cursor = database.rawQuery(SQL_GET_SYNONYMS,parameters);

            if (cursor.moveToFirst())
            {
                do
                {
                    Synonym synonym = new Synonym();

                    synonym.setId(cursor.getInt(0));
                    if(dictionary)
                    {
                        synonym.setConceptTerm(cursor.getString(1));
                    }
                    else
                    {
                        synonym.setSymptomName(cursor.getString(1));
                    }
                    synonym.setSynonymName(cursor.getString(2));
                    synonym.setNormalizedSynonymName(Normalizer.normalize(cursor.getString(2), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));

                    synonyms.add(synonym);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return synonyms;
    }

    /**
     * Reads only the first row. The query has no ORDER BY, so SQLite decides which row that is.
     * When no row matches, the Question is returned as the constructor built it.
     */
    public Question getGravityResumeForAge(Baby.AgeGroup ageGroup)
    {
        Question question = new Question();

        try
        {
            String[] parameters = new String[]{"%" + AgeHelper.stringFromAgeGroup(Baby.AgeGroup.NewBorn)};
            Cursor cursor;
            if(ageGroup == Baby.AgeGroup.NewBorn)
            {
                cursor = database.rawQuery(SQL_GET_GRAVITY_RESUME_NEWBORN,parameters);
            }
            else
            {
                cursor = database.rawQuery(SQL_GET_GRAVITY_RESUME_NO_NEWBORN,parameters);
            }

            if (cursor.moveToFirst())
            {
                question.setDescription(cursor.getString(0));
                question.setLevel(LevelHelper.levelFromString(cursor.getString(1)));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return question;
    }

    /**
     * The three lists go to the setters first and are filled afterwards through these local
     * references. A thrown exception, such as a null symptom name, leaves them empty or partly
     * filled.
     */
    public Questions getQuestionsForSymptom(Baby.AgeGroup ageGroup, boolean hasFever, String feverName, Symptom symptom)
    {
        Questions questions = new Questions();
        ArrayList<Question> redQuestions = new ArrayList<Question>();
        ArrayList<Question> yellowQuestions = new ArrayList<Question>();
        ArrayList<Question> greenQuestions = new ArrayList<Question>();
        questions.setRedQuestions(redQuestions);
        questions.setYellowQuestions(yellowQuestions);
        questions.setGreenQuestions(greenQuestions);

        try
        {
            // Se coge tanto lo que hay para esa edad como lo que sirve para todas
            String ageFilter = "ZAGE IN (?,?)";
            // Si hay fiebre entonces tambien se coge esa informaci√≥n
            String symptomFilter;
            String[] parameters;
            // Adds the fever criteria only when fever is present and the symptom is not the fever
            // symptom itself. For example, symptom "Cough" with feverName "Fever" binds four
            // values. A null feverName with hasFever true makes compareTo throw, which is caught.
            if(hasFever && symptom.getSymptomName().compareTo(feverName) != 0)
            {
                symptomFilter = "ZSYMPTOMNAME IN (?,?)";
                // Bound in placeholder order: the two age strings for ZAGE, then the names for
                // ZSYMPTOMNAME.
                parameters = new String[]{AgeHelper.stringFromAgeGroup(Baby.AgeGroup.AllAges), AgeHelper.stringFromAgeGroup(ageGroup), feverName, symptom.getSymptomName()};
            }
            else
            {
                symptomFilter = "ZSYMPTOMNAME IN (?)";
                parameters = new String[]{AgeHelper.stringFromAgeGroup(Baby.AgeGroup.AllAges), AgeHelper.stringFromAgeGroup(ageGroup), symptom.getSymptomName()};
            }

            // Only the fixed filter text is concatenated, and all values go through placeholders.
            // IN compares exactly, unlike the LIKE suffix matches used elsewhere.
            String query = SQL_GET_QUESTIONS_FROM_SYMPTOMS +  ageFilter + " AND " +symptomFilter;
            Cursor cursor = database.rawQuery(query,parameters);

            if (cursor.moveToFirst())
            {
                do
                {
                    Question question = new Question();
                    question.setDescription(cursor.getString(0));
                    question.setHelp(cursor.getString(1));
                    // Rows whose level is not red, yellow or green are read but put in no list.
                    Symptom.LevelThreat level = LevelHelper.levelFromString(cursor.getString(2));
                    question.setLevel(level);
                    if(level == Symptom.LevelThreat.LevelRed)
                    {
                        redQuestions.add(question);
                    }
                    else if(level == Symptom.LevelThreat.LevelYellow)
                    {
                        yellowQuestions.add(question);
                    }
                    else if(level == Symptom.LevelThreat.LevelGreen)
                    {
                        greenQuestions.add(question);
                    }

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return questions;
    }

    /**
     * Takes ZHELP from the first matching row by Z_PK and treats each line as one term. For
     * example, "Fever\nCough\n" gives ["Fever", "Cough"], because split drops trailing empty
     * strings. A NULL ZHELP throws inside the try and yields an empty list.
     */
    public ArrayList<String> getRelatedConcepts(Symptom symptom,Baby.AgeGroup ageGroup)
    {
        ArrayList<String> terms = new ArrayList<String>();
        Cursor cursor = null;
        try
        {
            String[] parameters = new String[]{"%"+ AgeHelper.stringFromAgeGroup(Baby.AgeGroup.AllAges), "%"+AgeHelper.stringFromAgeGroup(ageGroup),symptom.getSymptomName()};
            cursor = database.rawQuery(SQL_GET_RELATED_CONCEPTS,parameters);

            if (cursor.moveToFirst())
            {
                String[] conceptsStr = cursor.getString(0).split("\n");
                for(int i = 0; i < conceptsStr.length;i++)
                {
                    terms.add(conceptsStr[i]);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return terms;
    }

    /**
     * Suffix match on ZTERM through the "%" prefix, with the first returned row used and no ORDER
     * BY. Returns null when nothing matches or an error is caught.
     */
    public Concept getConcept(String term)
    {
        Concept concept = null;

        try
        {
            String[] parameters = new String[]{"%"+term};
            Cursor cursor = database.rawQuery(SQL_GET_CONCEPT,parameters);

            if (cursor.moveToFirst())
            {
                concept = new Concept();

                concept.setTerm(cursor.getString(1));
                concept.setNormalizedTerm(Normalizer.normalize(cursor.getString(1), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                concept.setDescription(cursor.getString(2));
                concept.setWhatToDo(cursor.getString(3));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return concept;
    }
}

/*
 * Backs up the app's data to a server on a background thread while a progress dialog is shown.
 * doInBackground runs three steps in order and stops at the first one that returns false: it
 * writes the data model to a JSON file, zips that file with the photos it references, then POSTs
 * the zip with its MD5 checksum. The steps pass data through fields: filestoZip goes from the JSON
 * step to the zip step, backupZipFile goes from the zip step to the upload, and sendError goes
 * from the reply parser to onPostExecute. onPreExecute builds the dialog views that
 * onProgressUpdate and onPostExecute use later.
 */
package es.alleNor.sincrodata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.alleNor.R;
import es.alleNor.Utils;
import es.alleNor.datamodel.Baby;
import es.alleNor.datamodel.DataModel;
import es.alleNor.datamodel.DiaryEntry;
import es.alleNor.datamodel.Mesure;
import es.alleNor.datamodel.Milestone;
import es.alleNor.httpmanager.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run with params[0] as the user name and params[1] as the token; the context supplies dialogs,
 * strings and the package name used in the storage paths.
 */
public class BackupDataInBackground extends AsyncTask<String, Integer, String> {

    /**
     * The steps in the order doInBackground runs them; onProgressUpdate reads the current one on
     * the UI thread to choose the status text.
     */
    private enum State {CreatingJSON, CreatingZIP, SendingZIP}

    private State state;
    /**
     * Set by createBackupZipFile; the upload and the checksum read it, so they must run after that
     * step.
     */
    private File backupZipFile;
    /**
     * Stays null unless parseBackupData stores a message; onPostExecute shows it in place of the
     * generic processing error.
     */
    private String sendError;
    private String username;
    /**
     * URL-encoded into the upload's query string together with the checksum.
     */
    private String token;

    private Context context;
    private TextView statusTextView;
    /**
     * Holds the progress dialog first and the result dialog later; both click listeners dismiss
     * whichever dialog it holds at that moment.
     */
    private AlertDialog internalDialog;
    /**
     * Both bars have a maximum of 100. The global bar takes the values 0, 33, 66 and 100, one for
     * each step, and the partial bar moves from 0 to 100 within a step.
     */
    private ProgressBar globalProgressBar;
    private ProgressBar partialProgressBar;

    /**
     * Photo URIs in the order they are found, with the JSON file added last; createBackupData
     * clears the list each time it runs.
     */
    private ArrayList<Uri> filestoZip = new ArrayList<>();

    public BackupDataInBackground(Context context) {
        this.context = context;
    }

    /**
     * The steps are nested so each one runs only if the one before it succeeded; for example, if
     * zipping fails nothing is sent, the global bar stays at 33 and "-1" is returned.
     */
    @Override
    protected String doInBackground(String... params) {

        // "0" on success, "-1" on any failure
        String result = "-1";

        // Needs at least two parameters; with fewer, this throws on the background thread.
        username = params[0];
        token = params[1];
        // Cleared so that a message from an earlier run is not shown after this one.
        sendError = null;

        // Progress updates reach the UI thread later, so onProgressUpdate may already see the
        // state assigned below; if state is still null, no branch matches and the text set in
        // onPreExecute stays.
        publishProgress(0, 0);

        state = State.CreatingJSON;
        if (createBackupData()) {

            publishProgress(33, 0);

            state = State.CreatingZIP;
            if (createBackupZipFile()) {

                publishProgress(66, 0);

                state = State.SendingZIP;
                if (sendBackupZipFile()) {

                    publishProgress(100, 100);

                    result = "0";

                }

            }

        }

        return result;

    }

    /**
     * Runs on the UI thread with the value doInBackground returned; it dismisses the progress
     * dialog, then builds a one-button dialog_query that reports the outcome.
     */
    @Override
    protected void onPostExecute(String result) {

        internalDialog.dismiss();

        // compareTo returns 0 only for equal strings, so this is a plain equality test.
        if (result.compareTo("-1") == 0) {

            AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
            conditionsBuilder.setCancelable(true);
            internalDialog = conditionsBuilder.create();

            View tempView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query, null);

            TextView tempTextView;
            tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
            tempTextView.setText(context.getString(R.string.dialog_progress_error_title));

            tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
            // sendError is set only once the server's reply has been read; failures in the JSON,
            // zip or checksum steps fall back to the generic processing message.
            if (sendError != null) {
                tempTextView.setText(sendError);
            } else {
                tempTextView.setText(context.getString(R.string.dialog_progress_backup_processing_error));
            }

            Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
            tempButton.setText(context.getString(R.string.ok));
            tempButton.setOnClickListener(okListener);

            tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
            // The second option is hidden so the query layout shows a single OK button.
            tempButton.setVisibility(View.GONE);

            internalDialog.setView(tempView, 0, 0, 0, 0);
            internalDialog.show();

        } else if (result.compareTo("0") == 0) {

            AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
            // Unlike the progress dialog, the result dialog can also be closed with Back.
            conditionsBuilder.setCancelable(true);
            internalDialog = conditionsBuilder.create();

            View tempView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_query, null);

            TextView tempTextView;
            tempTextView = (TextView) tempView.findViewById(R.id.DialogQueryTitleTextView);
            tempTextView.setText(context.getString(R.string.dialog_progress_backup_processing_success_title));

            tempTextView = (TextView) tempView.findViewById(R.id.DialogQuerySubTitleTextView);
            tempTextView.setText(context.getString(R.string.dialog_progress_backup_processing_success_subtitle));

            Button tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption1Button);
            tempButton.setText(context.getString(R.string.ok));
            tempButton.setOnClickListener(okListener);

            tempButton = (Button) tempView.findViewById(R.id.DialogQueryOption2Button);
            tempButton.setVisibility(View.GONE);

            internalDialog.setView(tempView, 0, 0, 0, 0);
            internalDialog.show();

        }

    }

    /**
     * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so the user
     * cannot dismiss it during the backup; the layout is inflated without a parent, which is why
     * the lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onPreExecute() {

        AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
        conditionsBuilder.setCancelable(false);
        internalDialog = conditionsBuilder.create();

        View tempView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_progress, null);

        TextView tempTextView;
        Button tempButton;

        tempTextView = (TextView) tempView.findViewById(R.id.DialogProgressTitleTextView);
        tempTextView.setText(context.getString(R.string.dialog_progress_backup_processing_title));

        statusTextView = (TextView) tempView.findViewById(R.id.DialogProgressSubTitleTextView);
        statusTextView.setText(context.getString(R.string.dialog_progress_backup_processing_creatingJSON));

        // The cancel listener is attached, but the button is hidden, so it cannot be pressed in
        // this dialog.
        tempButton = (Button) tempView.findViewById(R.id.DialogProgressOption1Button);
        tempButton.setOnClickListener(cancelBackupProcessListener);
        tempButton.setVisibility(View.GONE);

        internalDialog.setView(tempView, 0, 0, 0, 0);
        internalDialog.show();

        // The maximum of 100 matches the percentages that every publishProgress call passes.
        globalProgressBar = (ProgressBar) tempView.findViewById(R.id.DialogProgressGlobalProgressBar);
        globalProgressBar.setMax(100);

        partialProgressBar = (ProgressBar) tempView.findViewById(R.id.DialogProgressPartialProgressBar);
        partialProgressBar.setMax(100);

    }

    /**
     * values[0] drives the global bar and values[1] the partial bar; every call in this class
     * passes both values.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        int globalProgress = values[0];
        int partialProgress = values[1];

        globalProgressBar.setProgress(globalProgress);
        partialProgressBar.setProgress(partialProgress);

        if (state == State.CreatingJSON) {
            statusTextView.setText(context.getString(R.string.dialog_progress_backup_processing_creatingJSON));
        } else if (state == State.CreatingZIP) {
            statusTextView.setText(context.getString(R.string.dialog_progress_backup_processing_creatingZIP));
        } else if (state == State.SendingZIP) {
            statusTextView.setText(context.getString(R.string.dialog_progress_backup_processing_sendingZIP));
        }

    }

    /**
     * Builds one JSON object holding app and user details and an array of babies, each with
     * measures, diary entries and completed milestones, and writes it as UTF-8 to
     * BACKUP_JSON_FILENAME on external storage. Returns true only once the file has been written;
     * any exception is caught and gives false.
     */
    private boolean createBackupData() {

        boolean result = false;

        JSONObject jsonData = new JSONObject();

        DataModel dataModel = DataModel.getInstance();

        // Prevents photos from an earlier call from being zipped twice.
        filestoZip.clear();

        try {

            JSONArray jsonBabies;
            JSONObject jsonBaby;
            JSONArray jsonMesures;
            JSONObject jsonMesure;
            JSONArray jsonDiaryEntries;
            JSONObject jsonDiaryEntry;
            JSONArray jsonMilestones;
            JSONObject jsonMilestone;

            String appVersion = Utils.getAppVersion(context);

            // With no app version, nothing is written and the method returns false.
            if (appVersion != null) {

                jsonData.put("appVersion", appVersion);

                jsonData.put("user", username);

                jsonData.put("platform", DataModel.OS_PLATFORM);

                jsonData.put("appMode", dataModel.getAppMode(context));

                jsonData.put("locale", Utils.getLocale());

                ArrayList<Baby> babies = dataModel.getBabies();
                Baby selectedBaby = dataModel.getSelectedBaby(context);

                jsonBabies = new JSONArray();
                // For each baby, the partial bar is reset to 0 at the start and set to 100 at the
                // end, while the global bar stays at 0.
                for (int i = 0; i < babies.size(); i++) {

                    publishProgress(0, 0);

                    Baby baby = babies.get(i);

                    jsonBaby = new JSONObject();
                    jsonBaby.put("name", baby.getName());
                    jsonBaby.put("surname", baby.getSurname());
                    jsonBaby.put("sex", baby.getSex());

                    // Birth dates keep only the day; measures and diary entries below also include
                    // the time.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String datestring = sdf.format(baby.getBirthDate().getTime());
                    jsonBaby.put("birthDate", datestring);

                    jsonBaby.put("unitsOfMeasurement", baby.getUnitsOfMeasurement());
                    jsonBaby.put("birthWeight", baby.getBirthWeight());
                    jsonBaby.put("birthHeight", baby.getBirthHeight());

                    // -1 marks an unknown value. org.json's put removes the key when the value is
                    // null, so an unknown weight leaves actualWeight out of the object altogether.
                    if (baby.getActualWeight() != -1) {
                        jsonBaby.put("actualWeight", baby.getActualWeight());
                    } else {
                        jsonBaby.put("actualWeight", null);
                    }

                    if (baby.getActualHeight() != -1) {
                        jsonBaby.put("actualHeight", baby.getActualHeight());
                    } else {
                        jsonBaby.put("actualHeight", null);
                    }

                    jsonBaby.put("emergencyNumber", baby.getPediatricEmergencyNumber());
                    jsonBaby.put("pediatricNumber", baby.getPediatricContactNumber());
                    jsonBaby.put("pediatricEmail", baby.getPediatricEmail());
                    jsonBaby.put("premature", baby.getPremature());
                    jsonBaby.put("geneticDisorder", baby.getGeneticDisorder());

                    String imagefilename = null;
                    Uri photo = baby.getPhoto();
                    if (photo != null) {

                        // Only the last path segment is stored; the zip step names each entry by
                        // its file's last segment too, so this value points to the photo inside
                        // the zip.
                        imagefilename = new File(photo.toString()).getName();
                        filestoZip.add(photo);

                    }

                    jsonBaby.put("image", imagefilename);

                    boolean currentBaby = false;
                    // Marked current only when both ids match and the id is not -1, so two babies
                    // that both have id -1 never count as a match.
                    if ((selectedBaby != null) && (baby.getId() != -1) && (baby.getId() == selectedBaby.getId())) {
                        currentBaby = true;
                    }

                    jsonBaby.put("currentBaby", currentBaby);

                    ArrayList<Mesure> mesures = dataModel.getBabyMesures(baby);

                    jsonMesures = new JSONArray();
                    for (int j = 0; j < mesures.size(); j++) {

                        publishProgress(0, 0);

                        Mesure mesure = mesures.get(j);

                        jsonMesure = new JSONObject();

                        if (mesure.getHeight() != -1) {
                            jsonMesure.put("height", mesure.getHeight());
                        } else {
                            jsonMesure.put("height", null);
                        }

                        if (mesure.getWeight() != -1) {
                            jsonMesure.put("weight", mesure.getWeight());
                        } else {
                            jsonMesure.put("weight", null);
                        }

                        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        datestring = sdf.format(mesure.getDate().getTime());

                        jsonMesure.put("date", datestring);

                        jsonMesures.put(jsonMesure);

                        publishProgress(0, 100);

                    }

                    // An empty list leaves the key out instead of writing an empty array; diary
                    // entries and milestones below work the same way.
                    if (jsonMesures.length() > 0) {
                        jsonBaby.put("babyLogs", jsonMesures);
                    }

                    ArrayList<DiaryEntry> diaryEntries = dataModel.getBabyDiaryEntries(baby);

                    jsonDiaryEntries = new JSONArray();
                    for (int j = 0; j < diaryEntries.size(); j++) {

                        publishProgress(0, 0);

                        DiaryEntry diaryEntry = diaryEntries.get(j);

                        jsonDiaryEntry = new JSONObject();
                        jsonDiaryEntry.put("title", diaryEntry.getTitle());
                        jsonDiaryEntry.put("text", diaryEntry.getText());

                        imagefilename = null;
                        photo = diaryEntry.getPhoto();
                        if (photo != null) {

                            imagefilename = new File(photo.toString()).getName();
                            filestoZip.add(photo);

                        }

                        jsonDiaryEntry.put("image", imagefilename);

                        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        datestring = sdf.format(diaryEntry.getDate().getTime());

                        jsonDiaryEntry.put("date", datestring);

                        jsonDiaryEntries.put(jsonDiaryEntry);

                        publishProgress(0, 100);

                    }

                    if (jsonDiaryEntries.length() > 0) {
                        jsonBaby.put("diary", jsonDiaryEntries);
                    }

                    // Walks the whole milestone catalogue and looks up this baby's record by
                    // milestone id. Only records marked done are exported, and their name, type
                    // and description come from the catalogue entry.
                    ArrayList<Milestone> milestones = dataModel.getMilestones();
                    SparseArray<Milestone> babyMilestones = dataModel.getBabyMilestones(baby);

                    jsonMilestones = new JSONArray();
                    for (int j = 0; j < milestones.size(); j++) {

                        publishProgress(0, 0);

                        Milestone milestone = milestones.get(j);
                        Milestone babyMilestone = babyMilestones.get(milestone.getId());

                        if (babyMilestone != null) {

                            if (babyMilestone.getDone()) {

                                jsonMilestone = new JSONObject();
                                jsonMilestone.put("milestoneName", milestone.getName());
                                jsonMilestone.put("milestoneType", milestone.getType());
                                jsonMilestone.put("milestoneDescription", milestone.getDescription());

                                jsonMilestones.put(jsonMilestone);

                            }

                        }

                        publishProgress(0, 100);

                    }

                    if (jsonMilestones.length() > 0) {
                        jsonBaby.put("babyMilestones", jsonMilestones);
                    }

                    jsonBabies.put(jsonBaby);

                    publishProgress(0, 100);

                }

                jsonData.put("babies", jsonBabies);

                publishProgress(0, 0);

                // The path is the external storage directory followed by the base path and the
                // package name; if that directory does not exist, createNewFile throws and the
                // method returns false.
                File backupFile = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName(), DataModel.BACKUP_JSON_FILENAME);
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                // Deleting and recreating the file means it starts empty instead of keeping data
                // from an earlier backup.
                backupFile.createNewFile();

                if (backupFile.exists()) {

                    OutputStream backupOutputStream = new FileOutputStream(backupFile);
                    backupOutputStream.write(jsonData.toString().getBytes(Charset.forName("UTF-8")));
                    backupOutputStream.close();

                    // Added after all photos, so the JSON file becomes the last entry in the zip.
                    filestoZip.add(Uri.fromFile(backupFile));

                    result = true;

                    publishProgress(0, 100);

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return result;

    }

    /**
     * Writes every file in filestoZip into one flat zip, naming each entry by its file name only.
     * Returns true once all of them have been copied; a photo that cannot be opened throws, and
     * the method returns false.
     */
    private boolean createBackupZipFile() {

        boolean result = false;

        try {

            byte[] buffer = new byte[1024];

            // Same directory as the JSON file; the result is kept in a field for the checksum and
            // the upload.
            backupZipFile = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName(), DataModel.BACKUP_ZIP_FILENAME);
            if (backupZipFile.exists()) {
                backupZipFile.delete();
            }
            backupZipFile.createNewFile();

            if (backupZipFile.exists()) {

                // try-with-resources closes zos before fos, and closing zos writes the zip's
                // central directory so the archive is complete.
                try (FileOutputStream fos = new FileOutputStream(backupZipFile);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {

                    for (Uri uriFile : filestoZip) {

                        publishProgress(33, 0);

                        // For a file URI, the encoded path is the file's location on disk.
                        File file = new File(uriFile.getEncodedPath());

                        ZipEntry ze = new ZipEntry(file.getName());
                        zos.putNextEntry(ze);

                        try (FileInputStream in = new FileInputStream(file)) {

                            int len;
                            // read returns -1 at end of file, so the loop copies all bytes and
                            // stops.
                            while ((len = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }

                        }

                        publishProgress(33, 100);

                    }

                    zos.closeEntry();

                }

                // Reached only if no exception was thrown while copying.
                publishProgress(33, 100);

                result = true;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return result;

    }

    /**
     * Computes the checksum, reads the whole zip into memory and POSTs its raw bytes with the
     * token and checksum in the query string, then parses the JSON reply. Returns true only when
     * the server reports success; without a checksum, nothing is sent.
     */
    private boolean sendBackupZipFile() {

        boolean sendFileResult = false;
        HttpURLConnection connection = null;

        try {

            String checksum = getBackupZipFileChecksum();
            if (checksum != null) {

                // Both values are URL-encoded, so characters such as '&' or '+' in the token
                // cannot change the query.
                String url = HttpManager.URL_ENDPOINT + "BackupData&Token=" + URLEncoder.encode(token, "UTF-8") + "&Checksum=" + URLEncoder.encode(checksum, "UTF-8");

                FileInputStream fileInputStream = new FileInputStream(backupZipFile);
                // The buffer is sized to the file's length, and the whole zip is held in memory
                // while it is sent.
                byte[] fileBytes = new byte[(int) backupZipFile.length()];
                fileInputStream.read(fileBytes);
                fileInputStream.close();

                URL connectURL = new URL(url);
                connection = (HttpURLConnection) connectURL.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Redirects are not followed, so the reply is read from the first server that
                // answers.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("charset", "utf-8");
                // The length is set from the byte count that the loop below writes.
                connection.setRequestProperty("Content-Length", Integer.toString(fileBytes.length));
                connection.setUseCaches(false);

                OutputStream outputStream = connection.getOutputStream();

                // Upload in chunks so the partial progress bar can follow the transfer
                int chunkSize = 1024;
                int loopPercentageProgress = 0;
                for (int i = 0; i < fileBytes.length; i += chunkSize) {

                    // For example, a 2500-byte file is sent in chunks of 1024, 1024 and 452 bytes,
                    // with progress 0, 40 and 81 published before each chunk (1024/2500 = 0.4096,
                    // so 40).
                    loopPercentageProgress = (int) (((float) i / fileBytes.length) * 100);
                    publishProgress(66, loopPercentageProgress);

                    // Only the last chunk can be shorter than chunkSize.
                    if ((fileBytes.length - i) >= chunkSize) {
                        outputStream.write(fileBytes, i, chunkSize);
                    } else {
                        outputStream.write(fileBytes, i, fileBytes.length - i);
                    }

                    outputStream.flush();

                }

                // Repeats the last value computed in the loop, or 0 for an empty file.
                publishProgress(66, loopPercentageProgress);

                outputStream.close();

                // HttpURLConnection throws an IOException here for an error status. The catch
                // below returns false with sendError still null, so the generic processing message
                // is shown.
                InputStream inputStream = connection.getInputStream();

                String serviceResult = Utils.StreamToString(inputStream);

                // May set sendError; the stream is closed afterwards, in both the success and the
                // failure case.
                sendFileResult = parseBackupData(serviceResult);

                inputStream.close();

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            // Also on a failed write or an error status, so the connection and its streams are
            // released.
            if (connection != null) {
                connection.disconnect();
            }

        }

        return sendFileResult;

    }

    /**
     * Computes the MD5 of the zip in 1024-byte blocks and returns it as lowercase hex; returns
     * null on any failure, and the upload is then skipped.
     */
    private String getBackupZipFileChecksum() {

        String result = null;

        try {

            InputStream inStream = new FileInputStream(Uri.fromFile(backupZipFile).getEncodedPath());
            byte[] buffer = new byte[1024];
            MessageDigest digester = MessageDigest.getInstance("MD5");

            // The read happens in the loop header, and only the bytes actually read are fed to the
            // digest.
            for (int read = 0; (read = inStream.read(buffer)) != -1; ) {
                digester.update(buffer, 0, read);
            }

            inStream.close();

            byte[] digest = digester.digest();

            // Signum 1 makes the digest read as positive; %032x keeps its leading zeros, so the hex
            // is always 32 characters, e.g. a digest starting 0x0A gives "0a...".
            BigInteger bigInt = new BigInteger(1, digest);
            result = String.format("%032x", bigInt);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return result;

    }

    /**
     * Expects a JSON object with a boolean Result. When Result is false, its ResultCode string
     * names a string resource that holds the message for the user.
     */
    private boolean parseBackupData(String data) {

        boolean result = false;

        try {

            JSONObject jsData = new JSONObject(data);

            boolean success = jsData.getBoolean("Result");
            if (success) {

                result = true;

            } else {

                // The server's error code names a string resource with the message to show
                String resultErrorCode = jsData.getString("ResultCode");
                // getIdentifier returns 0 when no resource has that name; getString(0) then
                // throws, and the catch below uses the generic error instead.
                int resourceId = context.getResources().getIdentifier(resultErrorCode, "string", context.getPackageName());

                String errorDescription = context.getString(resourceId);

                sendError = errorDescription;

            }

        } catch (Exception e) {

            // Also covers a reply that is not JSON or that lacks Result or ResultCode.
            result = false;

            sendError = context.getString(R.string.generic_error);

            e.printStackTrace();

        }

        return result;

    }

    /**
     * Only dismisses the current dialog; in practice this is the result dialog, since the progress
     * dialog has no OK button.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                internalDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Dismisses the progress dialog and cancels the task with interruption, so AsyncTask calls
     * onCancelled instead of onPostExecute.
     */
    private View.OnClickListener cancelBackupProcessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                internalDialog.dismiss();
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}

/*
 * Restores a user's data from a server backup as an Android background task, with a progress
 * dialog shown meanwhile. doInBackground runs five stages in order: fetch the ZIP URL and checksum
 * for a token, download and MD5-check the ZIP, unpack it, delete the local babies, then rebuild
 * babies, measures, diary entries and milestones from the JSON. It stops at the first stage that
 * returns false. Stages hand data on through fields (ZIPUrl, checksum, backupZipFile, the unpacked
 * JSON file and temp photo folder), while getError and milestonesError carry outcome details to
 * onPostExecute, which swaps the progress dialog for an error or success dialog.
 */
package es.alleNor.sincrodata;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the token as its first argument and returns "0" on success or "-1" when any stage fails;
 * each progress update is a pair of global and in-stage percentages.
 */
public class RestoreDataInBackground extends AsyncTask<String,Integer,String> 
{
	/**
	 * Current stage, set by doInBackground before each step and read by onProgressUpdate to pick
	 * the status text; the declaration order is not the run order, where decompressing comes
	 * before deleting.
	 */
	private enum State
	{
		GettingRestoreInfo,
		GettingZIP,
		DeleteBabies,
		DecrompressZIP,
		ProcessingJSON,
	}

	/**
	 * Views from the progress dialog, captured in onPreExecute; onProgressUpdate relies on them
	 * being set.
	 */
	private TextView statusTextView;
	private ProgressBar globalProgressBar;
	private ProgressBar partialProgressBar;
	private State state;
	/**
	 * Holds whichever dialog is showing: the progress dialog first, then the result dialog built
	 * in onPostExecute, so the click listeners dismiss whatever it refers to at click time.
	 */
	private AlertDialog internalDialog;

	//Data
	private Context context;
	private String token;
	/**
	 * Filled by parseRestoreData and read by getBackupZipFile; checksum is lowercased there before
	 * comparing with the file's lowercase MD5 hex.
	 */
	private String ZIPUrl;
	private String checksum;
	/**
	 * Download target, set in getBackupZipFile and reused by the checksum and decompression steps.
	 */
	private  File backupZipFile;
	/**
	 * User-facing error text; when it is still null after a failure, the error dialog falls back
	 * to a generic processing message.
	 */
	private String getError;
	/**
	 * Set when the backup's locale differs from the device locale; selects the milestone warning
	 * subtitle in the success dialog.
	 */
	private boolean milestonesError;

	//public constructor
	public RestoreDataInBackground(Context context)
	{
		this.context = context;
	}

	// Do the long-running work
	@Override
	protected String doInBackground(String... arguments) 
	{
		// The token is the first argument; it is URL-encoded into the restore request.
		token = arguments[0];

		// Cleared before any stage so only outcomes of this run reach onPostExecute.
		getError = null;
		milestonesError = false;
		// Global progress steps through 0, 20, 40, 60, 80 and 100 as stages start; the second
		// value tracks progress inside the current stage.
		publishProgress(0, 0);

		//Getting Restore information
		String resultCode;
		state = State.GettingRestoreInfo;
		// Each stage returns false on failure; the nesting stops at the first failure and returns
		// "-1", so later stages never run after an earlier one failed.
		if(getRestoreInfo() == false)
			resultCode = "-1";
		else
		{
			publishProgress(20, 0);
			//Getting ZIP
			state = State.GettingZIP;
			if(getBackupZipFile() == false)
				resultCode = "-1";
			else
			{
				//Decompressing before deleting babies, so a failure leaves the local ones in place
				publishProgress(40, 0);
				state = State.DecrompressZIP;
				if(decompressBackupZipFile() == false)
					resultCode = "-1";
				else
				{
					publishProgress(60, 0);
					// Deleting happens right before the JSON import so the restored babies
					// replace, rather than join, the local ones.
					state = State.DeleteBabies;
					if(deleteBabies() == false)
						resultCode = "-1";
					else
					{
						publishProgress(80, 0);
						state = State.ProcessingJSON;
						if(processJSONFile() == false)
							resultCode = "-1";
						else
						{
							//End
							publishProgress(100, 100);
							resultCode = "0";
						}
					}
				}
			}
		}

		return resultCode;
	}
	
	// "Release" the dialog
	@Override
	protected void onPostExecute(String result) 
	{
		//Close progress dialog
		internalDialog.dismiss();
		
		// Only "-1" and "0" come from doInBackground; both branches build the same query-layout
		// dialog with the second button hidden. AsyncTask calls onCancelled instead of this method
		// when the task was cancelled.
		if(result.compareTo("-1") == 0)
		{
			//Error
			AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
			conditionsBuilder.setCancelable(true);
			internalDialog = conditionsBuilder.create();
			LayoutInflater tempInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = tempInflater.inflate(R.layout.dialog_query, null);
			
			//Title
			TextView tempTextView = (TextView)tempView.findViewById(R.id.DialogQueryTitleTextView);
			tempTextView.setText(context.getString(R.string.dialog_progress_error_title));
			
			//SubTitle
			TextView subTitleTextView = (TextView)tempView.findViewById(R.id.DialogQuerySubTitleTextView);
			// getError is set only by the network and response-parsing steps; other failures, such
			// as a checksum mismatch or a JSON import error, leave it null and show the generic
			// text.
			if(getError != null)
				subTitleTextView.setText(getError);
			else
				subTitleTextView.setText(context.getString(R.string.dialog_progress_restore_processing_error));

			//OK
			Button tempButton = (Button)tempView.findViewById(R.id.DialogQueryOption1Button);
			tempButton.setText(context.getString(R.string.ok));
			tempButton.setOnClickListener(okListener);

			//Cancel
			Button cancelButton = (Button)tempView.findViewById(R.id.DialogQueryOption2Button);
			cancelButton.setVisibility(View.GONE);

			internalDialog.setView (tempView, 0, 0, 0, 0);
			internalDialog.show();
		}
		else if(result.compareTo("0") == 0)
		{
			//Success
			AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
			conditionsBuilder.setCancelable(true);
			internalDialog = conditionsBuilder.create();
			LayoutInflater tempInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tempView = tempInflater.inflate(R.layout.dialog_query, null);

			//Title
			TextView tempTextView = (TextView)tempView.findViewById(R.id.DialogQueryTitleTextView);
			tempTextView.setText(context.getString(R.string.dialog_progress_restore_processing_success_title));

			//SubTitle
			TextView subTitleTextView = (TextView)tempView.findViewById(R.id.DialogQuerySubTitleTextView);
			if(milestonesError == true)
				subTitleTextView.setText(context.getString(R.string.dialog_progress_backup_processing_success_milestones_error_subtitle));
			else
				subTitleTextView.setText(context.getString(R.string.dialog_progress_restore_processing_success_subtitle));

			//OK
			Button tempButton = (Button)tempView.findViewById(R.id.DialogQueryOption1Button);
			tempButton.setText(context.getString(R.string.ok));
			tempButton.setOnClickListener(okListener);

			//Cancel
			Button cancelButton = (Button)tempView.findViewById(R.id.DialogQueryOption2Button);
			cancelButton.setVisibility(View.GONE);

			internalDialog.setView (tempView, 0, 0, 0, 0);
			internalDialog.show();
		}
	}
	
	@Override
	protected void onPreExecute() 
	{
		//Show progress dialog
		AlertDialog.Builder conditionsBuilder = new AlertDialog.Builder(context);
		// Not cancelable, so the back key can't dismiss the progress dialog while the task runs.
		conditionsBuilder.setCancelable(false);
		internalDialog = conditionsBuilder.create();
		LayoutInflater tempInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = tempInflater.inflate(R.layout.dialog_progress, null);
		
		//Title
		TextView tempTextView = (TextView)tempView.findViewById(R.id.DialogProgressTitleTextView);
		tempTextView.setText(context.getString(R.string.dialog_progress_restore_processing_title));
		
		//SubTitle
		statusTextView = (TextView)tempView.findViewById(R.id.DialogProgressSubTitleTextView);
		statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_login));
		
		//Cancel
		Button tempButton = (Button)tempView.findViewById(R.id.DialogProgressOption1Button);
		tempButton.setOnClickListener(cancelRestoreProcessListener);
		tempButton.setVisibility(View.GONE);
		
		internalDialog.setView (tempView, 0, 0, 0, 0);
		internalDialog.show();

		// Bars are looked up after show(); onProgressUpdate runs only after onPreExecute has
		// returned, so they are set by then.
		globalProgressBar = (ProgressBar)tempView.findViewById(R.id.DialogProgressGlobalProgressBar);
		globalProgressBar.setMax(100);
		partialProgressBar = (ProgressBar)tempView.findViewById(R.id.DialogProgressPartialProgressBar);
		partialProgressBar.setMax(100);
	}

	@Override
	protected void onProgressUpdate(Integer... progressArray) 
	{
		// Each update must carry two values: global first, partial second.
		int globalProgress = progressArray[0];
		int partialProgress = progressArray[1];
		globalProgressBar.setProgress(globalProgress);
		partialProgressBar.setProgress(partialProgress);

		// The status text follows the stage held in state when the update is delivered on the UI
		// thread.
		if(state == State.GettingRestoreInfo)
			statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_gettingRestoreInfo));
		else if(state == State.GettingZIP)
			statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_gettingZIP));
		else if(state == State.DeleteBabies)
			statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_deletingBabies));
		else if(state == State.DecrompressZIP)
			statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_decompresZIP));
		else if(state == State.ProcessingJSON)
			statusTextView.setText(context.getString(R.string.dialog_progress_restore_processing_processingJSON));
	}

	private View.OnClickListener okListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				// Any exception from dismissing is only logged.
				internalDialog.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private View.OnClickListener cancelRestoreProcessListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				//Finish the background task
				internalDialog.dismiss();
				// cancel(true) requests interruption of the worker thread and keeps onPostExecute
				// from running.
				RestoreDataInBackground.this.cancel(true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Requests the restore information (ZIP URL and checksum) for the token
	 * @return Result
	 */
	private boolean getRestoreInfo()
	{
		boolean result = false;

		try
		{
			//get App's Version
			String appVersion = Utils.getAppVersion(context);
			// Without an app version no request is made and the method returns false with getError
			// left null.
			if(appVersion != null)
			{
				publishProgress(0, 50);
				//Build URL
				DefaultHttpClient httpclientGet = new DefaultHttpClient();
				// Token and locale are URL-encoded; platform and app version are appended as they
				// are.
				HttpGet httpGet = new HttpGet(HttpManager.URL_ENDPOINT + "RestoreData&Token=" + URLEncoder.encode(token, "UTF-8") + "&Locale=" + URLEncoder.encode(Utils.getLocale(), "UTF-8") + "&Platform=" + DataModel.OS_PLATFORM + "&AppVersion=" + appVersion);
				HttpResponse responseGet = httpclientGet.execute(httpGet);
				HttpEntity resEntityGet = responseGet.getEntity();
				// A missing body or a response that parseRestoreData rejects both leave result
				// false.
				if(resEntityGet != null && parseRestoreData(Utils.StreamToString(resEntityGet.getContent())))
				{
					publishProgress(0, 100);
					result = true;
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// IOException covers network failures and unsupported encoding, reported as no
			// connection; other exceptions leave getError unchanged.
			getError = context.getString(R.string.no_connection);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses the restore information response
	 * @param result Server response
	 * @return Result
	 */
	private boolean parseRestoreData(String result)
	{
		boolean parsed = false;

		try
		{
			JSONObject json = new JSONObject(result);
			// getBoolean throws when Result is missing or not a boolean, which lands in the catch
			// below with generic_error.
			if(json.getBoolean("Result"))
			{
				ZIPUrl = json.getString("ZIPUrl");
				checksum = json.getString("Checksum");
				parsed = true;
			}
			else
			{
				//The result code is the name of the error string resource
				int identifier = context.getResources().getIdentifier(json.getString("ResultCode"), "string", context.getPackageName());
				// getIdentifier yields 0 for an unknown name; getString(0) then throws, and the
				// catch replaces the message with generic_error.
				getError = context.getString(identifier);
			}
		}
		catch(Exception e)
		{
			getError = context.getString(R.string.generic_error);
			e.printStackTrace();
		}
		return parsed;
	}

	/**
	 * Downloads the backup ZIP file and validates its checksum
	 * @return Result
	 */
	private boolean getBackupZipFile()
	{
		boolean result = false;
		
		try
		{
			DefaultHttpClient httpclientGet = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(ZIPUrl);
			HttpResponse responseGet = httpclientGet.execute(httpGet);
			HttpEntity resEntityGet = responseGet.getEntity();
			if(resEntityGet != null)
			{
				long fileLength=resEntityGet.getContentLength();
				// The ZIP goes to a fixed name in the app folder on external storage; any previous
				// copy is deleted first so the download starts from an empty file.
				backupZipFile =new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName(), DataModel.BACKUP_ZIP_FILENAME);
				if(backupZipFile.exists())
					backupZipFile.delete();
				backupZipFile.createNewFile();
				
				// If the file could not be created, result stays false with no error message.
				if(backupZipFile.exists())
				{
					// try-with-resources closes both streams before the file is read back for the
					// MD5 check; a null checksum from a read error makes compareTo throw, which
					// ends in the generic catch as false.
					try(InputStream input = new BufferedInputStream(resEntityGet.getContent()); OutputStream output = new FileOutputStream(backupZipFile))
					{
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while((count = input.read(data)) != -1) 
						{
							total += count;
							output.write(data, 0, count);
							// Partial progress as a percentage of Content-Length, e.g. 512 of 2048
							// bytes gives 51200 / 2048 = 25; multiplying before dividing keeps
							// integer precision.
							publishProgress(20, (int)((total * 100) / fileLength));
						}
						output.flush();
					}
					
					//Validate the checksum
					if(checksum.toLowerCase().compareTo(getBackupZipFileChecksum()) == 0)
						result = true;
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			getError = context.getString(R.string.no_connection);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Gets the ZIP file checksum
	 * @return MD5 hex string, or null on error
	 */
	private String getBackupZipFileChecksum()
	{
		try
		{
			// Reads the whole file in 1 KB chunks into the MD5 digest; read returns -1 at the end,
			// which ends the loop.
			InputStream inStream = new FileInputStream(Uri.fromFile(backupZipFile).getEncodedPath());
			byte[] buffer = new byte[1024];
			 MessageDigest digest = MessageDigest.getInstance("MD5");
			 int numRead = 0;
			 while (numRead != -1) 
			 {
				 numRead = inStream.read(buffer);
				 if (numRead > 0)
				 {
					 digest.update(buffer, 0, numRead);
				 }
			}
			byte [] md5Bytes = digest.digest();

			// Signum 1 makes BigInteger treat the 16 digest bytes as unsigned, and %032x pads with
			// leading zeros, so a digest starting with byte 0x0A still yields 32 lowercase hex
			// digits beginning "0a".
			BigInteger bi = new BigInteger(1, md5Bytes);
			String hex = String.format("%032x", bi);
			inStream.close();
			return hex;
		}
		catch(Exception e)
		{
			// Any error, including a missing file, returns null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Delete all the local babies
	 * @return Result
	 */
	private boolean deleteBabies()
	{
		try
		{
			boolean result = true;
			// Photos are deleted before the database rows, while the baby's diary entries can
			// still be listed for it.
			ArrayList<Baby> babies = DataModel.getInstance().getBabies();
			for(int i = 0; i < babies.size(); i++)
			{
				publishProgress(60, 0);
				
				//Delete baby Photo
				Baby baby = babies.get(i);
				baby.deletePhoto();
				
				//Delete diary Photos
				ArrayList<DiaryEntry> diaryEntries = DataModel.getInstance().getBabyDiaryEntries(baby);
				for(int j = 0; j < diaryEntries.size(); j++)
				{
					DiaryEntry diaryEntry = diaryEntries.get(j);
					diaryEntry.deletePhoto();
				}
				
				//Delete baby in DB
				DataModel.getInstance().deleteBaby(baby);
				// The selection is cleared after each deletion so no deleted baby stays selected.
				DataModel.getInstance().setSelectedBaby(null, context);
				
				publishProgress(60, 100);	
			}
			// Also reports completion when there were no babies.
			publishProgress(60, 100);
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// An exception returns false, possibly after some babies were already deleted.
		return false;
	}
	
	/**
	 * Decompress the ZIP file
	 * @return Result
	 */
	private boolean decompressBackupZipFile()
	{
		try
		{
			byte[] buffer = new byte[1024];
			// Photos are unpacked into a temp subfolder; the JSON goes straight into the app
			// folder, where processJSONFile reads it.
			String tempPath = Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName() + DataModel.BACKUP_TEMP_PATH;
			String appFolderPath = Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName();
			int size;
			File tempFolder = new File(tempPath);
			tempFolder.mkdirs();
			// mkdirs then emptying gives a fresh temp folder; only direct files are removed, since
			// File.delete fails on non-empty subfolders.
			deleteDirectoryContent(tempFolder);
			try(ZipInputStream zin = new ZipInputStream(new FileInputStream(backupZipFile)))
			{
				ZipEntry ze = null;
				while((ze=zin.getNextEntry())!=null)
				{
					publishProgress(40, 0);
					FileOutputStream out = null;
					// Entries are matched by exact name: only the JSON file goes to the app
					// folder, everything else to the temp folder.
					if(ze.getName().compareTo(DataModel.BACKUP_JSON_FILENAME) == 0)
					{
						File jsonFile = new File(appFolderPath, DataModel.BACKUP_JSON_FILENAME);
						out = new FileOutputStream(jsonFile, false);
					}
					else
					{
						File photoFile = new File(tempPath, ze.getName());
						// An entry whose name resolves outside the temp folder, such as
						// "../x.jpg", is skipped unread.
						if(isInsideFolder(tempFolder, photoFile) == false)
						{
							zin.closeEntry();
							continue;
						}
						out = new FileOutputStream(photoFile, false);
					}
					// Closing the buffered stream also closes the FileOutputStream;
					// ZipInputStream.read returns -1 at the end of the current entry, not of the
					// archive.
					try(BufferedOutputStream fout = new BufferedOutputStream(out, 1024))
					{
						while((size = zin.read(buffer, 0, 1024)) != -1)
						{
							fout.write(buffer, 0, size);
						}
					}
					zin.closeEntry();
					publishProgress(40, 100);
				}
			}
			publishProgress(40, 100);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks whether a file lies inside the given folder
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException
	{
		// The trailing separator keeps a sibling like "temp2/x" from matching base "temp";
		// canonical paths resolve "..", so "temp/../x" ends outside and returns false.
		String basePath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Deletes the selected folder content
	 */
	private void deleteDirectoryContent(File folder)
	{
		if(folder.isDirectory())
		{
			// Non-recursive: subfolders that still hold files are not removed.
			File[] allFiles = folder.listFiles();
			for (File file : allFiles)
				file.delete();
		}
	}
	
	/**
	 * Process the JSON file with all the data
	 * @return Result
	 */
	private boolean processJSONFile()
	{
		try
		{
			//Open the file
			File jsonFile = new File(Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName(), DataModel.BACKUP_JSON_FILENAME);
			// The file is memory-mapped and decoded as UTF-8 in one go; the decoded String is
			// built before the stream is closed.
			FileInputStream stream = new FileInputStream(jsonFile);
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			String jsonString = Charset.forName("UTF-8").decode(bb).toString();
			stream.close();

			//Process the JSON File
			String tempPath = Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName() + DataModel.BACKUP_TEMP_PATH;
			String appFolderPath = Environment.getExternalStorageDirectory() + DataModel.getInstance().getBasePath() + context.getPackageName();
			JSONObject jsonData = new JSONObject(jsonString);
			
			//Check if the locale is the same
			String locale = jsonData.optString("locale");
			// A missing locale gives an empty string from optString and is not treated as a
			// mismatch.
			if(locale.isEmpty() == false && locale.compareTo(Utils.getLocale()) != 0)
				milestonesError = true;
			
			//Processing babies
			JSONArray jsonBabies = jsonData.optJSONArray("babies");
			if(jsonBabies != null)
			{
				for(int i = 0; i < jsonBabies.length(); i++)
				{
					publishProgress(80, 0);
					
					JSONObject jsonBaby = jsonBabies.getJSONObject(i);
					
					//Saving the baby
					Baby baby = new Baby(context);
					// Most fields use opt getters, so missing keys become empty strings, 0 or NaN;
					// birthDate uses getString, so a baby without that key throws and fails the
					// whole import.
					baby.setName(jsonBaby.optString("name"));
					baby.setSurname(jsonBaby.optString("surname"));
					baby.setSex(jsonBaby.optInt("sex"));
					String stringBirthDate = jsonBaby.getString("birthDate");
					if(stringBirthDate.isEmpty() == false)
					{
						// A dd/MM/yyyy parse already lands at midnight; the resets make the zero
						// time explicit.
						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
						Date date = formatter.parse(stringBirthDate);
						Calendar birthDate = Calendar.getInstance();
						birthDate.setTime(date);
						birthDate.set(Calendar.HOUR_OF_DAY, 0);
						birthDate.set(Calendar.SECOND, 0);
						birthDate.set(Calendar.MILLISECOND, 0);
						baby.setBirthDate(birthDate);
					}
					baby.setUnitsOfMeasurement(jsonBaby.optInt("unitsOfMeasurement"));
					baby.setBirthWeight((float)jsonBaby.optDouble("birthWeight"));
					baby.setBirthHeight((float)jsonBaby.optDouble("birthHeight"));
					double weight = jsonBaby.optDouble("actualWeight");
					// optDouble returns NaN for a missing key, so an absent current value is
					// simply not set.
					if(Double.isNaN(weight) == false)
						baby.setActualWeight((float)weight);
					double height = jsonBaby.optDouble("actualHeight");
					if(Double.isNaN(height) == false)
						baby.setActualHeight((float)height);
					baby.setPediatricEmergencyNumber(jsonBaby.optString("emergencyNumber"));
					baby.setPediatricContactNumber(jsonBaby.optString("pediatricNumber"));
					baby.setPediatricEmail(jsonBaby.optString("pediatricEmail"));
					baby.setPremature(jsonBaby.optInt("premature"));
					baby.setGeneticDisorder(String.valueOf(jsonBaby.optInt("geneticDisorder")));
					// The baby is saved before its photo and child records because those use
					// baby.getId(); a failed save aborts the import, leaving earlier babies saved
					// and the temp folder in place.
					if(DataModel.getInstance().saveBaby(baby, false) == false)
						return false;
					
					//Baby Image
					String photoFilename = jsonBaby.optString("image");
					// The image name comes from the JSON, so it must resolve inside the temp
					// folder before being moved.
					if(photoFilename.isEmpty() == false && isInsideFolder(new File(tempPath), new File(tempPath, photoFilename)))
					{
						File from = new File(tempPath, photoFilename);
						// The target name is the base image filename with "@" replaced by the baby
						// id, e.g. id 7 turns "img@" into "img7".
						String filename = DataModel.getInstance().getBaseImageFilename().replace("@", String.valueOf(baby.getId()));
						File to = new File(appFolderPath, filename);
						from.renameTo(to);
						baby.setPhoto(Uri.fromFile(to));
					}
					
					//Set the baby as the selected one
					if(jsonBaby.optBoolean("currentBaby") == true)
						DataModel.getInstance().setSelectedBaby(baby, context);
					
					publishProgress(80, 100);

					//Processing measures
					JSONArray jsonMesures = jsonBaby.optJSONArray("babyLogs");
					if(jsonMesures != null)
					{
						for(int j = 0; j < jsonMesures.length(); j++)
						{
							publishProgress(80, 0);
							
							JSONObject jsonMesure = jsonMesures.getJSONObject(j);
							Mesure mesure = new Mesure();
							// height and weight are reused from the baby section; the NaN checks
							// skip absent values per measure.
							height = jsonMesure.optDouble("height");
							if(Double.isNaN(height) == false)
								mesure.setHeight((float)height);
							weight = jsonMesure.optDouble("weight");
							if(Double.isNaN(weight) == false)
								mesure.setWeight((float)weight);
							String stringMesureDate = jsonMesure.getString("date");
							if(stringMesureDate.isEmpty() == false)
							{
								// Measure dates are truncated to midnight, dropping the time the
								// pattern parses.
								SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								Date date = formatter.parse(stringMesureDate);
								Calendar mesureDate = Calendar.getInstance();
								mesureDate.setTime(date);
								mesureDate.set(Calendar.HOUR_OF_DAY, 0);
								mesureDate.set(Calendar.MINUTE, 0);
								mesureDate.set(Calendar.SECOND, 0);
								mesureDate.set(Calendar.MILLISECOND, 0);
								mesure.setDate(mesureDate);
							}
							mesure.setBabyId(baby.getId());
							DataModel.getInstance().saveMesure(mesure);
							
							publishProgress(80, 100);
						}
					}
					// Called once all measures are saved, so it sees the full imported history.
					DataModel.getInstance().updateBabyActualMesures(baby);
					
					//Processing diary entries
					JSONArray jsonDiaryEntries = jsonBaby.optJSONArray("diary");
					if(jsonDiaryEntries != null)
					{
						for(int j = 0; j < jsonDiaryEntries.length(); j++)
						{
							publishProgress(80, 0);
							
							JSONObject jsonDiary = jsonDiaryEntries.getJSONObject(j);
							DiaryEntry diaryEntry = new DiaryEntry(context);
							diaryEntry.setTitle(jsonDiary.optString("title"));
							diaryEntry.setText(jsonDiary.optString("text"));
							// Like birthDate, a missing date key throws and fails the whole
							// import, while an empty one leaves the date unset.
							String stringDiaryDate = jsonDiary.getString("date");
							if(stringDiaryDate.isEmpty() == false)
							{
								SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
								Date date = formatter.parse(stringDiaryDate);
								Calendar diaryDate = Calendar.getInstance();
								diaryDate.setTime(date);
								// Diary dates keep their full time, which names the photo below.
								diaryEntry.setDate(diaryDate);
							}
							diaryEntry.setBabyId(baby.getId());
							DataModel.getInstance().saveBabyDiaryEntry(diaryEntry);
							
							//Diary photo
							photoFilename = jsonDiary.optString("image");
							if(photoFilename.isEmpty() == false && isInsideFolder(new File(tempPath), new File(tempPath, photoFilename)))
							{
								File from = new File(tempPath, photoFilename);
								// The photo name is the entry's time in milliseconds plus ".jpg",
								// stored in a subfolder named by the baby id.
								String filename = String.valueOf(diaryEntry.getDate().getTimeInMillis());
								filename += ".jpg";
								String foldername = appFolderPath + "/" + String.valueOf(diaryEntry.getBabyId()) + "/";
								File folder = new File(foldername);
								// mkdir creates only the last level; the app folder already exists
								// because the JSON was read from it.
								folder.mkdir();
								File to = new File(foldername, filename);
								from.renameTo(to);
								diaryEntry.setPhoto(Uri.fromFile(to));
							}
							
							publishProgress(80, 100);
						}
					}

					//Processing milestones
					JSONArray jsonMilestones = jsonBaby.optJSONArray("babyMilestones");
					if(jsonMilestones != null)
					{
						for(int j = 0; j < jsonMilestones.length(); j++)
						{
							publishProgress(80, 0);
							
							JSONObject jsonMilestone = jsonMilestones.getJSONObject(j);
							Milestone milestone = new Milestone();
							milestone.setName(jsonMilestone.optString("milestoneName"));
							milestone.setType(jsonMilestone.optString("milestoneType"));
							milestone.setDescription(jsonMilestone.optString("milestoneDescription"));
							// Milestones are matched against existing ones by name, type and
							// description; only a positive id is updated to true for this baby,
							// the rest are skipped.
							int milestoneId = DataModel.getInstance().getMilestoneId(milestone);
							if(milestoneId > 0)
								DataModel.getInstance().updateBabyMilestone(milestoneId, baby.getId(), true);
							publishProgress(80, 100);	
						}
					}
				}
			}
			
			//Remove the temp folder
			publishProgress(80, 0);
			// The temp folder, with any photos that were not moved, is removed only after every
			// baby has been imported.
			Utils.deleteRecursive(new File(tempPath));
			publishProgress(80, 100);
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}

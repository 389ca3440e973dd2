package es.alleNor.httpmanager;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each request method runs on its own new thread and reports back through the given Handler, so
 * callers never block and replies may arrive in any order.
 */
public class HttpManager {

	// The system property alleNor.api points the app at another server (e.g. the stand-in on 127.0.0.1).
	public static final String URL_ENDPOINT = System.getProperty("alleNor.api", "http://api.app-backend.example/API.aspx?op=");
	
	private static HttpManager instance = null;
	
	/**
	 * Static and shared by every client built below, so all requests use a 5 s connect timeout and
	 * a 10 s read timeout.
	 */
	private static HttpParams httpParameters;
	
	/**
	 * Sent in Message.arg1 so one Handler can tell which request a reply belongs to.
	 */
	public static final int REGISTER = 0;
	public static final int LOGIN = 1;
	public static final int REMEMBER_PASS = 2;
	public static final int BACKUP_DATA = 3;
	public static final int RESTORE_DATA = 4;
	
	protected HttpManager() {
	   setTimeoutParameters();
	}

	private void setTimeoutParameters() {
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 5000;
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;

		// Overwritten on each construction, but the constructor only runs from getInstance when no
		// instance exists yet.
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	}
	
	public static HttpManager getInstance() {
		if(instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}
	
	public void register(final String email, final String password, final String locale, final Handler httpHandler) {
		
		Thread messageSender = new Thread(new Runnable() {

		    public void run() {
		    	
		    	InputStream respstream = null;
				
		    	// On every path, arg2 carries the status: 0 when a response body is present, -1 on
		    	// IOException, -2 otherwise.
		    	Message msg = httpHandler.obtainMessage();
    	    	msg.obj = null;
    	    	msg.arg1 = REGISTER; /* REGISTER Operation */
    	    	
				//Setup the HTTP client & the request
				try {
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);
					HttpGet get = 
							new HttpGet(URL_ENDPOINT + "UserRegister" 
									+ "&Email=" + URLEncoder.encode(email, "UTF-8")
									+ "&Password=" + URLEncoder.encode(password, "UTF-8")
									+ "&Locale=" + locale);

					//Execute the HTTP Get Request
					HttpResponse responseGet = client.execute(get);
					HttpEntity resEntityGet = responseGet.getEntity(); 
					// The HTTP status code is not checked, so any response with a body, error
					// pages included, yields arg2 = 0.
					if (resEntityGet != null) { 
						respstream = resEntityGet.getContent();
						
						// The open stream goes to the Handler's thread and is never closed here,
						// so the receiver owns it.
						msg.obj = respstream;
						msg.arg2 = 0; /* Todo OK */
	
					}
					else {
						// A missing body is reported with the same code as an unexpected
						// exception.
						msg.arg2 = -2; /* Any other exception */
					}
				
				} catch (IOException e) {
					// This catch has to come before the Exception one, because Java rejects a
					// catch clause that an earlier, broader catch already covers.
					msg.arg2 = -1; /* IOException */
					e.printStackTrace();
				} catch (Exception e) {
					// A null email or password makes URLEncoder.encode throw NullPointerException,
					// which lands here as -2.
					msg.arg2 = -2; /* Any other exception */
					e.printStackTrace();
				}
				
				//Send the message to the Handler
				httpHandler.sendMessage(msg);
		    }
		});
		//Start the message sending process
		messageSender.start();

	}
	
	/**
	 * Reply arrives with arg1 = LOGIN, using the same arg2 codes as register.
	 */
	public void login(final String email, final String password, final Handler httpHandler) {
		
		Thread messageSender = new Thread(new Runnable() {

		    public void run() {
		    	
		    	InputStream respstream = null;
				
		    	Message msg = httpHandler.obtainMessage();
    	    	msg.obj = null;
    	    	msg.arg1 = LOGIN; /* LOGIN Operation */
				
				//Setup the HTTP client & the request
				try {
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);
					HttpGet get = new HttpGet(URL_ENDPOINT + "UserLogin" 
    	    						+ "&Email=" + URLEncoder.encode(email, "UTF-8")
    	    						+ "&Password=" + URLEncoder.encode(password, "UTF-8"));

					//Execute the HTTP Get Request
					HttpResponse responseGet = client.execute(get);
					HttpEntity resEntityGet = responseGet.getEntity(); 
					if (resEntityGet != null) { 
						respstream = resEntityGet.getContent();
						
						msg.obj = respstream;
						msg.arg2 = 0; /* Todo OK */
	
					}
					else {
						msg.arg2 = -2; /* Any other exception */
					}
				
				} catch (IOException e) {
					msg.arg2 = -1; /* IOException */
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2 = -2; /* Any other exception */
					e.printStackTrace();
				}
				
				//Send the message to the Handler
				httpHandler.sendMessage(msg);
		    }
		});
		//Start the message sending process
		messageSender.start();

	}

	/**
	 * Only the email is sent, and the reply carries arg1 = REMEMBER_PASS.
	 */
	public void rememberPassword(final String email, final Handler httpHandler) {
		
		Thread messageSender = new Thread(new Runnable() {

		    public void run() {
		    	
		    	InputStream respstream = null;
				
		    	Message msg = httpHandler.obtainMessage();
    	    	msg.obj = null;
    	    	msg.arg1 = REMEMBER_PASS; /* REMEMBER PASSWORD Operation */
				
				//Setup the HTTP client & the request
				try {
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);
					HttpGet get = new HttpGet(URL_ENDPOINT + "UserRememberPassword" 
    	    						+ "&Email=" + URLEncoder.encode(email, "UTF-8"));

					//Execute the HTTP Get Request
					HttpResponse responseGet = client.execute(get);
					HttpEntity resEntityGet = responseGet.getEntity(); 
					if (resEntityGet != null) { 
						respstream = resEntityGet.getContent();
						
						msg.obj = respstream;
						msg.arg2 = 0; /* Todo OK */
	
					}
					else {
						msg.arg2 = -2; /* Any other exception */
					}
				
				} catch (IOException e) {
					msg.arg2 = -1; /* IOException */
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2 = -2; /* Any other exception */
					e.printStackTrace();
				}
				
				//Send the message to the Handler
				httpHandler.sendMessage(msg);
		    }
		});
		//Start the message sending process
		messageSender.start();

	}
	
	/**
	 * The token and appVersion are URL-encoded, while locale and platform are appended exactly as
	 * given.
	 */
	public void restoreData(final String token, final String locale, final String platform, final String appVersion, final Handler httpHandler) {
		
		Thread messageSender = new Thread(new Runnable() {

		    public void run() {
		    	
		    	InputStream respstream = null;
				
		    	Message msg = httpHandler.obtainMessage();
    	    	
    	    	msg.obj = null;
    	    	msg.arg1 = RESTORE_DATA; /* RESTORE DATA Operation */
				
				//Setup the HTTP client & the request
				try {
					DefaultHttpClient client = new DefaultHttpClient(httpParameters);
					HttpGet get = new HttpGet(URL_ENDPOINT + "RestoreData" 
							+ "&Token=" + URLEncoder.encode(token, "UTF-8")
							+ "&Locale=" + locale
							+ "&Platform=" + platform
							+ "&AppVersion=" + URLEncoder.encode(appVersion, "UTF-8"));

					//Execute the HTTP Get Request
					HttpResponse responseGet = client.execute(get);
					HttpEntity resEntityGet = responseGet.getEntity(); 
					if (resEntityGet != null) { 
						
						respstream = resEntityGet.getContent();
						
						msg.obj = respstream;
						msg.arg2 = 0; /* Todo OK */
	
					}
					else {
						msg.arg2 = -2; /* Any other exception */
					}
				
				} catch (IOException e) {
					msg.arg2 = -1; /* IOException */
					e.printStackTrace();
				} catch (Exception e) {
					msg.arg2 = -2; /* Any other exception */
					e.printStackTrace();
				}
				
				//Send the message to the Handler
				httpHandler.sendMessage(msg);
		    }
		});
		//Start the message sending process
		messageSender.start();

	}
}

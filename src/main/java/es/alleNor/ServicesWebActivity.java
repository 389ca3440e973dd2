package es.alleNor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Calendar;

/**
 * Implementación de la activity encargada de mostrar contenido web (blog y redes sociales) dentro de la aplicación.
 */
public class ServicesWebActivity extends Activity {

	/**
	 * Referencia a nuestro activity
	 */
	private Activity activity = this;

	/**
	 * Web view donde realizar todas las llamadas
	 */
	private WebView mWebView;
	
	/**
	 * URL a cargar dentro de la aplicación.
	 */
	private String url;
	
	/**
	 * Istante de tiempo en el que se ha hecho la llamada sobre el blog.
	 */
	private Calendar blogSessionTime;
	
	/**
	 * Motor de tracking por el que recibir toda la información.
	 */
	private Tracker myTracker;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Establecemos los diferentes parámetros de nuestra activity
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Both calls request the same progress-bar feature, and both must happen before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		
		// Mostramos el objeto view en pantalla
		setContentView(R.layout.services_web);
		
		try {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The URL extra decides what is loaded and which title is shown once loading
				// finishes.
				url = extras.getString("URL");
				
				// En el caso de que sea el blog, almacenamos el tiempo en el que se ha entrado en dicho link.
				if (url.compareTo("http://www.baby-health-blog.example/") == 0) {
					// Only visits to the blog are timed. The start is taken here and sent when the
					// screen is left.
					blogSessionTime = Calendar.getInstance();
				}
				
				// Definimos la acción de cada uno de los componentes de la pantalla
				eventsDefinition();
				
				// Lanzamos la demanda de la página web
				loadURL();
			} else {
				// Without extras there is nothing to load, so the activity closes at once.
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// Any failure during setup, such as a missing "URL" extra, also closes the screen.
			finish();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
		// The tracker is obtained in onStart, so it exists before any back press or close click
		// uses it.
		myTracker = EasyTracker.getTracker();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Dependiendo del código de la tecla se realiza una acción concreta
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first walks through the WebView history, and only leaves the screen once no
			// earlier page remains.
			if (mWebView.canGoBack()) {
				mWebView.goBack();

				return true;
			} else {
				if (blogSessionTime != null) {
					// Obtenemos la hora actual
					final Calendar now = Calendar.getInstance();
					// The session length is the time in milliseconds from entering the blog until
					// leaving the screen.
					final long totalBlogSesionTime = now.getTimeInMillis() - blogSessionTime.getTimeInMillis();
					
					myTracker.sendTiming("manual_time", totalBlogSesionTime, "blog_session_time", null);
				}

				setResult(RESULT_OK);
				finish();

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Método utilizado para establecer todos aquellos callbacks oportunos para gestionar las acciones sobre
	 * los componentes de la pantalla.
	 */
	private void eventsDefinition() {
		Button tempButton;

		tempButton = (Button) findViewById(R.id.ServicesWebCloseButton);
		tempButton.setOnClickListener(exitListener);
	}
	
	/**
	 * Método encargado de cargar los datos leídos desde la web realizada, dentro de la view cargada por parte del activity para
	 * poder desplegar la información. 
	 */
	private void loadURL() {
		mWebView = (WebView) findViewById(R.id.ServicesWebWebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				// Actualizamos el texto sobre la barra del título para que se muestre el mensaje acorde al estado de la descarga del contenido web
				activity.setTitle(getString(R.string.services_web_loading));
				
				// Actualizamos el progreso real sobre la barra de la parte superior de la aplicación
				activity.setProgress(progress * 100);
				
				// Until loading completes the title shows the loading text. At 100 it switches to
				// the title for the site that was loaded.
				if (progress == 100) {
					// Definimos el titulo de la barra dependiendo del tipo de contenido que se está cargando.
					if (url.compareTo("http://www.baby-health-blog.example/") == 0) {
						activity.setTitle(R.string.services_web_blog_title);
					} else if (url.compareTo("https://ca-es.facebook.com/babyhealthapp/") == 0) {
						activity.setTitle(R.string.services_web_facebook_title);
					} else if (url.compareTo("https://twitter.com/babyhealthapp/") == 0){
						activity.setTitle(R.string.services_web_twitter_title);
					} else {
						activity.setTitle("");
					}
				}
			}
		});
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.loadUrl(url);
	}

	/*
	 * Clase auxiliar para gestionar las acciones de la WebView empleada para mostrar información dentro de nuestra aplicación.
	 */
	private class HelloWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// "sms:" links are handed to an external app through an intent. Any http or https link
			// stays inside this WebView.
			if (url.startsWith("sms:")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				view.loadUrl(url);
			}
			
			// Returning true for every URL means the WebView never navigates on its own. Schemes
			// other than sms, http and https are silently ignored.
			return true;
		}
		
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Cargamos el error propio en el caso de no poder recuperar la información relativa a la web de servicios de nuestra aplicación
			final String error = "<html><body style=\"position: relative; margin: 0; background: -webkit-gradient(linear,left top, left bottom, from(#f6f4f2), to(#b9b0a8)); -webkit-touch-callout: none;\"><p style=\"margin: auto; display: block; text-align: center;\"><br/><br/><br/>" +
					"<span style=\"position: relative;font-weight: bold; font-size: 16px; color: #45413d; text-shadow: black 0 1px 0;\">" + getString(R.string.services_web_error) +"</span>" +
					"</p></body></html>";
			// Any load error replaces the page with a local message built from a string resource.
			view.loadData(error, "text/html", "UTF-8");
		}
	}

	/**
	 * Event listener para controlar la pulsación sobre el botón para salir de dicho elemento.
	 */
	private View.OnClickListener exitListener = new View.OnClickListener() {

		public void onClick(View view) {
			try {
				if (blogSessionTime != null) {
					// Obtenemos la hora actual
					final Calendar now = Calendar.getInstance();
					final long totalBlogSesionTime = now.getTimeInMillis() - blogSessionTime.getTimeInMillis();
					
					// The timing is sent here as well as on back, since either way of leaving ends
					// the blog session.
					myTracker.sendTiming("manual_time", totalBlogSesionTime, "blog_session_time", null);
				}

				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

/*
 * Tests the services screen through intents. Each tap is read back as the next activity
 * Robolectric recorded, and for the web pages a ServicesWebActivity is built from that intent. Its
 * WebView clients are then called by hand to stand for page progress and link taps.
 */
package es.alleNor;

import static es.alleNor.TestSupport.app;
import static es.alleNor.TestSupport.idle;
import static es.alleNor.TestSupport.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import es.alleNor.datamodel.DataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The services screen as a user taps it: the premium link, the three web pages and the use
 * conditions.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Rebuilt for every test by setUp.
	 */
	private ServicesActivity activity;

	@Before
	public void setUp() {
		// The data is prepared before the activity is built, since the screen reads DataModel
		// during setup.
		TestSupport.openData();
		activity = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		idle();
	}

	/**
	 * Idling runs anything the click posted; the returned intent is taken off Robolectric's queue,
	 * or null if nothing was started.
	 */
	private Intent tap(int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void freeBuildShowsPremiumButtonThatOpensPremiumAppInMarket() {
		View premium = activity.findViewById(R.id.ServicesAppPremiumButton);
		assertEquals(View.VISIBLE, premium.getVisibility());
		Intent market = tap(R.id.ServicesAppPremiumButton);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		DataModel data = DataModel.getInstance();
		// The expected market link is the premium package followed directly by the referral, with
		// no separator.
		assertEquals("market://details?id=" + data.getPremiumPackage() + data.getPremiumReferral(), market.getData().toString());
	}

	@Test
	public void facebookTwitterAndBlogOpenTheirPageTitledOnceLoadedAndCloseOrBackLeave() {
		int[] buttons = {R.id.ServicesFacebookButton, R.id.ServicesTwitterButton, R.id.ServicesBlogButton};
		int[] titles = {R.string.services_web_facebook_title, R.string.services_web_twitter_title, R.string.services_web_blog_title};
		for (int i = 0; i < buttons.length; i++) {
			Intent page = tap(buttons[i]);
			assertEquals(ServicesWebActivity.class.getName(), page.getComponent().getClassName());
			// The started intent is passed in so the page activity gets its URL extra.
			ServicesWebActivity web = Robolectric.buildActivity(ServicesWebActivity.class, page).setup().get();
			WebView view = (WebView) web.findViewById(R.id.ServicesWebWebview);
			ShadowWebView shadow = shadowOf(view);
			assertEquals(page.getStringExtra("URL"), shadow.getLastLoadedUrl());

			// Progress below 100 keeps the loading title; at 100 the title becomes the page's own,
			// for example 40 gives loading.
			shadow.getWebChromeClient().onProgressChanged(view, 40);
			assertEquals(app().getString(R.string.services_web_loading), web.getTitle().toString());
			shadow.getWebChromeClient().onProgressChanged(view, 100);
			assertEquals(app().getString(titles[i]), web.getTitle().toString());
			// An SMS link on a device with no app for it leaves the page as it is.
			shadowOf(app()).checkActivities(true);
			// A true return tells the WebView not to load the link itself.
			assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "sms:112"));

			assertFalse(web.isFinishing());
			// Facebook and Twitter leave through the close button and the blog through the back
			// key, so both exits are covered.
			if (i < 2) {
				web.findViewById(R.id.ServicesWebCloseButton).performClick();
			} else {
				web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void useConditionsShowTheConditionsDialog() {
		activity.findViewById(R.id.ServicesUseConditionsButton).performClick();
		idle();
		// shownDialog gives null when nothing is showing, so this is checked before its views are
		// looked up.
		assertNotNull(shownDialog());
		assertNotNull(shownDialog().findViewById(R.id.DialogUseConditionsBodyTextView));
	}
}

/*
 * Drives MainActivity's account dialogs under Robolectric and checks both what the user sees and
 * what the server has recorded. Each test starts from question(), which relaunches MainActivity as
 * a first run and waits for the restore question. Its option buttons lead to the register form,
 * the login form, and through the login form to password recovery. click() taps a button and
 * settle() waits for a new dialog that is neither a processing spinner nor a task's progress
 * dialog. Assertions therefore read the dialog the user is finally left with. setUp gives each
 * test a fresh email, so accounts left on the shared server by other tests never collide.
 */
package es.alleNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import es.alleNor.datamodel.DataModel;
import es.alleNor.server.ApiServer;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Register, log in and recover the password from MainActivity's first-run restore question,
 * through HttpManager against the server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** An account made straight through the protocol, as another device would have made it. */
    static void register(String email, String password) throws Exception {
        // The email is URL-encoded because it holds "@". A refused registration fails here at once
        // instead of surfacing later as a login error.
        try (InputStream in = new URL(TestSupport.server().url() + "UserRegister&Email=" + URLEncoder.encode(email, "UTF-8")
                + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&Locale=en_US").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"Result\":true"));
        }
    }

    /** Runs the main looper until the dialog the test looks for is shown. */
    static Dialog await(Predicate<Dialog> wanted) {
        TestSupport.waitFor(() -> {
            // Only the latest dialog is tested, so an older dialog still open behind a newer one
            // never matches.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && wanted.test(d);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits for the dialog the user is left with after this one: the next step, an alert, or a
     * background task's closing dialog (not a "processing" spinner or a running task's progress).
     */
    static Dialog settle(Dialog before) {
        // The identity check keeps the tapped dialog itself from counting. A form that stays open
        // after an error would otherwise satisfy the wait before its alert appears.
        return await(d -> d != before && d.findViewById(R.id.DialogProcessingTitleTextView) == null
            && d.findViewById(R.id.DialogProgressTitleTextView) == null);
    }

    static Dialog click(Dialog dialog, int id) {
        // The click only starts the request; settle waits for its outcome.
        dialog.findViewById(id).performClick();
        return settle(dialog);
    }

    /** The progress dialog of the last backup or restore task shown. */
    static Dialog progress() {
        Dialog last = null;
        // The whole shown list is scanned, keeping the last dialog with a progress title. By the
        // time a test looks, the task has usually replaced it with its closing dialog, so the
        // latest dialog is no longer the progress one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            last = d.findViewById(R.id.DialogProgressTitleTextView) != null ? d : last;
        }
        return last;
    }

    static String message(Dialog alert) {
        // Valid only for AlertDialog alerts; a custom layout dialog makes the cast throw.
        return shadowOf((AlertDialog) alert).getMessage().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String email;

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.mountStorage();
        DataModel.getInstance().setAcceptedUseConditions(true, TestSupport.app());
        // nanoTime keeps emails unique across tests. Without it, an account left by an earlier
        // test would turn a register into err1003 or an unknown-email recovery into a success.
        email = "parent" + System.nanoTime() + "@example.com";
    }

    /** A fresh launch of MainActivity, up to its first-run restore question. */
    static Dialog question() {
        // Set again on every call, because some tests launch the activity several times and each
        // launch must reach the first-run question.
        DataModel.getInstance().setFirstAppExecute(true, TestSupport.app());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The title text is matched as well as the view id, since other query dialogs use the same
        // title view.
        return await(d -> d.findViewById(R.id.DialogQueryTitleTextView) != null
            && text(d, R.id.DialogQueryTitleTextView).equals(str(R.string.main_restore_question_title)));
    }

    private static String str(int id) {
        return TestSupport.app().getString(id);
    }

    private Dialog registerForm(String password, String repeat, boolean accept) {
        // Option3 of the restore question opens the register form; the login helper below uses
        // Option1.
        Dialog form = click(question(), R.id.DialogQueryOption3Button);
        type(form, R.id.DialogRegisterUsernameEditText, email);
        type(form, R.id.DialogRegisterPasswordEditText, password);
        type(form, R.id.DialogRegisterRepeatPasswordEditText, repeat);
        ((CheckBox) form.findViewById(R.id.DialogRegisterUseCheckBox)).setChecked(accept);
        return form;
    }

    private Dialog loginForm(String password) {
        Dialog form = click(question(), R.id.DialogQueryOption1Button);
        type(form, R.id.DialogLoginUsernameEditText, email);
        type(form, R.id.DialogLoginPasswordEditText, password);
        return form;
    }

    private Dialog forgotForm() {
        // The forgot form is the login dialog itself, switched by its forgot row: the title
        // changes, the password row is hidden, and Option1 then sends the recovery request.
        Dialog form = click(click(question(), R.id.DialogQueryOption1Button), R.id.DialogLoginForgotLinearLayout);
        assertEquals(str(R.string.dialog_login_forgot_password_title), text(form, R.id.DialogLoginTitleTextView));
        assertEquals(View.GONE, form.findViewById(R.id.DialogLoginPasswordLinearLayout).getVisibility());
        type(form, R.id.DialogLoginUsernameEditText, email);
        return form;
    }

    @Test
    public void registerCreatesTheAccountAndStoresTheUsername() throws Exception {
        Dialog form = registerForm("secret1", "secret1", true);
        Dialog alert = click(form, R.id.DialogRegisterOption1Button);

        assertEquals(str(R.string.dialog_register_success), message(alert));
        // Success closes the form, unlike the validation and server errors below, which keep it
        // open.
        assertFalse(form.isShowing());
        assertTrue(TestSupport.server().hasUser(email));
        assertEquals(email, DataModel.getInstance().getUsername(TestSupport.app()));
    }

    @Test
    public void registerFormErrorsSendNothing() throws Exception {
        // Each row holds the email, password, repeated password, accepted-conditions flag and
        // expected message resource.
        Object[][] cases = {
            {"not-an-email", "secret1", "secret1", true, R.string.dialog_login_username_error},
            {email, "secret1", "secret2", true, R.string.dialog_register_password_repeat_error},
            {email, "secret1", "secret1", false, R.string.dialog_register_use_conditions_error},
        };
        for (Object[] c : cases) {
            // registerForm reads the field, so it is reassigned per case. Only the first row
            // breaks the email; the others captured the valid email when the array was built.
            email = (String) c[0];
            Dialog form = registerForm((String) c[1], (String) c[2], (Boolean) c[3]);
            assertEquals(str((Integer) c[4]), message(click(form, R.id.DialogRegisterOption1Button)));
            assertTrue(form.isShowing());
            // The case's own email is absent on the server, showing that validation stopped the
            // request before anything was sent.
            assertFalse(TestSupport.server().hasUser(email));
        }
    }

    @Test
    public void loginClosesTheFormAndStartsTheRestoreWithTheToken() throws Exception {
        register(email, "secret1");
        Dialog form = loginForm("secret1");
        Dialog result = click(form, R.id.DialogLoginOption1Button);

        assertFalse(form.isShowing());
        // progress() is used because the latest dialog is already the restore's closing query
        // dialog, which the next assertions read.
        assertEquals(str(R.string.dialog_progress_restore_processing_title), text(progress(), R.id.DialogProgressTitleTextView));
        assertEquals(email, DataModel.getInstance().getUsername(TestSupport.app()));
        // The token was taken: the restore got past it to the server's "no backup" answer.
        assertEquals(str(R.string.err5003), text(result, R.id.DialogQuerySubTitleTextView));
    }

    @Test
    public void forgotPasswordForAKnownEmail() throws Exception {
        register(email, "secret1");
        Dialog form = forgotForm();
        Dialog alert = click(form, R.id.DialogLoginOption1Button);

        assertEquals(str(R.string.dialog_login_forgot_password_success), message(alert));
        assertFalse(form.isShowing());
    }

    @Test
    public void serverRefusalsShowItsMessageAndKeepTheForm() throws Exception {
        register(email, "secret1");

        Dialog form = registerForm("other1", "other1", true);
        // With the account already registered, a second registration is refused with err1003 and a
        // wrong password with err2003.
        assertEquals(str(R.string.err1003), message(click(form, R.id.DialogRegisterOption1Button)));
        assertTrue(form.isShowing());

        form = loginForm("wrong");
        assertEquals(str(R.string.err2003), message(click(form, R.id.DialogLoginOption1Button)));
        assertTrue(form.isShowing());

        // An email never registered, so the recovery request gets err3003.
        email = "nobody" + System.nanoTime() + "@example.com";
        form = forgotForm();
        assertEquals(str(R.string.err3003), message(click(form, R.id.DialogLoginOption1Button)));
        assertTrue(form.isShowing());
        // None of the refused requests stored a username.
        assertNull(DataModel.getInstance().getUsername(TestSupport.app()));
    }

    @Test
    public void serverNotRunningShowsNoConnection() throws Exception {
        // The port is kept so the server restarted in finally listens where the app's URL points.
        int port = URI.create(TestSupport.server().url()).getPort();
        // The form is opened while the server is still up; only the recovery request then meets
        // the closed port.
        Dialog form = forgotForm();
        TestSupport.server().stop();
        try {
            assertEquals(str(R.string.no_connection), message(click(form, R.id.DialogLoginOption1Button)));
            assertTrue(form.isShowing());
        } finally {
            // Stored back into the shared field, so later tests in the run use the new instance.
            TestSupport.server = ApiServer.start(port);
        }
    }
}

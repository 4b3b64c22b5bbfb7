/*
 * Checks the start, sign-in, forgotten-password and home screens against the test API server. Each
 * test starts from a running, reset server and a fresh host. It launches an activity, presses its
 * views, and reads which activity the app starts next and what it saved in preferences. logIn and
 * resetPassword wrap the sign-in form and the reset dialog, and wait until the app has answered.
 */
package com.pelnoren.biodymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnoren.common.helpers.PreferencesHelper;
import com.pelnoren.host.AppRunner;
import com.pelnoren.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;

/** J1 start, J2 log in, J3 forgotten password, J4 home. */
@RunWith(AppRunner.class)
public class LoginFlowTest {

    @Before
    public void up() throws Exception {
        // The server has to be running and reset before the host comes up, so no test sees data
        // left by an earlier one.
        ApiServer.start();
        ApiServer.reset();
        Host.up(true);
    }

    /**
     * Reads the string from the app's resources, so assertions match the language in use.
     */
    private static String text(int id) {
        return Host.app().getString(id);
    }

    @Test
    public void startGoesToLoginWithoutValidTokenAndHomeWithOne() {
        // Three starts, with no token, with an unknown token and with a known token; only the
        // known token reaches the home screen, and marking the session connected is not enough on
        // its own.
        Host.launch(SplashScreen.class, null);
        assertEquals(LoginActivity.class, Host.follow(30000, 0).getClass());

        PreferencesHelper.save(Host.app(), "token", "not-a-token");
        PreferencesHelper.save(Host.app(), "isConnected", "true");
        Host.launch(SplashScreen.class, null);
        assertEquals(LoginActivity.class, Host.follow(30000, 0).getClass());

        PreferencesHelper.save(Host.app(), "token", "test-token-alice");
        Host.launch(SplashScreen.class, null);
        assertEquals(ChoiceActivity.class, Host.follow(30000, 0).getClass());
    }

    @Test
    public void startOfflineGoesToLoginAfterTwoSeconds() {
        Host.online(false);
        Host.launch(SplashScreen.class, null);
        // Offline, the splash waits two seconds: nothing has started at 1.9 s, and by 2.1 s the
        // login intent has appeared, carrying tokenTest "false".
        Host.advance(1900);
        assertNull(Host.started());
        Host.advance(200);
        Intent next = Host.started();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("false", next.getStringExtra("tokenTest"));
    }

    private static Activity logIn(String email, String password) {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        View signIn = login.findViewById(R.id.email_sign_in_button);
        signIn.performClick();
        // The sign-in button is disabled while the request runs, so it being enabled again marks
        // the answer.
        Host.until(signIn::isEnabled, 30000, 0);
        Intent next = Host.started();
        // If nothing was started, sign-in failed and the login screen is returned; otherwise the
        // started intent is launched as ChoiceActivity.
        return next == null ? login : Host.launch(ChoiceActivity.class, next);
    }

    @Test
    public void logInSavesTheSessionAndHomeGreetsTheUser() {
        Activity home = logIn("staff@clinic.example", "secret");
        assertEquals(ChoiceActivity.class, home.getClass());
        assertEquals("staff@clinic.example", PreferencesHelper.get(home, "emailUser"));
        assertEquals("true", PreferencesHelper.get(home, "isConnected"));
        assertTrue(PreferencesHelper.get(home, "token").length() > 0);
        // The greeting is the welcome string followed by the user's name from the server.
        assertTrue(Host.texts(home).contains(text(R.string.help_welcome) + " Alice Martin"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsToldAndNothingSaved() {
        Activity login = logIn("staff@clinic.example", "wrong");
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(text(R.string.error_incorrect_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        // A failed sign-in leaves the token empty.
        assertEquals("", PreferencesHelper.get(login, "token"));

        login = logIn("", "secret");
        assertEquals(text(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals("", PreferencesHelper.get(login, "token"));
    }

    private static void resetPassword(String email) {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password).performClick();
        Host.settle(100);
        // The dialog fragment is found by its tag, after the settle has given the click time to
        // show it.
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(DialogPasswordFragment.TAG);
        ((TextView) dialog.getDialog().findViewById(R.id.passforgotten)).setText(email);
        // Clearing earlier toasts lets the wait below see only the reset answer.
        ShadowToast.reset();
        dialog.getDialog().findViewById(R.id.resetPass).performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, 0);
    }

    @Test
    public void forgottenPasswordIsSentForAKnownEmailOnly() {
        resetPassword("staff@clinic.example");
        assertEquals(text(R.string.emailis_sent), ShadowToast.getTextOfLatestToast());
        resetPassword("nobody@clinic.example");
        assertEquals(text(R.string.ivalid_email_notexist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordAnswerIsToldAfterTheDialogWasClosedWithBack() {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password).performClick();
        Host.settle(100);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(DialogPasswordFragment.TAG);
        ((TextView) dialog.getDialog().findViewById(R.id.passforgotten)).setText("staff@clinic.example");
        ShadowToast.reset();
        dialog.getDialog().findViewById(R.id.resetPass).performClick();
        // Closing the dialog with Back right after pressing reset must not lose the answer, which
        // still arrives as a toast.
        dialog.getDialog().onBackPressed();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, 0);
        assertEquals(text(R.string.emailis_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeButtonsOpenTheThreeJobs() {
        // A valid token is stored first so home opens; each button's started intent then names its
        // target screen.
        PreferencesHelper.save(Host.app(), "token", "test-token-alice");
        ChoiceActivity home = Host.launch(ChoiceActivity.class, null);
        home.findViewById(R.id.patient_existant).performClick();
        assertEquals(PatientListActivity.class.getName(), Host.started().getComponent().getClassName());
        home.findViewById(R.id.nouveau_patient).performClick();
        assertEquals(PatientFormActivity.class.getName(), Host.started().getComponent().getClassName());
        home.findViewById(R.id.mesure_rafale).performClick();
        assertEquals(RafaleActivity.class.getName(), Host.started().getComponent().getClassName());
    }
}

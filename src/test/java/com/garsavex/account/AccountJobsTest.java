/*
 * Runs the account screens against the test backend, starting each test from the home screen with
 * the intro marked as shown. Each flow clicks through the drawer's account header, starts every
 * screen the app asked for with AppLaunch.start, types into fields directly, and waits for success
 * dialogs through shows. Verification codes are read from the test server and fed back as links,
 * in the same way a mailed link would arrive. Two helpers take the common routes, one to a
 * signed-in account editor and one to a sign-up form with an address filled in.
 */
package com.garsavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.ChangeEmailActivity;
import com.garsavex.activities.account.ChangePasswordActivity;
import com.garsavex.activities.account.CheckEmailActivity;
import com.garsavex.activities.account.CompleteResetPasswordActivity;
import com.garsavex.activities.account.EditAccountActivity;
import com.garsavex.activities.account.ResetPasswordActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.account.SignUpActivity;
import com.garsavex.activities.account.SignUpOptInActivity;
import com.garsavex.helpers.UserSharedPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account jobs from the home screen's drawer header and the account screens' own fields and
 * buttons: sign-up, password reset through the mailed link, password and e-mail change, sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Signing in with the password demo1234 yields a user with this address, and the reset test
     * uses it as the account to reset.
     */
    private static final String EMAIL = "demo@example.com";

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();
    /**
     * Set anew before each test; every flow starts from this screen's drawer header.
     */
    private MainActivity home;

    @Before
    public void startAtTheHomeScreen() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        // Launches the app all the way to the home screen.
        home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpAcceptsTheTermsAndMailsTheConfirmationCode() {
        SignUpActivity signUp = signUpFormWithEmail("traveller@example.com");
        // Asking to sign up first opens the terms screen, for a result.
        signUp.findViewById(R.id.sign_up_fragment_button_sign_up).performClick();

        // The intent of the screen the sign-up form asked for, which is used to start the terms
        // screen itself.
        Intent terms = AppLaunch.awaitStartedActivity(signUp);
        SignUpOptInActivity optIn = AppLaunch.start(SignUpOptInActivity.class, terms);
        optIn.findViewById(R.id.action_opt_in).performClick();
        // Hands the terms screen's result back to the sign-up form, which then mails the code and
        // opens the check-e-mail screen.
        shadowOf(signUp).receiveResult(terms, shadowOf(optIn).getResultCode(), shadowOf(optIn).getResultIntent());

        CheckEmailActivity checkEmail = AppLaunch.start(CheckEmailActivity.class);
        assertTrue(AppLaunch.showsText(checkEmail, "traveller@example.com"));
        // The server holds a code for the address only after it has handled the sign-up.
        assertNotNull(backend.server().verificationCode("traveller@example.com"));
    }

    @Test
    public void theKeyboardsDoneOnTheSignUpEmailAsksForTheTerms() {
        SignUpActivity signUp = signUpFormWithEmail("traveller@example.com");
        ((EditText) signUp.findViewById(R.id.sign_up_fragment_input_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent next = AppLaunch.awaitStartedActivity(signUp);
        // The asked-for screen is recognised by its component's class name.
        assertEquals(SignUpOptInActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheMailedLinkAndTheNewOneSignsIn() {
        // While signed out, the header opens the account screen, whose buttons lead to sign-in and
        // reset.
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        AccountActivity account = AppLaunch.start(AccountActivity.class);
        account.findViewById(R.id.signed_out_account_fragment_button_sign_in).performClick();
        SignInActivity signIn = AppLaunch.start(SignInActivity.class);
        type(signIn, R.id.sign_in_fragment_input_email, EMAIL);
        signIn.findViewById(R.id.sign_in_fragment_button_reset_password).performClick();
        ResetPasswordActivity reset = AppLaunch.start(ResetPasswordActivity.class);
        // The address typed on the sign-in screen reaches the reset form.
        reset.findViewById(R.id.reset_password_fragment_button_send).performClick();
        assertTrue(AppLaunch.showsText(AppLaunch.start(CheckEmailActivity.class), EMAIL));

        // The code the server made for the reset goes back in through the link.
        AppLaunch.openLink("https://www.travel-app.example/complete_reset_password?code="
                + backend.server().verificationCode(EMAIL));
        CompleteResetPasswordActivity complete = AppLaunch.start(CompleteResetPasswordActivity.class);
        View save = complete.findViewById(R.id.complete_reset_password_fragment_button_save);
        // The save button is pressed only once it has a click listener.
        AppLaunch.await(save::hasOnClickListeners);
        type(complete, R.id.complete_reset_password_fragment_input_password, "newpass1");
        save.performClick();
        AppLaunch.await(() -> shows(R.string.reset_password_fragment_success_message));
        // The success dialog is dismissed before signing in, so later checks read a new dialog
        // rather than this one.
        ShadowDialog.getLatestDialog().dismiss();

        // The sign-in screen finishes once the sign-in has worked.
        AppLaunch.await(AppLaunch.signIn("newpass1")::isFinishing);
        assertEquals(EMAIL, UserAccountManager.getInstance().getSignedInUser().getEmail());
    }

    @Test
    public void aChangedPasswordSignsInAgainAfterTheUserSignsOut() {
        EditAccountActivity edit = signedInEditAccountScreen();
        // The password row opens the change-password screen.
        edit.findViewById(R.id.edit_account_fragment_container_password).performClick();
        ChangePasswordActivity change = AppLaunch.start(ChangePasswordActivity.class);
        type(change, R.id.change_password_fragment_input_old_password, "demo1234");
        type(change, R.id.change_password_fragment_input_new_password, "changed9");
        change.findViewById(R.id.change_password_fragment_button_save).performClick();
        // Success is awaited before the change screen finishes; the old password demo1234 is
        // replaced by the new one.
        AppLaunch.await(() -> shows(R.string.change_password_fragment_success_message));
        ShadowDialog.getLatestDialog().dismiss();
        AppLaunch.await(change::isFinishing);

        edit.findViewById(R.id.edit_account_fragment_button_sign_out).performClick();
        // Signing out asks for confirmation, and its positive button carries the sign-out through.
        AppLaunch.await(() -> shows(R.string.edit_account_fragment_sign_out_confirmation_message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After sign-out a home screen is started; its header shows the signed-out message.
        MainActivity hub = AppLaunch.start(MainActivity.class);
        assertNull(UserAccountManager.getInstance().getSignedInUser());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage).getVisibility());

        hub.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        // Only the changed password is tried, and that sign-in must succeed.
        AppLaunch.await(AppLaunch.signIn("changed9")::isFinishing);
        assertEquals(EMAIL, UserAccountManager.getInstance().getSignedInUser().getEmail());
    }

    @Test
    public void aNewEmailAddressGetsItsConfirmationMail() {
        EditAccountActivity edit = signedInEditAccountScreen();
        edit.findViewById(R.id.edit_account_fragment_container_email).performClick();
        ChangeEmailActivity change = AppLaunch.start(ChangeEmailActivity.class);
        type(change, R.id.change_email_input_email, "moved@example.com");
        // Sending asks the server to mail the new address; the check-e-mail screen then shows it.
        change.findViewById(R.id.change_email_button_send).performClick();

        CheckEmailActivity checkEmail = AppLaunch.start(CheckEmailActivity.class);
        assertTrue(AppLaunch.showsText(checkEmail, "moved@example.com"));
        assertNotNull(backend.server().verificationCode("moved@example.com"));
    }

    @Test
    public void twoNamesEditedOneRightAfterTheOtherAreBothKept() {
        EditAccountActivity edit = signedInEditAccountScreen();
        // Each name field gets the focus before it is typed into, so moving to the second field
        // takes the focus from the first and saves it.
        edit.findViewById(R.id.edit_account_fragment_input_first_name).requestFocus();
        type(edit, R.id.edit_account_fragment_input_first_name, "Pia");
        edit.findViewById(R.id.edit_account_fragment_input_last_name).requestFocus();
        type(edit, R.id.edit_account_fragment_input_last_name, "Lindqvist");
        // a field is saved when it loses the focus and a second after its last change; its progress
        // goes once the answer to its latest value is in
        AppLaunch.idle(Duration.ofSeconds(1));
        AppLaunch.await(() -> edit.findViewById(R.id.edit_account_fragment_progress_first_name).getVisibility() == View.GONE
                && edit.findViewById(R.id.edit_account_fragment_progress_last_name).getVisibility() == View.GONE);
        User user = UserAccountManager.getInstance().getSignedInUser();
        // Both saves must land, with neither answer overwriting the other.
        assertEquals("Pia Lindqvist", user.getFirstName() + " " + user.getLastName());
    }

    @Test
    public void theAccountEditorOpenedWhileSignedOutClosesItself() {
        EditAccountActivity edit = AppLaunch.start(EditAccountActivity.class, EditAccountActivity.newIntent(home));
        // Opened with no signed-in user, the editor finishes at once.
        assertTrue(edit.isFinishing());
    }

    /**
     * Signs in from the drawer's account header, then opens the header's account editor.
     */
    private EditAccountActivity signedInEditAccountScreen() {
        // The first header click signs in, and the second, once signed in, opens the account
        // editor rather than the sign-in screen.
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        AppLaunch.await(AppLaunch.signIn("demo1234")::isFinishing);
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        return AppLaunch.start(EditAccountActivity.class);
    }

    /**
     * From the drawer's account header, opens the sign-up form and types the e-mail address.
     */
    private SignUpActivity signUpFormWithEmail(String email) {
        // The same header leads to the register button while signed out.
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        AccountActivity account = AppLaunch.start(AccountActivity.class);
        account.findViewById(R.id.signed_out_account_fragment_button_register_account).performClick();
        SignUpActivity signUp = AppLaunch.start(SignUpActivity.class);
        type(signUp, R.id.sign_up_fragment_input_email, email);
        return signUp;
    }

    /**
     * Sets the field's text directly, without key events or focus changes.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static boolean shows(int message) {
        // True only when there is a latest dialog, it is showing, and its view tree contains the
        // message text, so the wait can poll before any dialog exists.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && AppLaunch.showsText(dialog.getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(message));
    }
}

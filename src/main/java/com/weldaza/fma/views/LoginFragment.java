/*
 * Shows a login screen, checks the typed username and password locally, and passes login, Facebook
 * login, sign-up and account conversion requests to a ClientViewDomain. The same domain object
 * reports back through the ClientViewDomainListener callbacks below, which turn each outcome into
 * dialogs or an activity result. Each lifecycle event the fragment receives is forwarded to the
 * domain so it can track its own state. One DialogHelper owns the modal progress dialog: it is
 * shown when a step starts and hidden when a callback ends that step. A successful login finishes
 * the host activity with RESULT_OK, while continuing anonymously fetches an access token first and
 * finishes with RESULT_CANCELED.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

public class LoginFragment extends FMAFragment implements ClientViewDomain.ClientViewDomainListener {

    private IconButton facebookLogin;

    private Button buttonLogin;
    private Button forgotPassword;
    private EditText usernameText;
    private EditText passwordText;
    private DialogHelper dialogHelper;
    /**
     * Created in onCreate, so it exists before any view, click or lifecycle forwarding below uses
     * it.
     */
    private ClientViewDomain mValidateDomain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // The fragment is passed twice, and the second argument is what makes this fragment
        // receive the listener callbacks implemented below.
        mValidateDomain = new ClientViewDomain(credentialsManager, this, this);
        mValidateDomain.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_login, container, false);

        buttonLogin = (Button) v.findViewById(R.id.login);
        forgotPassword = (Button) v.findViewById(R.id.forgot_password);

        usernameText = (EditText) v.findViewById(R.id.username);
        passwordText = (EditText) v.findViewById(R.id.password);

        facebookLogin = (IconButton) v.findViewById(R.id.fb_login);

        final CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // Missing gym info or missing settings both fall back to false for each flag, so the
        // Facebook and forgot-password buttons are shown by default.
        final GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        final boolean hideFacebookLogin = settings != null ? settings.getHideFacebookLogin() : false;
        final boolean disableForgotPassword = settings != null ? settings.getDisableForgotPassword() : false;

        FMAButtonHelper.setButtonBackgroundColor(buttonLogin, ContextCompat.getColor(getContext(), R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(facebookLogin, ContextCompat.getColor(getContext(), R.color.facebook));
        FMAButtonHelper.setButtonBackgroundColor(forgotPassword, ContextCompat.getColor(getContext(), R.color.neutralAction));

        forgotPassword.setVisibility(disableForgotPassword ? View.GONE : View.VISIBLE);

        // Iconify's IconButton renders a {key} token as an icon, so this puts the Facebook glyph,
        // two spaces, then the existing label on the button.
        facebookLogin.setText(String.format("{%s}  %s", FontAwesomeIcons.fa_facebook.key(), facebookLogin.getText()));
        facebookLogin.setVisibility(hideFacebookLogin ? View.GONE : View.VISIBLE);

        createButtonsListener();

        // Built here rather than in onCreate, so onPause and every callback that uses it assume
        // the view has been created.
        dialogHelper = new DialogHelper(getActivity());

        // Hints are drawn with the field's default text color adjusted by factor 0.7, so they stay
        // in the same hue as the typed text.
        usernameText.setHintTextColor(ColorHelper.adjustAlpha(usernameText
                .getTextColors().getDefaultColor(), 0.7f));
        passwordText.setHintTextColor(ColorHelper.adjustAlpha(passwordText
                .getTextColors().getDefaultColor(), 0.7f));

        Drawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);

        usernameText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);
        passwordText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        // Only the forgot-password button gets this color list; the other buttons keep the
        // backgrounds set above.
        setLinksColors(ContextCompat.getColor(getContext(), R.color.menuPrimaryText));

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Pressing Done on the keyboard in the password field runs the same validation and
                // login as the login button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginButtonClick();
                }
                // Returning false leaves the event unconsumed, so the framework's default Done
                // handling still runs after the login attempt.
                return false;
            }
        });

        usernameText.setEnabled(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mValidateDomain.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mValidateDomain.onPause();

        // Hiding the progress dialog here keeps a modal spinner from outliving the visible screen
        // while a request is still in flight.
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mValidateDomain.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mValidateDomain.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mValidateDomain.onActivityResult(requestCode, resultCode, data);
    }

    private void setLinksColors(int color) {

        // ColorStateList takes the first spec that matches, and a pressed button is also enabled,
        // so the pressed spec must come first or it would never be chosen.
        final int[][] states = new int[][]{ new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_enabled} };

        final int colorPressed = ColorHelper.adjustAlpha(color, 0.7f);

        final int[] colors = new int[]{ colorPressed, color };
        ColorStateList csl = new ColorStateList(states , colors);

        forgotPassword.setTextColor(csl);
    }

    private void createButtonsListener() {
        // One listener serves all three buttons and tells them apart by comparing the clicked view
        // with each field.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == forgotPassword) {
                    ((FMAActivity) getActivity())
                            .addFragmentToStack(NavigationActivityHelper
                                    .getForgotPasswordFragment());
                } else if (v == buttonLogin) {
                    onLoginButtonClick();
                } else if (v == facebookLogin) {
                   onFacebookButtonClick();
                }
            }
        };

        facebookLogin.setOnClickListener(onClickListener);
        forgotPassword.setOnClickListener(onClickListener);
        buttonLogin.setOnClickListener(onClickListener);
    }

    protected void onFacebookButtonClick() {
        mValidateDomain.loginWithFacebook();
    }

    protected void onLoginButtonClick() {
        // The username is trimmed but the password is kept exactly as typed, so surrounding spaces
        // in a password reach the login call.
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();

        // Validation stops at the first failing check; its ApplicationException message becomes
        // the error dialog and login is never called.
        try {
            validateUsername(username);
            validatePassword(password);
            mValidateDomain.login(username, password);
        } catch (ApplicationException e) {
            dialogHelper.showErrorDialog(e);
        }
    }

    private static boolean isEmpty(String string) {
        // Whitespace-only text counts as empty, so a password of six spaces fails even though its
        // length is six.
        return (string == null || "".equals(string.trim()));
    }

    private void validateUsername(String username) throws ApplicationException {

        if (isEmpty(username))
            throw new ApplicationException(getString(R.string.dialog_invalid_username_message));
    }

    private void validatePassword(String password) throws ApplicationException {

        // A password shorter than six characters is rejected, so "abc12" (length 5) fails and
        // "abc123" passes.
        if (isEmpty(password) || password.length() < 6)
            throw new ApplicationException(getString(R.string.dialog_invalid_password_message));
    }


    @Override
    public void validationSubscriberFinished(Client mboClient, Exception ex) {

        dialogHelper.hideModalProgressDialog();

        // Success only finishes the activity when it is still attached; a detached success does
        // nothing else.
        if(ex == null && getActivity()!= null) {
            // success
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        else if (ex != null) {
            // An error is shown whether or not the activity is still attached, and the activity
            // stays open so the user can retry.
            dialogHelper.showErrorDialog(ex);
        }
    }

    @Override
    public void validationUsernameChangeRequest(final User user, final String password) {

        // Returns early if the fragment is detached, because getString needs an attached context.
        if (!isAdded())
            return;

        dialogHelper.showAlertDialog(
                getString(R.string.conversion_success_title),
                getString(R.string.conversion_username_created_email, user.getUsername()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing the dialog button retries login with the username from the
                        // server's user object and the password the user typed earlier.
                        mValidateDomain.login(user.getUsername(), password);
                    }
                });
    }

    @Override
    public void validationEmailDoesntExist(String username, String password) {
        // The progress dialog is hidden before the attachment check, so it disappears even when no
        // dialog can be shown.
        dialogHelper.hideModalProgressDialog();

        if (!isAdded())
            return;

        SparseArray<CharSequence> buttonsLabelsArray = DialogHelper.createDialogsButtonsLabelsArray(
                getString(R.string.button_continue), null, null);
        dialogHelper.showAlertDialog(getString(R.string.username_email_address_donotexist_title),
                getString(R.string.username_email_address_donotexist), buttonsLabelsArray,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting the message drops the login attempt and continues without an
                        // account, which ends the screen with RESULT_CANCELED.
                        continueAsAnonymous();
                    }
                }
        );
    }

    @Override
    public void validationAccountAlreadyExists(String email) {
        if (!isAdded())
            return;

        SparseArray<CharSequence> buttonsLabelsArray = DialogHelper.createDialogsButtonsLabelsArray(
                getString(R.string.dialog_account_already_exists_cta), null, null);

        dialogHelper.showAlertDialog(getString(R.string.dialog_account_already_exists_title),
                getString(R.string.dialog_account_already_exists_message),
                buttonsLabelsArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only button just closes the dialog; the user stays on the login
                        // screen.
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void validationConnectFinished(User user, Exception ex) {
        // On error the flow stops with the message; on success the progress dialog stays up while
        // the subscriber client is fetched.
        if (ex != null) {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showErrorDialog(ex);
        } else {
            mValidateDomain.fetchSubscriberClient();
        }
    }

    @Override
    public void validationWillStart() {
        dialogHelper.showModalProgressDialog();
    }

    @Override
    public void validationAnonymous() {
        // The anonymous result is reported as a failure through validationSubscriberFinished, so
        // the spinner is hidden, the invalid-login message is shown, and the activity is never
        // finished.
        Exception exception = new ApplicationException(getString(R.string.dialog_invalid_login_message));
        validationSubscriberFinished(null, exception);
    }

    @Override
    public void prepareForConversion(final String username, final String password, final EngageUser model) {
        // The spinner is hidden while the user decides, then shown again only if they accept the
        // upgrade.
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showUpgradeAccountDialog(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the conversion; every other button value records
                // a cancel event naming the username and then continues anonymously.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        dialog.dismiss();

                        dialogHelper.showModalProgressDialog();

                        // The original typed credentials and the model passed to this callback go
                        // back to the domain unchanged.
                        mValidateDomain.convertUserFromSubscriber(username, password, model);

                        break;
                    default:
                        Application.getInstance().sendGAEvent("ConversionCanceled",
                                "User " + username + " canceled conversion to MB Login");
                        continueAsAnonymous();
                        break;
                }
            }
        });
    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(final String facebookToken) {

        dialogHelper.hideModalProgressDialog();

        // The keys are the dialog button constants, so the labels land on the neutral and positive
        // buttons that the click handler below checks.
        SparseArray<CharSequence> buttons = new SparseArray<>();
        buttons.put(DialogInterface.BUTTON_NEUTRAL, getString(R.string.account_create_from_facebook_button_cancel));
        buttons.put(DialogInterface.BUTTON_POSITIVE, getString(R.string.account_create_from_facebook_button_signup));

        dialogHelper.showAlertYesNoDialog(getString(R.string.account_create_from_facebook_title), getString(R.string.account_create_from_facebook), buttons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Neutral only closes the dialog; positive starts a sign-up with the same Facebook
                // token; any other button value does nothing.
                switch (i) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialogInterface.dismiss();
                    break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialogHelper.showModalProgressDialog();
                        mValidateDomain.signUpWithFacebookToken(facebookToken);
                    break;
                }
            }
        });
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception exception) {

        dialogHelper.hideModalProgressDialog();

        // The error dialog uses the Facebook account-creation title so the message reads as a
        // sign-up failure, not a login failure.
        dialogHelper.showErrorDialog(getString(R.string.account_create_from_facebook_title), exception);
    }

    @Override
    public void facebookLoginWillStart() {
        dialogHelper.showModalProgressDialog();
    }

    private void continueAsAnonymous() {
        dialogHelper.showModalProgressDialog();
        // reset current user (which could exist already)
        MBAuth.setUser(null);
        // The token request is asynchronous; the spinner stays up until one of the two listeners
        // below runs.
        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                // The new token is stored before the attachment check, so it is kept even if the
                // screen has gone away.
                MBAuth.setAccessToken(response);
                dialogHelper.hideModalProgressDialog();
                // The user may have left the login screen meanwhile.
                if (getActivity() == null)
                    return;
                // RESULT_CANCELED tells the caller no account login took place, as opposed to
                // RESULT_OK on a successful login.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogHelper.hideModalProgressDialog();
                // On failure the stored user stays cleared and the screen remains open with the
                // error shown.
                dialogHelper.showErrorDialog(error);
            }
        });
    }
}

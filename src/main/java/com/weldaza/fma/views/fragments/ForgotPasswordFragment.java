/*
 * Inflates the reset form and wires its send button. On a click the typed address is trimmed, an
 * empty one is rejected with an error dialog, and otherwise a modal progress dialog shows while
 * the user service requests the reset. Success shows a message naming the address; any failure
 * shows the connection error dialog.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.services.MbDataService;
import com.weldaza.fma.R;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.util.DialogHelper;

/**
 * Asks the server to send a password reset link to the address the user types.
 */
public class ForgotPasswordFragment extends FMAFragment {

    private EditText emailText;
    /**
     * Created in onCreateView and used by the click and both request callbacks, so it exists
     * before the button can be pressed.
     */
    private DialogHelper dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        emailText = (EditText) v.findViewById(R.id.email);
        Button send = (Button) v.findViewById(R.id.send_reset_link);
        dialogHelper = new DialogHelper(getActivity());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendButtonClick();
            }
        });
        return v;
    }

    private void onSendButtonClick() {
        // Trimming first means an address of only spaces counts as empty and sends no request.
        final String email = emailText.getText().toString().trim();
        if (email.isEmpty()) {
            dialogHelper.showErrorDialog(new ApplicationException(getString(R.string.dialog_invalid_email_message)));
            return;
        }
        dialogHelper.showModalProgressDialog();
        MbDataService.getServiceInstance().loadUserService().resetPassword(email, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // The email is captured as a final local so the callback names the address that
                // was sent, even if the field has changed since.
                dialogHelper.showSuccessDialog(getString(R.string.password_reset_sent_message, email), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogHelper.showConnectionErrorDialog();
            }
        });
    }
}

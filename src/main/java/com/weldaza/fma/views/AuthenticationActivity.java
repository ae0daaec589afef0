package com.weldaza.fma.views;

import android.os.Bundle;

import com.weldaza.fma.R;

/**
 * Hosts the login screen; it finishes with the result the login screen sets.
 */
public class AuthenticationActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        getSupportFragmentManager().beginTransaction().add(R.id.container, new LoginFragment()).commit();
    }
}

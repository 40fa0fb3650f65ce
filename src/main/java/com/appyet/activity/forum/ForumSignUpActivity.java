/*
 * Turns the inherited sign-in screen into a sign-up form: an added email field, and the same
 * button sending name, password and email to the three-argument signIn.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.scifi.movies.spedjsulyjcjupw.R;

/** Registers a new member, then signs in as it and returns RESULT_OK. */
public class ForumSignUpActivity extends ForumSignInActivity {
    public EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        // Removing and re-adding the button makes it the last child of content again, after the
        // email field.
        content.removeView(signInButton);
        emailField = addField(R.string.email, false);
        content.addView(signInButton);
        signInButton.setText(R.string.sign_up);
        signInButton.setOnClickListener(v -> signIn(userNameField.getText().toString(), passwordField.getText().toString(), emailField.getText().toString()));
    }
}

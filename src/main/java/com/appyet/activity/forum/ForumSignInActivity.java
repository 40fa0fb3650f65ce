/*
 * A user name and password form. Its sign-in runs in the background, and on success the app stores
 * the credentials and returns RESULT_OK. Passing an email to signIn registers the member first.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.scifi.movies.spedjsulyjcjupw.R;

import app.data.forum.ForumModule;
import app.service.ForumService.ActionResult;

/** Signs in with a user name and password; on success stores them and returns RESULT_OK. */
public class ForumSignInActivity extends ForumActivity {
    public EditText userNameField;
    public EditText passwordField;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in);
        userNameField = addField(R.string.user_name, false);
        passwordField = addField(R.string.password, true);
        // A null email means plain sign-in with no registration.
        signInButton = addButton(R.string.sign_in, v -> signIn(userNameField.getText().toString(), passwordField.getText().toString(), null));
    }

    /** Registers the member first when an email is given (sign-up). */
    protected void signIn(final String userName, final String password, final String email) {
        run(() -> {
            if (email != null) {
                ActionResult registered = appContext.forumManager.signUp(moduleId, userName, password, email);
                // A failed registration is returned as is, so no sign-in is attempted.
                if (!registered.success) return registered;
            }
            appContext.forumManager.getForumModule(moduleId);
            ActionResult result = appContext.forumManager.signIn(userName, password);
            // User info is loaded only after a successful sign-in.
            if (result.success) appContext.forumManager.loadUserInfo(moduleId);
            return result;
        }, result -> {
            if (result == null || !result.success) {
                showError(result == null ? null : result.message);
                return;
            }
            // Credentials are stored only after success, on the main thread, under this forum
            // module.
            ForumModule module = appContext.forumManager.getForumModule(moduleId);
            appContext.preferences.setForumUserName(module, userName);
            appContext.preferences.setForumPassword(module, password);
            // RESULT_OK differs from the RESULT_FIRST_USER that send returns; MainActivity
            // forwards this screen's result whatever its code.
            setResult(RESULT_OK);
            finish();
        });
    }
}

package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.scifi.movies.spedjsulyjcjupw.R;

import app.data.forum.ForumModule;
import app.service.ForumService.ActionResult;

/** Registers a new member, then signs in as it and returns RESULT_OK. */
public class ForumSignUpActivity extends ForumActivity {
    public EditText userNameField;
    public EditText passwordField;
    public EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        userNameField = addField(R.string.user_name, false);
        passwordField = addField(R.string.password, true);
        emailField = addField(R.string.email, false);
        addButton(R.string.sign_up, v -> signUp(userNameField.getText().toString(), passwordField.getText().toString(), emailField.getText().toString()));
    }

    private void signUp(final String userName, final String password, final String email) {
        run(() -> {
            ActionResult result = appContext.forumManager.signUp(moduleId, userName, password, email);
            if (!result.success) return result;
            appContext.forumManager.getForumModule(moduleId);
            result = appContext.forumManager.signIn(userName, password);
            if (result.success) appContext.forumManager.loadUserInfo(moduleId);
            return result;
        }, result -> {
            if (result == null || !result.success) {
                showError(result == null ? null : result.message);
                return;
            }
            ForumModule module = appContext.forumManager.getForumModule(moduleId);
            appContext.preferences.setForumUserName(module, userName);
            appContext.preferences.setForumPassword(module, password);
            setResult(RESULT_OK);
            finish();
        });
    }
}

/*
 * Loads the forum's members in the background and lists their names. A tap opens
 * ForumProfileActivity for that member.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scifi.movies.spedjsulyjcjupw.R;

import java.util.ArrayList;
import java.util.List;

import app.data.forum.ForumUser;

/** The forum's members; a tap opens the member's profile. */
public class ForumPeopleActivity extends ForumActivity {
    public ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
        listView = addList();
        run(() -> appContext.forumManager.getMembers(moduleId), members -> {
            if (members == null) {
                showError(null);
                return;
            }
            List<String> names = new ArrayList<>();
            for (ForumUser u : members) {
                // Falls back to the user name when a member has no display name.
                names.add(u.displayName != null ? u.displayName : u.userName);
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            // The listener is attached only after loading, and positions match members because the
            // rows were built in its order.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Intent intent = new Intent(this, ForumProfileActivity.class);
                // moduleId is a primitive long, so the profile screen reads it with getLongExtra.
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_USER_NAME", members.get(position).userName);
                intent.putExtra("ARG_USER_ID", members.get(position).userId);
                startActivity(intent);
            });
        });
    }
}

/*
 * Shows the users from an identify response as a tappable list and logs in as the tapped user.
 * setIdentifyResponse must run before show: it stores the users that show then binds to the list.
 * A tap passes the User on that row to performQuickLogin. When the login ends, onLoginFinished
 * also shows a toast if the status is not OK.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users the identify response offers for this device; tapping one logs in as that user
 * without a password.
 */
@SuppressLint("ViewConstructor")
public class QuickLoginDialog extends LoginDialog implements AdapterView.OnItemClickListener {
    /**
     * Starts empty, so a show before any identify response shows an empty list.
     */
    List<User> users = new ArrayList<User>();
    ListView usersList;

    public QuickLoginDialog(Context context) {
        super(context, R.layout.applause_login_quick);
    }

    @Override
    public void setIdentifyResponse(IdentifyResponse identifyResponse) {
        super.setIdentifyResponse(identifyResponse);
        // Replaces the list kept here. The screen picks it up only on the next show, which builds
        // a new adapter.
        users = identifyResponse.getUsers();
    }

    @Override
    public void show() {
        super.show();
        // Looked up on every show, so a rotation rebuild gets the list filled again.
        usersList = (ListView) findViewById(R.id.applause_login_users_list);
        // A fresh adapter over the current users on each show. The list view is not reused between
        // shows.
        usersList.setAdapter(new UsersAdapter(getContext(), users));
        usersList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition reads through the adapter, so the object is the User drawn at the
        // tapped row.
        performQuickLogin((User) parent.getItemAtPosition(position));
    }

    @Override
    public void onLoginFinished(LoginResponse.Status status) {
        super.onLoginFinished(status);
        // The list stays open after a failure, so the reason is told in a toast.
        if (status != LoginResponse.Status.OK) {
            // errorMessageFor gives a string resource id, which the toast resolves itself. For
            // example, TOO_MANY_DEVICES shows its own message, while a status the switch does not
            // list falls back to the generic login-failed text.
            Toast.makeText(getContext(), LoginDialogPasswordAuthView.errorMessageFor(status), Toast.LENGTH_LONG).show();
        }
    }

    static class UsersAdapter extends ArrayAdapter<User> {
        UsersAdapter(Context context, List<User> users) {
            super(context, R.layout.applause_user, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one. Otherwise it inflates with
            // attachToRoot false, so the row gets the list's layout parameters without being added
            // twice.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.applause_user, parent, false);
            TextView name = (TextView) view.findViewById(R.id.applause_user_name);
            // Each row shows only the user's email.
            name.setText(getItem(position).getEmail());
            return view;
        }
    }
}

/*
 * Login dialog for beta keys built on a two-page ViewAnimator: page 0 holds the passcode login and
 * page 1 a forgot-passcode form. show() looks up the views after the layout is attached, hides the
 * anonymous-login area and the forgot-passcode link, and wires the clicks. Its saved state adds
 * the visible page and the typed email to the parent's Bundle.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.norvavo.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BetaPasswordLoginDialog extends PasswordLoginDialog implements View.OnClickListener {
	View anonymousLoginLayout;
	TextView forgotPasscodeTv;
	ViewAnimator forgotPasscodeViewAnimator;
	View requestNewPasscodeTv;
	View cancelRequestBtn;
	EditText forgotPasscodeEmail;

	public BetaPasswordLoginDialog(Context context) {
		super(context, R.layout.applause_beta_login_page);
	}

	@Override
	public void show() {
		super.show();
		anonymousLoginLayout = findViewById(R.id.applause_login_anonymous_layout);
		forgotPasscodeTv = (TextView) findViewById(R.id.applause_login_forgot_passcode);
		forgotPasscodeViewAnimator = (ViewAnimator) findViewById(R.id.applause_login_page_animator);
		requestNewPasscodeTv = findViewById(R.id.applause_forgot_passcode_action);
		cancelRequestBtn = findViewById(R.id.applause_forgot_passcode_action_cancel);
		forgotPasscodeEmail = (EditText) findViewById(R.id.applause_forgot_passcode_edit);

        EditText password = (EditText) findViewById(R.id.applause_login_password_edit);
		password.setHint(R.string.applause_login_beta_hint);

		anonymousLoginLayout.setVisibility(View.GONE);
		forgotPasscodeTv.setOnClickListener(this);
		requestNewPasscodeTv.setOnClickListener(this);
		cancelRequestBtn.setOnClickListener(this);
        forgotPasscodeTv.setVisibility(GONE);

	}

	@Override
	public void onBackPressed() {
		// Back on page 1 returns to the login page; on the login page it ends the whole app
		// process instead of dismissing, so no anonymous login runs.
		if(forgotPasscodeViewAnimator.getDisplayedChild()==1){
			forgotPasscodeViewAnimator.showPrevious();
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected Bundle saveState() {
		Bundle bundle = super.saveState();
		bundle.putInt("app", forgotPasscodeViewAnimator.getDisplayedChild());
		bundle.putString("forgot", forgotPasscodeEmail.getText().toString());
		return bundle;
	}

	@Override
	protected void restoreState(Bundle lastBundle) {

		int app = this.lastBundle.getInt("app");
		try {
			// Switch the displayed page without animation
			Method showOnly = ViewAnimator.class.getDeclaredMethod("showOnly", new Class[] {int.class, boolean.class});
			showOnly.setAccessible(true);
			showOnly.invoke(forgotPasscodeViewAnimator, new Object[] {app, false});

			// Sets the private current-page index to the same page, so later showNext() and
			// showPrevious() move from the restored page.
			Field mWhichChild = ViewAnimator.class.getDeclaredField("mWhichChild");
			mWhichChild.setAccessible(true);
			mWhichChild.setInt(forgotPasscodeViewAnimator, app);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		forgotPasscodeEmail.setText(lastBundle.getString("forgot"));
		// The parent passes the same Bundle to the password view.
		super.restoreState(lastBundle);
	}

	@Override
	public void onClick(View view) {
		if(view==forgotPasscodeTv){
			forgotPasscodeViewAnimator.showNext();
		} else if (view == requestNewPasscodeTv){
			Toast.makeText(getContext(), String.format("Request for %s sent", forgotPasscodeEmail.getText().toString()), Toast.LENGTH_SHORT).show();
		} else if (view == cancelRequestBtn){
			forgotPasscodeViewAnimator.showPrevious();
		}
	}
}

package com.norvavo.android.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.protocol.model.SplashMessage;
import com.norvavo.android.ui.WelcomeScreenView;

/**
 * Shows the splash message set from {@link #setMessage(SplashMessage)} or
 * {@link #showMessage(String)}; tapping the confirm button closes it.
 */
public class WelcomeDialog extends ApplauseDialog implements View.OnClickListener {

    public static final String APPLAUSE_SPLASH = "ApplauseSplash";
    /**
     * Key for the last stored splash text. Kept next to its hash.
     */
    public static final String APPLAUSE_SPLASH_MESSAGE = "ApplauseSplashMessage";
    /**
     * Key for the hash of the last splash message shown.
     */
    public static final String APPLAUSE_SPLASH_HASH = "ApplauseSplashHash";

    public static final String WELCOME_TEXT = "welcome_text";

    TextView splashTextView;
    /**
     * Private preferences file named APPLAUSE_SPLASH.
     */
    final SharedPreferences sharedPreferences;
    private String message;

    public WelcomeDialog(Context context) {

        super(context, R.layout.applause_welcome_screen);

        sharedPreferences = context.getSharedPreferences(APPLAUSE_SPLASH,
                Context.MODE_PRIVATE);
    }

    private TextView getTV() {
        return (TextView) findViewById(R.id.applause_welcome_screen_content);
    }

    @Override
    public void show() {
        super.show();
        WelcomeScreenView container = (WelcomeScreenView) findViewById(R.id.applause_welcome_screen_container);
        container.getConfirmButton().setOnClickListener(this);
        splashTextView = getTV();
        splashTextView.setText(new SpannableStringBuilder(message));
        // Runs after setText so it works on the text the view now holds.
        fixTextView(splashTextView);
    }

    public void onClick(View v) {
        dismiss();
    }

    /**
     * Sets the welcome message from the SplashMessage data received from the
     * API endpoint. An additional hash will be used to check if the caller
     * already has this data on the cache.
     * 
     * The welcome message is only shown if the current hash value is different
     * from the one on the cache.
     * 
     */
    public void setMessage(SplashMessage message) {
        // Null until a hash has been stored. message.hash itself must be non-null, or equals()
        // throws.
        String curHash = sharedPreferences.getString(APPLAUSE_SPLASH_HASH, null);
        // A repeated hash or an empty text shows nothing. Both checks must pass.
        if (!message.hash.equals(curHash) && !TextUtils.isEmpty(message.message)) {
            showMessage(message.message);
            // Each value is written with its own edit().apply().
            sharedPreferences.edit().putString(APPLAUSE_SPLASH_HASH, message.hash).apply();
            sharedPreferences.edit().putString(APPLAUSE_SPLASH_MESSAGE, message.message).apply();
        }
    }

    /**
     * Shows the text directly, with no hash check and nothing stored.
     */
    public void showMessage(String message) {
        this.message = message;
        show();
    }

    @Override
    protected Bundle saveState() {
        Bundle bundle = super.saveState();
        // splashTextView is set only in show(), so this needs a prior show().
        bundle.putString(WELCOME_TEXT, splashTextView.getText().toString());
        return bundle;
    }
    
    @Override
    protected void restoreState(Bundle bundle) {
        splashTextView.setText(bundle.getString(WELCOME_TEXT));
        // The restored text gets its links rewritten again after setText.
        fixTextView(splashTextView);
        super.restoreState(bundle);
    }

    /**
     * Consumes an Android {@link TextView} and changes the links to open on new
     * task (i.e., with {@link Intent#FLAG_ACTIVITY_NEW_TASK}).
     * 
     * @param tv
     *            *should* be a TextView that contains a SpannableString.
     * @return {@code true} if the view has been edited.
     */
    static boolean fixTextView(TextView tv) {
        // True whenever the text is a SpannableString, even if it holds no links.
        boolean fixed = false;

        if (tv.getText() instanceof SpannableString) {
            SpannableString buffer = (SpannableString) tv.getText();

            URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);

            for (URLSpan span : spans) {
                int start = buffer.getSpanStart(span);
                int end = buffer.getSpanEnd(span);

                // The old span is removed first, so each link range ends up with only the new
                // span.
                buffer.removeSpan(span);
                buffer.setSpan(new NewTaskURLSpan(span.getURL()), start, end, 0);
            }
            fixed = true;
        }
        return fixed;
    }

    static class NewTaskURLSpan extends URLSpan {
        public NewTaskURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            // If no activity can open the link, the tap does nothing.
            try {
                final Uri uri = Uri.parse(getURL());
                final Context context = widget.getContext();
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The browser can reuse one window for links tagged with this package.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {}
        }
    }
}

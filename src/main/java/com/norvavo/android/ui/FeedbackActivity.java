/*
 * Collects a star rating, a text message and an include-screenshot choice, then hands them to the
 * session as one feedback message. ReportActivity supplies the injected report, the description
 * field and the send button that calls sendReport. This class shows the first report item's
 * screenshot, copies each rating change straight into report.rating, and opens the screenshot
 * editor when the thumbnail is tapped. Loading goes through LocalAsyncImageLoader, whose
 * loadNotify hides the loader view, and refresh callbacks re-run refreshWidgets on the UI thread.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.Session;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.ScreenshotImageView;

/**
 * Activity to allow users to submit feedback/reviews.
 */
public class FeedbackActivity extends ReportActivity implements RatingBar.OnRatingBarChangeListener, LocalAsyncImageLoader.LoadNotify {
    public static final String TAG = FeedbackActivity.class.getSimpleName();

    private static final int animationDuration = 500;

    /**
     * Same key and value as the parent's constant, so ReportActivity.onCreate and this class read
     * the same saved message.
     */
    public static final String STATE_MESSAGE = "message";
    RatingBar ratingBar;
    ScreenshotImageView screenshot;

    CheckBox checkBox;

    View screenshotLoader;

    public static void start(Context context) {
        startActivity(context, ActivityWrapper.getFeedbackActivityClass(context));
    }

    @Override
    int getLayoutId() {
        return R.layout.applause_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        descriptionEditText.setHint(R.string.applause_feedback_hint);

        ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
        // The listener is attached only after this reset, so setting zero here does not reach
        // report.rating.
        ratingBar.setRating(0f);
        ratingBar.setOnRatingBarChangeListener(this);

        checkBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);

        screenshot = (ScreenshotImageView) findViewById(R.id.applause_screenshot_small);
        // The overlay and next arrow are hidden because feedback shows a single screenshot with no
        // gallery paging.
        findViewById(R.id.applause_screenshot_overlay).setVisibility(View.GONE);
        findViewById(R.id.applause_gallery_next).setVisibility(View.GONE);
        screenshotLoader = findViewById(R.id.applause_screenshot_loader);
        screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreenshotEditor();
            }
        });

        // ReportActivity.onCreate has already restored this text from the same key; this applies
        // it again.
        if (savedInstanceState != null) {
            descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));
        }
        findViewById(R.id.applause_screenshot_label).setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putString(STATE_MESSAGE, descriptionEditText.getText().toString());
        // The rating is stored as an int, so half stars are dropped, e.g. 3.5 is saved as 3.
        out.putInt("rating", (int) ratingBar.getRating());
        out.putBoolean("sendScreenshot", checkBox.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        descriptionEditText.setText(savedInstanceState.getString(STATE_MESSAGE));
        ratingBar.setRating(savedInstanceState.getInt("rating", 0));
        // With no saved value the checkbox defaults to checked.
        checkBox.setChecked(savedInstanceState.getBoolean("sendScreenshot", true));
    }

    @Override
    public void onBackPressed() {
        // The report is cleared before leaving so the discarded text and rating don't carry into
        // the next report.
        report.clear();
        super.onBackPressed();
    }

    @Override
    void sendReport() {
        String message = descriptionEditText.getText().toString();
        // Messages under 10 characters are refused, e.g. "Great app" (9 characters) shows the
        // no-message toast.
        if (TextUtils.isEmpty(message) || message.length() < 10) {
            Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
        } else if (report.rating == 0) {
            Toast.makeText(this, R.string.applause_feedback_toast_no_rating, Toast.LENGTH_LONG).show();
        } else {
            report.description = descriptionEditText.getText().toString();
            // The checkbox decides whether the screenshot goes into the message.
            IssueMessage feedback = report.getIssueMessageForFeedback(checkBox.isChecked());
            AppInjector.getInstance(Session.class).putMessage(feedback);
            Log.e(TAG, "session dispatched");
            // Clearing happens after the message has been built and queued, so the message still
            // holds the full report.
            report.clear();

            finish();
        }
    }

    private void showScreenshotEditor() {
        // Always edits the first report item's screenshot, so the report must hold at least one
        // item.
        ScreenshotEditorActivity.startActivity(this, report.reportItems.get(0).screenshotPath, null, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect outRect = new Rect();
        descriptionEditText.getGlobalVisibleRect(outRect);

        // A touch outside the field's visible box drops its focus, which lets
        // ReportActivity.onFocusChange hide the keyboard; the event is then passed on unchanged.
        if (descriptionEditText.hasFocus() && !outRect.contains((int) ev.getX(), (int) ev.getY())) {
            descriptionEditText.clearFocus();
        }


        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void refresh(String filePath) {
        // The callback may arrive off the UI thread, so the widget update is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWidgets();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume shows a screenshot changed while this activity was paused,
        // such as after the editor.
        refreshWidgets();
    }

    void refreshWidgets() {
        // Passes this activity as the LoadNotify target so loadNotify hides the loader once the
        // bitmap is in.
        screenshot.loadScaledBitmap(report.reportItems.get(0).screenshotPath, this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The cast truncates, e.g. 4.5 stars are stored as 4.
        report.rating = (int) rating;
    }

    @Override
    public void loadNotify() {
        screenshotLoader.setVisibility(View.GONE);
    }
}

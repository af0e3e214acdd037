/*
 * Lets the user describe a problem with several screenshots and sends it through the session as
 * one issue message. Report screenshots appear in a horizontal list that refreshWidgets rebuilds
 * on each resume, report refresh callback and deletion. Deletion goes through a dialog whose
 * positive button reads the screenshot path from the dialog's bundle. The add-screenshot button
 * stores the current text in the report and finishes so another screenshot can be taken; sending
 * or going back clears the report and evicts the bitmap cache. When the session's test cycle isn't
 * the default, its name is appended to the title.
 */
package com.norvavo.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.TestCycle;

public class ProblemActivity extends ReportActivity {
    public static final String TAG = ProblemActivity.class.getSimpleName();

    /**
     * Bundle key through which the delete dialog learns which screenshot path to remove.
     */
    public static final String EXTRA_SCREENSHOT_PATH = "screenShotPath";

    public static final String STATE_MESSAGE = "message";

    View addScreenshotBtn;
    HorizontalList horizontalListView;
    TextView problemTitle;

    TestCycle testCycle;

    public static void start(Context context) {
        startActivity(context, ActivityWrapper.getProblemActivityClass(context));
    }

    @Override
    int getLayoutId() {
        return R.layout.applause_problem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        horizontalListView = (HorizontalList) findViewById(R.id.applause_problem_horizontal_list);

        addScreenshotBtn = findViewById(R.id.applause_report_add_screenshot);
        addScreenshotBtn.setOnClickListener(this);
        problemTitle = (TextView) findViewById(R.id.applause_report_bug_title);
        // Read once per creation; refreshWidgets compares it against the default on every refresh.
        testCycle = AppInjector.getInstance(Session.class).getSessionInfo().getTestCycle();
    }

    void deleteScreenshot(Bundle bundle) {
        String screenshotPath = bundle.getString(EXTRA_SCREENSHOT_PATH);
        // The throwaway item carries only the path, which is the sole value report.remove gets for
        // finding the item to drop.
        Report.ReportItem item = new Report.ReportItem();
        item.screenshotPath = screenshotPath;
        report.remove(item);

        // Rebuilding the list also shows the add button again once the count falls below the
        // limit.
        refreshWidgets();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only the message is saved; the screenshots live in the report, not in the bundle.
        out.putString(STATE_MESSAGE, descriptionEditText.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        String txt = savedInstanceState.getString(STATE_MESSAGE);
        // A missing saved message becomes empty text rather than null.
        descriptionEditText.setText(txt == null ? "" : txt);
    }

    @Override
    void sendReport() {
        String message = descriptionEditText.getText().toString();
        // Same 10-character minimum as feedback, e.g. "Crashed" (7 characters) is refused.
        if (message == null || message.length() < 10) {
            Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
        } else {
            report.description = message;
            IssueMessage issueMessage = report.getIssueMessageForProblem();
            Log.e(TAG, "report ready");
            AppInjector.getInstance(Session.class).putMessage(issueMessage);
            Log.e(TAG, "session dispatched");
            // Cached thumbnails are dropped together with the report they were drawn from.
            bitmapCache.evictAll();
            report.clear();
            finish();
        }
    }

    /**
     * The text is kept in report.description, and ReportActivity.onCreate puts it back into the
     * field when the screen is next created without saved state.
     */
    void onNextClicked() {
        Toast.makeText(getApplicationContext(), R.string.applause_shake_for_next_screenshot, Toast.LENGTH_LONG).show();

        report.description = descriptionEditText.getText().toString();
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect outRect = new Rect();
        descriptionEditText.getGlobalVisibleRect(outRect);

        if (descriptionEditText.hasFocus() && !outRect.contains((int) ev.getX(), (int) ev.getY())) {
            descriptionEditText.clearFocus();
        }


        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, which runs ReportActivity.finish and
        // re-enables shake detection; the report and cache are cleared after that.
        super.onBackPressed();

        report.clear();
        bitmapCache.evictAll();
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {

        final DeleteScreenshotDialog deleteScreenshotDialog = new DeleteScreenshotDialog(this);
        deleteScreenshotDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteScreenshot(bundle);
                deleteScreenshotDialog.dismiss();
            }
        });
        return deleteScreenshotDialog;
    }

    @Override
    public void onClick(View v) {
        // The parent handles the send button; only the add-screenshot button is handled here.
        super.onClick(v);
        if (v.getId() == R.id.applause_report_add_screenshot) {
            onNextClicked();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshWidgets();
    }

    @Override
    public void refresh(String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWidgets();
            }
        });

    }

    void refreshWidgets() {
        ScreenshotsAdapter screenshotsAdapter = new ScreenshotsAdapter(this, report);
        horizontalListView.setAdapter(screenshotsAdapter);
        // The button is hidden exactly when the list reaches Report.MAX_SCREENSHOTS items.
        addScreenshotBtn.setVisibility(report.reportItems.size() == Report.MAX_SCREENSHOTS ? View.GONE : View.VISIBLE);

        if (!testCycle.equals(TestCycle.getDefault())) {
            String cycleLabel = "\nTest Cycle: " + testCycle.getName();
            // Append the test cycle only once, refreshes happen repeatedly
            if (!problemTitle.getText().toString().endsWith(cycleLabel)) {
                problemTitle.setText(problemTitle.getText() + cycleLabel);
            }
        }
    }
}

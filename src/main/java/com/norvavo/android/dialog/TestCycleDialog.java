/*
 * Lets the tester attach a test cycle to the active session, either by tapping one of the cycles
 * passed to the constructor or by typing a numeric id. show() turns off the shared shake detector,
 * looks up the views and fills the version label. It then flips to the cycle list when cycles
 * exist, or to manual entry when they don't. Both selection paths set the cycle on the active
 * session's info and save it through the session storage before dismissing. dismiss() turns the
 * detector back on, and pressing back stores a cycle with id -1 and an empty name.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.TestCycleListAdapter;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

import java.util.List;

/**
 * Lets the tester pick a test cycle, either from a list or by entering its id.
 */
@SuppressLint("ViewConstructor")
public class TestCycleDialog extends ApplauseDialog {

    private static final String TAG = TestCycleDialog.class.getSimpleName();

    /**
     * Filled by the injector in the constructor; supplies the version name and number shown in the
     * version label.
     */
    @Inject
    AppInfo appInfo;

    private EditText etxCycleId;

    private Button selectButton;

    /**
     * Child indices of the view flipper: 0 shows the cycle list, 1 shows the manual id entry.
     */
    private static final int QUICK_LOGIN = 0;
    private static final int MANUAL_LOGIN = 1;

    private static final String STATE_CYCLES = "state_cycles";

    /**
     * Cycles offered for one-tap selection; null or an empty list means only manual entry is
     * shown.
     */
    private final List<TestCycle> testCycles;
    /**
     * Shared detector, disabled for as long as this dialog is showing and enabled again in
     * dismiss().
     */
    @SuppressWarnings("UnusedDeclaration")
    @Inject
    ShakeDetector shakeDetector;


    private ViewFlipper flipper;
    private ListView usersList;
    private TextView txvAppVersion;

    public TestCycleDialog(Context context, List<TestCycle> cycles)
    {
        super(context, R.layout.applause_testcycles);
        testCycles = cycles;
        // Fills the @Inject fields appInfo and shakeDetector; show() and dismiss() dereference
        // both.
        AppInjector.injectMembers(this);
    }

    @Override
    public void show() {
        super.show();

        // Paired with enable() in dismiss(), so shakes have no effect while a cycle is being
        // chosen.
        shakeDetector.disable();

        // try to find quick login cycles
        quickCycles = testCycles != null && testCycles.size() != 0;

        // initialize interface
        flipper = (ViewFlipper) findViewById(R.id.applause_test_cycles_layouts_flipper);
        usersList = (ListView) findViewById(R.id.applause_testcycles_users_list);
        txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);
        etxCycleId = (EditText) findViewById(R.id.applause_test_cycles_manual_edit);
        selectButton = (Button) findViewById(R.id.applause_test_cycles_select_cycle_btn);

        // initialize
        this.setupControls();
        // Needs selectButton, which is found above, so it must run after the lookups.
        this.bindEvents();

        // check for availability of test cycles
        if(quickCycles)
        {
            // add the cycles
            TestCycleListAdapter adapter = new TestCycleListAdapter(getContext(), testCycles);
            // The adapter and the item click listener are set only in quick mode; in manual mode
            // the list is left unbound.
            usersList.setAdapter(adapter);
            usersList.setOnItemClickListener(usersListItemClickListener);

            // make the users list visible: this is the default
            flipper.setDisplayedChild(QUICK_LOGIN);
        }
        else
        {
            // display manual only
            flipper.setDisplayedChild(MANUAL_LOGIN);
        }

    }

    /**
     * Setups all required dynamic aspects of the layout that can not be defined in the XML:
     * <ul>
     * <li>App version</li>
     * </ul>
     */
    private void setupControls() {
        setupAppVersionText();
    }

    /**
     * Application version information is fetched from {@link AppInfo}
     */
    private void setupAppVersionText() {
        // Formats the injected version name and number into the version string resource; both
        // values come from the AppInfo built at injection time.
        String appVersionString = getContext().getString(
                R.string.applause_login_app_version,
                appInfo.getVersion().getName(), appInfo.getVersion().getNumber());
        txvAppVersion.setText(appVersionString);
    }

    /**
     * Binds the select button.
     */
    private void bindEvents() {
        // Select button
        selectButton.setOnClickListener(selectButtonListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back key event first stores a placeholder cycle (id -1, empty name) on the active
        // session's info and saves it. The event then goes to the superclass, so normal back
        // handling still runs.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // going back leaves the session without a test cycle
            Session currentSession = Applause.getClient().getActiveSession();
            SessionInfo currentSessionInfo = currentSession.getSessionInfo();

            currentSessionInfo.setTestCycle(new TestCycle(-1, ""));
            currentSession.getStorage().updateSessionInfo(currentSessionInfo);
        }
        return super.dispatchKeyEvent(event);
    }

    // ========================================================================
    // Listeners
    // ========================================================================

    /**
     * Handles all clicks on the {@link TestCycle}s displayed: the tapped cycle is stored in the active session and the
     * dialog is closed.
     */
    private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
            // identify the test cycle
            TestCycle testCycle = (TestCycle) listView.getAdapter().getItem(position);

            if(testCycle != null)
            {
                Applause.getClient().getActiveSession().getSessionInfo().setTestCycle(testCycle);
                // Saves the updated session info through the session's storage, using the same
                // set-then-save order as the manual entry and back key paths.
                Applause.getClient().getActiveSession().getStorage().updateSessionInfo(Applause.getClient().getActiveSession().getSessionInfo());
                // hide the dialog
                dismiss();
            }
        }
    };

    private final android.view.View.OnClickListener selectButtonListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LibLog.i(TAG, "Select button tapped");

            // The first parse serves only as a check. Input such as "", "12a" or "99999999999"
            // (beyond int range) throws NumberFormatException and jumps to the catch before the
            // session is touched.
            try {
                // make sure the entered id is a number
                Integer.parseInt(etxCycleId.getText().toString());

                // For input "42" this stores TestCycle(42, "") on the active session's info.
                Applause.getClient().getActiveSession().getSessionInfo().setTestCycle(new TestCycle(Integer.parseInt(etxCycleId.getText().toString()), ""));
                Applause.getClient().getActiveSession().getStorage().updateSessionInfo(Applause.getClient().getActiveSession().getSessionInfo());

                dismiss();
            } catch (Exception e)
            {
                // Any exception from the block lands here, including one from the session or
                // storage calls; a short toast is shown and the dialog stays open for another try.
                Toast.makeText(getContext(), "please select test cycle", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // ========================================================================
    // Dialogs
    // ========================================================================

    private static final int IDENTIFY_PROGRESS_DIALOG = 1;
    private static final int LOGIN_PROGRESS_DIALOG = 2;
    private static final int WRONG_CREDENTIALS_DIALOG = 3;


    /**
     * Maps each of the three dialog ids to its builder; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case IDENTIFY_PROGRESS_DIALOG:
                dialog = createIdentifyProgressDialog();
                break;
            case LOGIN_PROGRESS_DIALOG:
                dialog = createLoginProgressDialog();
                break;
            case WRONG_CREDENTIALS_DIALOG:
                dialog = createWrongCredentialsDialog();
                break;
        }
        return dialog;
    }

    private Dialog createIdentifyProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(
                R.string.applause_login_identifyProgress));
    }

    private Dialog createLoginProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(
                R.string.applause_login_progress));
    }

    /**
     * Builds a spinner progress dialog whose empty onBackPressed override makes the back key do
     * nothing while it is showing.
     */
    private Dialog createUncancelableProgressDialog(String text) {
        // do nothing on back
        ProgressDialog pd = new ProgressDialog(getContext()) {
            @Override
            public void onBackPressed() {}
        };

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(text);
        return pd;
    }

    private Dialog createWrongCredentialsDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setMessage(getContext().getString(R.string.applause_login_wrong_credentials));
        adb.setTitle(getContext().getString(R.string.applause_login_failed));
        // Not cancelable, so the dialog closes through its OK button, which cancels it.
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        return adb.create();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Turns back on the detector that show() disabled; both selection listeners reach this
        // through dismiss().
        shakeDetector.enable();
    }

    /**
     * Set in show(): true only when testCycles is non-null and non-empty. Decides whether the list
     * gets wired up and which flipper child is displayed.
     */
    private boolean quickCycles;
}

/*
 * Robolectric tests of QA mode as a tester meets it after the identify call: which login dialog
 * appears, what the notifications say and open, the welcome message, choosing a test cycle, and
 * how notifications and dialogs follow the activity lifecycle. The helpers read the window
 * manager's views, the notification manager and the stored credentials. await polls through
 * SdkHarness until a view appears, because dialogs come up only after the service answers. restart
 * starts the client again with the same configuration, so a test can see what a later run does
 * with the state the earlier one left; keys grows by one session per login.
 */
package com.norvavo.android.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.User;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.BetaPasswordLoginDialog;
import com.norvavo.android.dialog.LoginDialog;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.IdentifyFinishedListener;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.notification.ReportNotification;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.ProblemActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** QA mode after identify: login dialogs, welcome message, test cycles and notifications. */
@RunWith(RobolectricTestRunner.class)
public class QaModeTest {
    /**
     * The two service accounts; only USER has a password, and ANON is the one used when the tester
     * skips the login.
     */
    static final String ANON = "anonymous@sdk.example";
    static final String USER = "tester@sdk.example";
    /**
     * Notification ids the tests look up; REPORT_NOTE is taken from ReportNotification.ID.
     */
    static final int LOGIN_NOTE = 352538;
    static final int REPORT_NOTE = ReportNotification.ID;
    static final int UPDATE_NOTE = 523417;

    SdkHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(ANON, "");
        sdk.service.addAccount(USER, "pw");
    }

    @After
    public void stop() {
        sdk.stop();
    }

    // ---- what the tester sees and does

    List<View> views() {
        // Every view attached through the window manager; the SDK's dialogs are found here, not
        // inside an activity.
        return ((ShadowWindowManagerImpl) Shadow.extract(sdk.app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    <T extends View> T shown(Class<T> type) {
        // Returns the first attached view of the type, or null; since PasswordLoginDialog counts
        // as a LoginDialog, shown(LoginDialog.class) == null means that no login dialog of any
        // kind is left.
        for (View view : views()) {
            if (type.isInstance(view)) return type.cast(view);
        }
        return null;
    }

    <T extends View> T await(Class<T> type) throws InterruptedException {
        // The view is looked up again after the wait because the awaited condition yields only a
        // boolean.
        sdk.await(() -> shown(type) != null);
        return shown(type);
    }

    static EditText edit(View dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Fills both fields and clicks the login button; the outcome arrives later, so callers await
     * its effect.
     */
    static void logIn(View dialog, String email, String password) {
        edit(dialog, R.id.applause_login_email_edit).setText(email);
        edit(dialog, R.id.applause_login_password_edit).setText(password);
        dialog.findViewById(R.id.applause_login_btn_login).performClick();
    }

    static void back(View dialog) {
        // A down event and an up event together make one back press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    Notification note(int id) {
        // Returns null while no notification with this id is posted, which the tests use to check
        // that it is gone.
        return shadowOf((NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String noteText(int id) {
        return shadowOf(note(id)).getContentText().toString();
    }

    void tap(int id) throws Exception {
        // Fires the notification's content intent and idles, so the dialog or activity it opens is
        // already there when the test looks.
        note(id).contentIntent.send();
        sdk.idle();
    }

    String text(int id, Object... args) {
        // Formats a string resource with args, so the expected text matches values filled in such
        // as the server URL or the user.
        return sdk.app.getString(id, args);
    }

    SessionInfo session() {
        return sdk.client.getActiveSession().getSessionInfo();
    }

    List<String> keys(String email) {
        return sdk.service.getSessionKeys(email);
    }

    AuthStorage auth() {
        // A fresh AuthStorage over the app reads whatever credentials the SDK has stored.
        return new AuthStorage(sdk.app);
    }

    void restart() {
        // Starts again with the same configuration and no module, like a new run of the app.
        sdk.start(sdk.configuration, null);
    }

    // ---- identify

    @Test
    public void identifyAnswerOpensPasswordDialogQuickLoginOrLogsTheStoredTesterIn() throws Exception {
        // On a first run with nothing stored, the password dialog appears and the report
        // notification is already posted.
        sdk.start(Applause.Mode.QA);
        PasswordLoginDialog password = await(PasswordLoginDialog.class);
        assertEquals(text(R.string.applause_notification_text_report), noteText(REPORT_NOTE));
        logIn(password, USER, "pw");
        // The dialog closing marks the successful login; on failure it stays open.
        sdk.await(() -> shown(LoginDialog.class) == null);

        // the service now offers this device's tester for quick login
        auth().clean();
        restart();
        // With the credentials cleared, the restart can't log in by itself and lists USER for
        // quick login; clicking that entry creates USER's second session.
        ListView users = await(QuickLoginDialog.class).findViewById(R.id.applause_login_users_list);
        assertEquals(USER, ((User) users.getItemAtPosition(0)).getEmail());
        shadowOf(users).performItemClick(0);
        sdk.await(() -> shown(LoginDialog.class) == null && keys(USER).size() == 2);

        // the stored tester is logged in without a dialog
        restart();
        // The third run logs in with the tester stored by the quick login, showing only the login
        // notification.
        sdk.await(() -> keys(USER).size() == 3 && note(LOGIN_NOTE) != null);
        assertNull(shown(LoginDialog.class));
        // The client's active session is the third session the service created for USER.
        sdk.await(() -> keys(USER).get(2).equals(session().getSessionKey()));
    }

    @Test
    public void failedIdentifyToastsTheServerAndRefusalsToastTheirStatus() throws Exception {
        // With the service stopped, identify fails: a toast names the server URL and the report
        // notification is still posted.
        sdk.service.stop();
        sdk.start(Applause.Mode.QA);
        sdk.await(() -> note(REPORT_NOTE) != null);
        assertEquals(text(R.string.applause_toast_cant_identify, sdk.service.getUrl()), ShadowToast.getTextOfLatestToast());

        // Notifications are cleared first, so the final check can show that no refusal posts the
        // report notification again.
        AppInjector.getInstance(Notifier.class).clearNotifications();
        IdentifyFinishedListener listener = AppInjector.getInstance(IdentifyFinishedListener.class);
        String[] statuses = {"BAD_APPLICATION", "APPLICATION_INACTIVE", "TOO_MANY_DEVICES"};
        int[] toasts = {R.string.applause_toast_bad_application, R.string.applause_toast_application_inactive,
                R.string.applause_toast_too_many_devices};
        // Each refusal status, passed straight to the listener, toasts its own text; statuses and
        // toasts are paired by index.
        for (int i = 0; i < statuses.length; i++) {
            listener.onIdentifyFinished(IdentifyResponse.fromJson(new JSONObject().put("status", statuses[i])));
            assertEquals(text(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // No refusal opens a dialog or brings the report notification back.
        sdk.idle();
        assertTrue(views().isEmpty());
        assertNull(note(REPORT_NOTE));
    }

    // ---- login

    @Test
    public void wrongCredentialsKeepTheDialogWithTheErrorAndRightOnesLogIn() throws Exception {
        sdk.start(Applause.Mode.QA);
        PasswordLoginDialog dialog = await(PasswordLoginDialog.class);
        // With a wrong password the error shows BAD_CREDENTIALS, the same dialog stays and no
        // username is stored.
        logIn(dialog, USER, "wrong");
        TextView error = dialog.findViewById(R.id.applause_login_error_text);
        sdk.await(() -> error.getText().length() > 0);
        assertEquals(text(R.string.applause_login_error_BAD_CREDENTIALS), error.getText().toString());
        assertSame(dialog, shown(LoginDialog.class));
        assertNull(auth().getUsername());

        // The right password closes the dialog and stores both username and password; the first
        // session the service created for USER becomes active and is not local.
        logIn(dialog, USER, "pw");
        sdk.await(() -> shown(LoginDialog.class) == null);
        assertEquals(USER, auth().getUsername());
        assertEquals("pw", auth().getPassword());
        assertEquals(keys(USER).get(0), session().getSessionKey());
        assertFalse(session().isLocal());
    }

    @Test
    public void tapOutsideAndBackLogInAnonymouslyWithoutStoringIt() throws Exception {
        sdk.start(Applause.Mode.QA);
        // Clicking the dialog's first child, used here as the tap outside, closes the dialog at
        // once and logs in as ANON; the session key matches the service's first ANON session.
        await(PasswordLoginDialog.class).getChildAt(0).performClick();
        assertNull(shown(LoginDialog.class));
        sdk.await(() -> keys(ANON).size() == 1 && keys(ANON).get(0).equals(session().getSessionKey()));
        assertNull(auth().getUsername());

        // the anonymous account is not offered for quick login
        restart();
        // Since nothing was stored, the restart shows the password dialog again, and back acts
        // like the tap: a second ANON session becomes active and nothing is stored.
        back(await(PasswordLoginDialog.class));
        assertNull(shown(LoginDialog.class));
        sdk.await(() -> keys(ANON).size() == 2 && keys(ANON).get(1).equals(session().getSessionKey()));
        assertNull(auth().getUsername());
    }

    @Test
    public void rotationKeepsWhatWasTypedAndTheError() throws Exception {
        sdk.start(Applause.Mode.QA);
        PasswordLoginDialog dialog = await(PasswordLoginDialog.class);
        logIn(dialog, USER, "wrong");
        sdk.await(() -> dialog.findViewById(R.id.applause_login_error_container).getVisibility() == View.VISIBLE);
        EditText email = edit(dialog, R.id.applause_login_email_edit);
        email.setText("typed@sdk.example");
        edit(dialog, R.id.applause_login_password_edit).setText("secret");

        // Laying the dialog out with width and height swapped acts as a rotation; after 100 ms of
        // main-looper time the content is rebuilt, so the email field is a new view, yet the typed
        // values and the error survive in the same dialog.
        dialog.layout(0, 0, dialog.getHeight(), dialog.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame(email, edit(dialog, R.id.applause_login_email_edit));
        assertEquals("typed@sdk.example", edit(dialog, R.id.applause_login_email_edit).getText().toString());
        assertEquals("secret", edit(dialog, R.id.applause_login_password_edit).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.applause_login_error_container).getVisibility());
        assertEquals(text(R.string.applause_login_error_BAD_CREDENTIALS),
                ((TextView) dialog.findViewById(R.id.applause_login_error_text)).getText().toString());
        assertSame(dialog, shown(LoginDialog.class));
    }

    @Test
    public void betaKeyProfileAsksForAPasscode() throws Exception {
        String url = sdk.service.getUrl();
        // Built only to check the serverURL it derives; the SDK is started with the next
        // configuration, whose key turns betaEnabled on.
        assertEquals("https://beta.norvavo.com", new Configuration(true, "1gappg0g2gdead", Applause.Mode.QA, true, null, url).serverURL);
        sdk.start(new Configuration(true, "1gappg1g2gdead", Applause.Mode.QA, true, null, url), null);
        assertTrue(sdk.configuration.betaEnabled);
        BetaPasswordLoginDialog dialog = await(BetaPasswordLoginDialog.class);
        // The beta dialog hides the anonymous option and hints for a passcode in the password
        // field.
        assertEquals(View.GONE, dialog.findViewById(R.id.applause_login_anonymous_layout).getVisibility());
        assertEquals(text(R.string.applause_login_beta_hint), edit(dialog, R.id.applause_login_password_edit).getHint().toString());

        ViewAnimator pages = dialog.findViewById(R.id.applause_login_page_animator);
        // Forgot passcode switches the animator to page 1; submitting an email toasts the request,
        // and back returns to page 0 without closing the dialog.
        dialog.findViewById(R.id.applause_login_forgot_passcode).performClick();
        assertEquals(1, pages.getDisplayedChild());
        edit(dialog, R.id.applause_forgot_passcode_edit).setText(USER);
        dialog.findViewById(R.id.applause_forgot_passcode_action).performClick();
        assertEquals("Request for " + USER + " sent", ShadowToast.getTextOfLatestToast());
        back(dialog);
        assertEquals(0, pages.getDisplayedChild());
        assertSame(dialog, shown(LoginDialog.class));

        // The passcode goes in the password field, so logIn works unchanged and stores USER.
        logIn(dialog, USER, "pw");
        sdk.await(() -> shown(LoginDialog.class) == null);
        assertEquals(USER, auth().getUsername());
    }

    // ---- welcome message

    String welcomeText() {
        return ((TextView) shown(WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_content)).getText().toString();
    }

    @Test
    public void welcomeMessageShowsOncePerHashAndAgainFromReportInfo() throws Exception {
        // A configuration with false as its first argument is used here; the splash message is not
        // shown before the login.
        sdk.service.setSplashMessage("Welcome, testers");
        sdk.start(new Configuration(false, "refused-test-key", Applause.Mode.QA, true, null, sdk.service.getUrl()), null);
        PasswordLoginDialog login = await(PasswordLoginDialog.class);
        assertNull(shown(WelcomeDialog.class));
        logIn(login, USER, "pw");
        // The welcome dialog appears only after the login succeeds.
        TextView content = await(WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_content);
        assertEquals("Welcome, testers", content.getText().toString());
        // links read on the white dialog
        assertEquals(sdk.app.getResources().getColor(R.color.applause_dialog_title), content.getLinkTextColors().getDefaultColor());
        shown(WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_confirm_btn).performClick();
        assertNull(shown(WelcomeDialog.class));

        // The report dialog's info button reopens the welcome message; closing it and backing out
        // of the report dialog leaves no views.
        tap(REPORT_NOTE);
        await(ReportDialog.class).findViewById(R.id.applause_show_info).performClick();
        assertEquals("Welcome, testers", welcomeText());
        shown(WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_confirm_btn).performClick();
        back(shown(ReportDialog.class));
        assertTrue(views().isEmpty());

        // The next run logs in by itself with the same message, and no welcome dialog appears even
        // after idling.
        restart();
        sdk.await(() -> keys(USER).size() == 2 && note(LOGIN_NOTE) != null);
        sdk.idle();
        assertNull(shown(WelcomeDialog.class));

        // A changed message is shown again on the following run.
        sdk.service.setSplashMessage("New build");
        restart();
        await(WelcomeDialog.class);
        assertEquals("New build", welcomeText());
    }

    // ---- test cycles

    static List<TestCycle> cycles(String json) throws Exception {
        // Parses cycles from a JSON array string, for building dialogs directly.
        return TestCycle.fromJsonArray(new JSONArray(json));
    }

    @Test
    public void tappedTestCycleIsStoredAndSentWithThePackets() throws Exception {
        // With two cycles, the dialog lists both after login; clicking position 1 closes it and
        // stores cycle 8, "Eight", in the session.
        sdk.service.setTestCycles(USER, new JSONArray("[{\"id\":7,\"name\":\"Seven\"},{\"id\":8,\"name\":\"Eight\"}]"));
        sdk.start(Applause.Mode.QA);
        logIn(await(PasswordLoginDialog.class), USER, "pw");
        ListView list = await(TestCycleDialog.class).findViewById(R.id.applause_testcycles_users_list);
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertNull(shown(TestCycleDialog.class));
        assertEquals(new TestCycle(8, "Eight"), session().getTestCycle());

        // A log line added after the choice is sent when the network connection is signalled, and
        // the last messages packet carries ut_test_cycle_id 8.
        sdk.client.putLog(1.0, "error", "after the cycle was chosen", "tag", null);
        sdk.client.onNetworkConnection();
        sdk.await(() -> sdk.service.getRequests("device/messages").toString().contains("after the cycle was chosen"));
        List<JSONObject> packets = sdk.service.getRequests("device/messages");
        assertEquals(8, packets.get(packets.size() - 1).getInt("ut_test_cycle_id"));
    }

    @Test
    public void oneCycleIsSelectedTypedIdsAreStoredAndBackStoresNone() throws Exception {
        // A single offered cycle is selected without showing the dialog.
        sdk.service.setTestCycles(USER, new JSONArray("[{\"id\":5,\"name\":\"Five\"}]"));
        sdk.start(Applause.Mode.QA);
        logIn(await(PasswordLoginDialog.class), USER, "pw");
        sdk.await(() -> shown(LoginDialog.class) == null);
        assertEquals(5, session().getTestCycle().getId());
        assertNull(shown(TestCycleDialog.class));

        // An empty list leaves only manual entry; 3000000000, larger than Integer.MAX_VALUE, gets
        // the select toast and the dialog stays, while 12 is accepted and written to the session
        // info on disk.
        new TestCycleDialog(sdk.app, new ArrayList<TestCycle>()).show();
        TestCycleDialog manual = shown(TestCycleDialog.class);
        edit(manual, R.id.applause_test_cycles_manual_edit).setText("3000000000");
        manual.findViewById(R.id.applause_test_cycles_select_cycle_btn).performClick();
        assertEquals("please select test cycle", ShadowToast.getTextOfLatestToast());
        assertSame(manual, shown(TestCycleDialog.class));
        edit(manual, R.id.applause_test_cycles_manual_edit).setText("12");
        manual.findViewById(R.id.applause_test_cycles_select_cycle_btn).performClick();
        assertNull(shown(TestCycleDialog.class));
        assertEquals(12, sdk.client.getActiveSession().getStorage().readSessionInfoFromDisk().getTestCycle().getId());

        // Back on a two-cycle dialog replaces the stored 12 with TestCycle.getDefault().
        new TestCycleDialog(sdk.app, cycles("[{\"id\":1},{\"id\":2}]")).show();
        back(shown(TestCycleDialog.class));
        assertNull(shown(TestCycleDialog.class));
        assertEquals(TestCycle.getDefault(), sdk.client.getActiveSession().getStorage().readSessionInfoFromDisk().getTestCycle());
    }

    // ---- notifications

    @Test
    public void notificationsOpenTheLoginDialogTheReportAndTheDownload() throws Exception {
        // With credentials stored, the run logs in without a dialog and posts a login notification
        // naming USER; tapping that notification opens the password dialog.
        auth().setAuth(USER, "pw");
        sdk.start(Applause.Mode.QA);
        sdk.await(() -> note(LOGIN_NOTE) != null);
        assertEquals(text(R.string.applause_notification_text_auto_login, USER), noteText(LOGIN_NOTE));
        assertNull(shown(LoginDialog.class));
        tap(LOGIN_NOTE);
        await(PasswordLoginDialog.class);

        // Tapping the report notification starts ProblemActivity.
        tap(REPORT_NOTE);
        assertEquals(ProblemActivity.class.getName(), shadowOf(sdk.app).getNextStartedActivity().getComponent().getClassName());

        String apk = "https://downloads.example/app-2.0.apk";
        // The update notification shows the version name and code; tapping it starts ACTION_VIEW
        // on the apk link.
        AppInjector.getInstance(Notifier.class).setUpdateNotification(new Version("2.0", 20), apk);
        assertEquals(text(R.string.applause_notification_update_text, "2.0", 20), noteText(UPDATE_NOTE));
        tap(UPDATE_NOTE);
        Intent download = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, apk), Arrays.asList(download.getAction(), download.getDataString()));
    }

    @Test
    public void notificationsAndDialogsLeaveWithTheAppAndComeBackWithIt() throws Exception {
        auth().setAuth(USER, "pw");
        sdk.start(Applause.Mode.QA);
        sdk.await(() -> note(LOGIN_NOTE) != null && note(REPORT_NOTE) != null);
        // the first activity comes up once the SDK has started, as after Application.onCreate
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(700);
        tap(LOGIN_NOTE);
        edit(await(PasswordLoginDialog.class), R.id.applause_login_email_edit).setText("typed@sdk.example");

        // Pausing the only activity removes both notifications and the dialog; resuming brings
        // them all back, with the typed email kept.
        activity.pause();
        sdk.await(() -> note(LOGIN_NOTE) == null && note(REPORT_NOTE) == null && shown(LoginDialog.class) == null);
        activity.resume();
        sdk.await(() -> note(LOGIN_NOTE) != null && note(REPORT_NOTE) != null && shown(LoginDialog.class) != null);
        assertEquals("typed@sdk.example", edit(shown(LoginDialog.class), R.id.applause_login_email_edit).getText().toString());

        // The report notification still opens ProblemActivity, and only once.
        tap(REPORT_NOTE);
        assertEquals(ProblemActivity.class.getName(), shadowOf(sdk.app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
    }
}

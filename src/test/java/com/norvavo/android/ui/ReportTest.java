/*
 * Drives the SDK's reporting UI end to end under Robolectric with native graphics. Each test sets
 * up a logged-in QA tester, an accelerometer that receives the events the test sends, and a blue
 * TextView activity standing in for the app's screen. Shakes, the report notification and
 * ReportInterface start reports. Each test then opens the activity the SDK started through open,
 * works the forms, the screenshot editor and the dialogs by view id, and checks the issue and file
 * uploads the fake service received. The DeviceActivity shadow makes back and managed dialogs
 * behave as on a device, and several tests end by waiting for local screenshot files to be
 * deleted.
 */
package com.norvavo.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.SdkHarness;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.Report;
import com.norvavo.android.notification.ReportNotification;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.session.Storage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Bug reports, feedback, the screenshot editor and the report choice, on a device Robolectric plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReportTest.DeviceActivity.class)
public class ReportTest {

    /**
     * Back and managed dialogs as a device runs them: Robolectric's own back skips the activity's
     * finish() and its showDialog calls onCreateDialog(id) alone. A device builds the dialog of an
     * id with onCreateDialog(id, args) once and shows that one again until removeDialog(id).
     */
    @Implements(Activity.class)
    public static class DeviceActivity extends ShadowActivity {
        /**
         * The activity this shadow stands for; calls are forwarded to it.
         */
        @RealObject Activity real;
        /**
         * One cache per shadowed activity: the dialog built for an id is reused on each later
         * showDialog until removeDialog(id) takes it out.
         */
        final Map<Integer, Dialog> managedDialogs = new HashMap<>();

        @Implementation
        protected void onBackPressed() {
            // Calling finish directly makes isFinishing true after a back press, which the editor
            // tests check.
            real.finish();
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = managedDialogs.get(id);
            if (dialog == null) {
                // Calls the two-argument onCreateDialog reflectively so the args bundle reaches
                // the activity.
                dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                // Nothing is cached when the activity builds no dialog, so a later call for the
                // same id tries again.
                if (dialog == null) return false;
                managedDialogs.put(id, dialog);
            }
            dialog.show();
            return true;
        }

        @Implementation
        protected void removeDialog(int id) {
            Dialog dialog = managedDialogs.remove(id);
            // An id that never got a dialog is ignored.
            if (dialog != null) dialog.dismiss();
        }
    }

    static final String TESTER = "tester@sdk.example";

    SdkHarness sdk;
    SensorManager sensors;
    Sensor accelerometer;
    /**
     * screen is the app's own activity, and host is its blue content view. Shots of it, and pixels
     * where the overlay is erased, come out blue.
     */
    ActivityController<Activity> screen;
    TextView host;

    @Before
    public void start() throws Exception {
        sdk = new SdkHarness();
        sdk.service.addAccount(TESTER, "secret");
        new AuthStorage(sdk.app).setAuth(TESTER, "secret");
        sensors = (SensorManager) sdk.app.getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer with the shadow sensor manager gives the SDK's shake
        // listener a sensor to attach to, and gives shake a sensor to send events from.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @After
    public void stop() {
        sdk.stop();
    }

    /** The tester logs in, shaking starts to count, and an activity of the app is on screen. */
    void begin(boolean withUTest) throws Exception {
        Configuration configuration = sdk.configuration(Applause.Mode.QA);
        // With withUTest set, a shake opens the bug form directly; without it, a shake shows
        // ReportDialog, which offers both bug and feedback.
        configuration.withUTest = withUTest;
        sdk.start(configuration, null);
        // Waits until the SDK has registered a sensor listener, so shakes are counted before any
        // test step runs.
        sdk.await(this::listening);
        screen = Robolectric.buildActivity(Activity.class).setup();
        host = new TextView(screen.get());
        host.setBackgroundColor(Color.BLUE);
        screen.get().setContentView(host);
        sdk.idle();
    }

    boolean listening() {
        // Tests use this to see shake detection switched off while a form or the report dialog is
        // open, and back on once it closes.
        return !shadowOf(sensors).getListeners().isEmpty();
    }

    /**
     * Sends one accelerometer reading of g times Earth's gravity on the x axis. In these tests,
     * 1.5 starts nothing and 3 starts a report.
     */
    void shake(float g) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {g * SensorManager.GRAVITY_EARTH, 0f, 0f}).build());
        sdk.idle();
    }

    void tapReportNotification() throws Exception {
        NotificationManager manager = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the notification's content intent, as tapping the notification would.
        shadowOf(manager).getNotification(ReportNotification.ID).contentIntent.send();
        sdk.idle();
    }

    /** Taps the first thumbnail of the form, which opens the editor over it. */
    ActivityController<ScreenshotEditorActivity> editFirstScreenshot(ActivityController<ProblemActivity> form) {
        click(thumbnails(form).getChildAt(0), R.id.applause_screenshot_container);
        ActivityController<ScreenshotEditorActivity> editor = open(ScreenshotEditorActivity.class);
        // Pauses the form that the editor covers, as Android would.
        form.pause();
        return editor;
    }

    /** The last activity the app started, started as Android would. */
    <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = null;
        // Drains Robolectric's queue of started activities and keeps only the last intent, so
        // earlier starts are discarded. The following line fails with a NullPointerException if
        // nothing was started.
        for (Intent next; (next = shadowOf(sdk.app).getNextStartedActivity()) != null; ) intent = next;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    View window(Class<?> type) {
        View found = null;
        // Keeps the last matching window, which is the most recently added one; returns null if
        // there is none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(sdk.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (type.isInstance(view)) found = view;
        }
        return found;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static ViewGroup thumbnails(ActivityController<ProblemActivity> form) {
        // The first child of horizontalListView holds one child per screenshot, and each child has
        // a container to open the editor and an overlay to delete.
        return (ViewGroup) form.get().horizontalListView.getChildAt(0);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events share the time t. Equal start and end points give a single dot, which
        // the spray and eraser steps use.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    Report report() {
        return AppInjector.getInstance(Report.class);
    }

    File screenshot(int index) {
        // The file path of the screenshot at that index in the Report instance the injector holds.
        return new File(report().reportItems.get(index).screenshotPath);
    }

    void send(ReportActivity form, String message) {
        form.descriptionEditText.setText(message);
        click(form, R.id.applause_send_report);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The request that brought the service an issue of this type, once it came. */
    JSONObject issueRequest(String type) throws Exception {
        // Single-element array so the lambda can set it; the loop keeps the last request whose
        // text has the wanted issue type.
        JSONObject[] found = new JSONObject[1];
        sdk.await(() -> {
            for (JSONObject request : sdk.service.getRequests("device/messages")) {
                if (request.toString().contains("\"type\":\"" + type + "\"")) found[0] = request;
            }
            return found[0] != null;
        });
        return found[0];
    }

    JSONObject issue(String type) throws Exception {
        // The data of the first message in that request, which carries message, rating, issue_id
        // and num_attachments.
        return issueRequest(type).getJSONArray("messages").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Waits until exactly count files have arrived for the issue's issue_id; the map is keyed by
     * each file's position.
     */
    Map<Integer, byte[]> uploads(JSONObject issue, int count) throws Exception {
        String id = issue.getString("issue_id");
        sdk.await(() -> sdk.service.getFiles(id).size() == count);
        return sdk.service.getFiles(id);
    }

    /** Waits until no screenshot or overlay is left in the sessions' folders nor in the report's. */
    void awaitLocalFilesGone() throws Exception {
        sdk.await(() -> leftFiles(Storage.getSessionsDir(sdk.app)) + leftFiles(new File(sdk.app.getCacheDir(), "applause_screenshots")) == 0);
    }

    /**
     * Counts .png files recursively. A directory that cannot be listed yields null and counts as
     * 0.
     */
    static int leftFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            count += file.isDirectory() ? leftFiles(file) : file.getName().endsWith(".png") ? 1 : 0;
        }
        return count;
    }

    // ---- bug report

    @Test
    public void bugReportFromTheNotificationAndAShakeGoesToTheServiceWithItsScreenshot() throws Exception {
        sdk.service.setTestCycles(TESTER, new JSONArray("[{\"id\":7,\"name\":\"Beta\"}]"));
        begin(true);
        Thread.sleep(700); // the app has been in front long enough for its lifecycle monitor to tell so
        tapReportNotification();
        // With withUTest set, the notification skips the choice dialog and goes straight to the
        // bug form.
        assertNull(window(ReportDialog.class));
        ActivityController<ProblemActivity> form = open(ProblemActivity.class);
        // The single report item is the screenshot taken when the notification was tapped.
        assertEquals(1, report().reportItems.size());
        form.get().descriptionEditText.setText("Too short");
        // Adding a screenshot shows a toast telling the tester to shake. The form is then
        // destroyed, and the next shake captures the changed screen.
        click(form.get(), R.id.applause_report_add_screenshot);
        assertEquals(sdk.app.getString(R.string.applause_shake_for_next_screenshot), toast());
        form.pause().stop().destroy();

        host.setText("the second screen");
        shake(3f);
        form = open(ProblemActivity.class);
        // The description typed before the shake is restored into the new form from the report.
        assertEquals("Too short", form.get().descriptionEditText.getText().toString());
        assertEquals(2, thumbnails(form).getChildCount());
        File first = screenshot(0);
        File second = screenshot(1);
        // Tapping a thumbnail's overlay asks for confirmation; the positive button removes the
        // item and deletes its file.
        click(thumbnails(form).getChildAt(1), R.id.applause_screenshot_overlay);
        ShadowDialog.getLatestDialog().findViewById(R.id.applause_generic_dialog_positive_btn).performClick();
        assertEquals(1, thumbnails(form).getChildCount());
        assertFalse(second.exists());
        // The title shows the name of the tester's test cycle from setTestCycles.
        assertEquals(sdk.app.getString(R.string.applause_problem_title) + "\nTest Cycle: Beta",
                form.get().problemTitle.getText().toString());

        // Read the bytes now, because the local files are deleted once the upload finishes.
        byte[] shot = Files.readAllBytes(first.toPath());
        click(form.get(), R.id.applause_send_report);
        // An empty description is refused with a toast, and the form stays open.
        assertEquals(sdk.app.getString(R.string.applause_problem_toast_no_message), toast());
        send(form.get(), "Send fails");
        assertTrue(form.get().isFinishing());
        JSONObject request = issueRequest("PROBLEM");
        // The request carries the cycle's id 7 as ut_test_cycle_id.
        assertEquals(7, request.getInt("ut_test_cycle_id"));
        JSONObject issue = request.getJSONArray("messages").getJSONObject(0).getJSONObject("data");
        assertEquals("Send fails", issue.getString("message"));
        assertArrayEquals(shot, uploads(issue, 1).get(0));
        awaitLocalFilesGone();
    }

    @Test
    public void atMostFiveScreenshotsAreTakenAndEachOneKeptGoesToTheUploadUrlOfItsPlace() throws Exception {
        begin(true);
        ReportInterface reporter = AppInjector.getInstance(ReportInterface.class);
        for (int i = 0; i < 6; i++) {
            host.setText("screen " + i);
            // Six requests with a different screen each time; the form is expected to hold only
            // five screenshots and to hide its add button.
            reporter.reportBug();
        }
        ActivityController<ProblemActivity> form = open(ProblemActivity.class);
        assertEquals(5, thumbnails(form).getChildCount());
        assertEquals(View.GONE, form.get().addScreenshotBtn.getVisibility());
        List<byte[]> shots = new ArrayList<>();
        for (int i = 0; i < 5; i++) shots.add(Files.readAllBytes(screenshot(i).toPath()));
        for (int i : new int[] {3, 1}) { // each deletion deletes the screenshot it was asked for
            click(thumbnails(form).getChildAt(i), R.id.applause_screenshot_overlay);
            ShadowDialog.getLatestDialog().findViewById(R.id.applause_generic_dialog_positive_btn).performClick();
            // remove(int) mirrors each deletion. From shots 0..4, removing index 3 leaves
            // [0,1,2,4], then removing index 1 leaves [0,2,4].
            shots.remove(i);
        }
        assertEquals(3, thumbnails(form).getChildCount());
        assertEquals(View.VISIBLE, form.get().addScreenshotBtn.getVisibility());

        send(form.get(), "Five screens of it");
        Map<Integer, byte[]> uploaded = uploads(issue("PROBLEM"), 3);
        // The three uploads are expected in the same order as the screenshots that remain.
        for (int i = 0; i < 3; i++) assertTrue("screenshot " + i, Arrays.equals(shots.get(i), uploaded.get(i)));
    }

    @Test
    public void weakShakesAndShakesOutsideTheAppStartNothingAndTheOpenFormHoldsShakingOff() throws Exception {
        begin(true);
        // At 1.5g nothing is started.
        shake(1.5f);
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        shake(3f);
        ActivityController<ProblemActivity> form = open(ProblemActivity.class);
        assertFalse(listening());
        File shot = screenshot(0);
        // Back discards the report item and its screenshot file, and shaking is counted again.
        form.get().onBackPressed();
        assertTrue(report().reportItems.isEmpty());
        assertFalse(shot.exists());
        assertTrue(listening());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                sdk.app.getPackageName(), Process.myPid(), null);
        // Reports the app's own process as IMPORTANCE_CACHED. After the 1100 ms sleep, a shake of
        // 3g starts nothing.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) sdk.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        Thread.sleep(1100);
        shake(3f);
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
    }

    // ---- feedback

    @Test
    public void feedbackNeedsAMessageAndARatingAndCarriesBothWithTheScreenshot() throws Exception {
        begin(false);
        shake(3f);
        // No splash message is set in this test, and the choice dialog hides its info button.
        assertEquals(View.GONE, window(ReportDialog.class).findViewById(R.id.applause_show_info).getVisibility());
        click(window(ReportDialog.class), R.id.applause_report_dialog_feedback);
        assertNull(window(ReportDialog.class));
        ActivityController<FeedbackActivity> form = open(FeedbackActivity.class);
        byte[] shot = Files.readAllBytes(screenshot(0).toPath());

        // The first send has no message. The second has a message but no rating, so each shows its
        // own toast before the rating is set.
        click(form.get(), R.id.applause_send_report);
        assertEquals(sdk.app.getString(R.string.applause_problem_toast_no_message), toast());
        send(form.get(), "Works nicely for me");
        assertEquals(sdk.app.getString(R.string.applause_feedback_toast_no_rating), toast());
        form.get().ratingBar.setRating(4f);
        click(form.get(), R.id.applause_send_report);

        JSONObject issue = issue("FEEDBACK");
        assertEquals("Works nicely for me", issue.getString("message"));
        assertEquals(4, issue.getInt("rating"));
        assertArrayEquals(shot, uploads(issue, 1).get(0));
        awaitLocalFilesGone();
    }

    @Test
    public void feedbackWithTheBoxUntickedSendsNoScreenshotAndItsEditorOffersNoDelete() throws Exception {
        begin(true);
        AppInjector.getInstance(ReportInterface.class).reportFeedback();
        ActivityController<FeedbackActivity> form = open(FeedbackActivity.class);
        // Tapping the screenshot opens the editor, and a feedback editor hides the delete button.
        form.get().screenshot.performClick();
        ActivityController<ScreenshotEditorActivity> editor = open(ScreenshotEditorActivity.class);
        assertEquals(View.GONE, editor.get().findViewById(R.id.applause_overlay_delete_screenshot).getVisibility());
        editor.get().onBackPressed();
        editor.pause().stop().destroy();

        // Unticking the box sends the feedback without its screenshot, so the issue has no
        // num_attachments field.
        form.get().checkBox.performClick();
        form.get().ratingBar.setRating(2f);
        send(form.get(), "Only my words, please");
        JSONObject issue = issue("FEEDBACK");
        assertEquals(2, issue.getInt("rating"));
        assertFalse(issue.has("num_attachments"));
        awaitLocalFilesGone();
    }

    @Test
    public void withNoScreenOfTheAppToTakeFeedbackDoesNotOpen() throws Exception {
        begin(false);
        // Destroying the app's only activity leaves no screen to capture, so choosing feedback
        // starts nothing, adds no item and turns shaking back on.
        screen.pause().stop().destroy();
        shake(3f);
        click(window(ReportDialog.class), R.id.applause_report_dialog_feedback);
        assertNull(shadowOf(sdk.app).getNextStartedActivity());
        assertTrue(report().reportItems.isEmpty());
        assertTrue(listening());
    }

    // ---- screenshot editor

    @Test
    public void editorDrawsPencilSprayAndEraserOnAnOverlayThatTheUploadCarries() throws Exception {
        begin(true);
        shake(3f);
        ActivityController<ProblemActivity> form = open(ProblemActivity.class);
        ActivityController<ScreenshotEditorActivity> editor = editFirstScreenshot(form);
        ScreenshotEditorActivity.OverlayView overlay = editor.get().overlayView;
        // Coordinates are in overlay view pixels. The pencil runs 60 px either side of the centre,
        // spray dots 100 px below it, and the eraser dots the centre.
        float cx = overlay.getWidth() / 2f;
        float cy = overlay.getHeight() / 2f;
        drag(overlay, cx - 60, cy, cx + 60, cy);
        click(editor.get(), R.id.applause_overlay_spray);
        drag(overlay, cx, cy + 100, cx, cy + 100);
        click(editor.get(), R.id.applause_overlay_eraser);
        drag(overlay, cx, cy, cx, cy);
        click(editor.get(), R.id.applause_overlay_go_report);
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        form.resume();

        File shot = screenshot(0);
        // The overlay is saved beside the screenshot with overlay_ prefixed to its name.
        Bitmap saved = BitmapFactory.decodeFile(new File(shot.getParentFile(), "overlay_" + shot.getName()).getPath());
        int w = saved.getWidth();
        int h = saved.getHeight();
        // Converts view pixels to bitmap pixels. For example, a bitmap 1080 wide over a view 540
        // wide gives scale 2, so 50 view pixels right of the centre is 100 bitmap pixels.
        float scale = Math.max(w / (float) overlay.getWidth(), h / (float) overlay.getHeight());
        int red = sdk.app.getColor(R.color.applause_red);
        // This point lies inside the pencil stroke but away from the erased centre.
        int pencilX = w / 2 + (int) (50 * scale);
        assertEquals(red, saved.getPixel(pencilX, h / 2));
        assertEquals(Color.TRANSPARENT, saved.getPixel(w / 2, h / 2));
        int sprayed = 0;
        // Searches a 40 by 40 pixel window around the spray point; spray is scattered, so one red
        // pixel is enough.
        for (int x = w / 2 - 20; x < w / 2 + 20; x++) {
            for (int y = h / 2 + (int) (100 * scale) - 20; y < h / 2 + (int) (100 * scale) + 20; y++) {
                sprayed += saved.getPixel(x, y) == red ? 1 : 0;
            }
        }
        assertTrue(sprayed > 0);

        send(form.get(), "The line marks it");
        byte[] uploaded = uploads(issue("PROBLEM"), 1).get(0);
        Bitmap merged = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(red, merged.getPixel(pencilX, h / 2));
        // Where the overlay was erased, the upload shows the host's blue.
        assertEquals(Color.BLUE, merged.getPixel(w / 2, h / 2));
        awaitLocalFilesGone();
    }

    @Test
    public void screenshotThatDoesNotDecodeIsLeftUnmerged() throws Exception {
        File shot = new File(sdk.app.getCacheDir(), "screenshot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // Three bytes do not decode as an image, so mergeOverlay returns false and leaves the file
        // at its length of 3. The same file is passed as both screenshot and overlay.
        assertFalse(new Attachment(shot, shot).mergeOverlay());
        assertEquals(3, shot.length());
    }

    @Test
    public void deletingInTheEditorAsksFirstThenDropsTheScreenshotAndSavesNoOverlay() throws Exception {
        begin(true);
        shake(3f);
        ActivityController<ProblemActivity> form = open(ProblemActivity.class);
        ActivityController<ScreenshotEditorActivity> editor = editFirstScreenshot(form);
        // Drawing first means an overlay exists to be dropped. After deletion, no png is left in
        // the cache directory.
        drag(editor.get().overlayView, 10, 10, 100, 100);
        click(editor.get(), R.id.applause_overlay_delete_screenshot);
        // The negative button keeps the editor open with its screenshot.
        ShadowDialog.getLatestDialog().findViewById(R.id.applause_generic_dialog_negative_btn).performClick();
        assertFalse(editor.get().isFinishing());
        click(editor.get(), R.id.applause_overlay_delete_screenshot);
        ShadowDialog.getLatestDialog().findViewById(R.id.applause_generic_dialog_positive_btn).performClick();
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        form.resume();
        assertEquals(0, thumbnails(form).getChildCount());
        assertEquals(0, leftFiles(sdk.app.getCacheDir()));
    }

    // ---- report choice

    @Test
    public void withoutUTestTheDialogOffersBugFeedbackAndTheSplashInfo() throws Exception {
        sdk.service.setSplashMessage("Welcome, testers");
        begin(false);
        // The splash message set above shows a welcome dialog at start, which is confirmed here
        // first.
        click(window(WelcomeDialog.class), R.id.applause_welcome_screen_confirm_btn);
        shake(3f);
        View dialog = window(ReportDialog.class);
        assertFalse(listening());
        ((ViewGroup) dialog).getChildAt(0).performClick();
        assertNull(window(ReportDialog.class));
        assertTrue(listening());

        tapReportNotification();
        dialog = window(ReportDialog.class);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.applause_report_dialog_feedback).getVisibility());
        // The info button reopens the welcome dialog with the splash text.
        click(dialog, R.id.applause_show_info);
        TextView splash = window(WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_content);
        assertEquals("Welcome, testers", splash.getText().toString());
        click(window(WelcomeDialog.class), R.id.applause_welcome_screen_confirm_btn);
        // Choosing bug closes the dialog and starts the bug form with one screenshot.
        click(dialog, R.id.applause_report_dialog_bug);
        assertNull(window(ReportDialog.class));
        open(ProblemActivity.class);
        assertEquals(1, report().reportItems.size());
    }

    @Test
    public void aReportFormMissingFromTheManifestIsToldAndShakingStillWorks() throws Exception {
        begin(true);
        shadowOf(sdk.app.getPackageManager()).removeActivity(new ComponentName(sdk.app, ProblemActivity.class));
        // With checkActivities on, starting an activity missing from the package manager fails.
        // The SDK reports this with a toast and keeps listening for shakes.
        shadowOf(sdk.app).checkActivities(true);
        shake(3f);
        assertEquals("ProblemActivity is missing from the application's AndroidManifest.xml.", toast());
        assertTrue(listening());
    }
}

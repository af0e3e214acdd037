package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.font.FontAwesome;
import com.norvavo.android.ui.font.FontMontserrat;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Lets the tester mark up a screenshot of a report: pencil, spray and eraser draw on a transparent
 * overlay laid over the screenshot. The screenshot itself is never changed; the overlay is saved
 * beside it as a PNG of the same size, named as {@link com.norvavo.android.session.Attachment}
 * pairs them ("screenshot_..." with "overlay_..."), whenever the editor is left. The screenshot
 * can also be deleted from the report here, when the caller allows it.
 */
public class ScreenshotEditorActivity extends Activity implements View.OnClickListener {
    public static final String TAG = ScreenshotEditorActivity.class.getSimpleName();

    public static final String EXTRA_SCREENSHOT_PATH = "screenshotPath";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DELETABLE = "deletable";

    static final String STATE_TOOL = "tool";

    static final String SCREENSHOT_PREFIX = "screenshot";
    static final String OVERLAY_PREFIX = "overlay";

    @Inject
    Report report;
    @Inject
    FontAwesome fontAwesome;
    @Inject
    FontMontserrat fontMontserrat;

    OverlayView overlayView;
    TextView pencilButton;
    TextView sprayButton;
    TextView eraserButton;

    String screenshotPath;
    /**
     * Set once the screenshot is deleted, so leaving the editor writes no overlay for it.
     */
    boolean deleted;

    /**
     * @param title     the editor's header; null gives the default title
     * @param deletable whether the editor offers to delete the screenshot from the report
     */
    public static void startActivity(Context context, String screenshotPath, String title, boolean deletable) {
        Intent intent = new Intent(context, ScreenshotEditorActivity.class);
        intent.putExtra(EXTRA_SCREENSHOT_PATH, screenshotPath);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DELETABLE, deletable);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The overlay file of a screenshot: in the same directory, with "overlay" in place of the
     * leading "screenshot" ("screenshot_2_abc.png" gives "overlay_2_abc.png"), or "overlay_" before
     * any other name.
     */
    public static File getOverlayFile(File screenshot) {
        String name = screenshot.getName();
        String overlayName = name.startsWith(SCREENSHOT_PREFIX)
                ? OVERLAY_PREFIX + name.substring(SCREENSHOT_PREFIX.length())
                : OVERLAY_PREFIX + "_" + name;
        return new File(screenshot.getParentFile(), overlayName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppInjector.injectMembers(this);
        setContentView(R.layout.applause_editor);

        Intent intent = getIntent();
        screenshotPath = intent.getStringExtra(EXTRA_SCREENSHOT_PATH);

        TextView header = (TextView) findViewById(R.id.applause_overlay_header);
        String title = intent.getStringExtra(EXTRA_TITLE);
        header.setText(title != null ? title : getString(R.string.applause_edit_screenshot));
        header.setTypeface(fontMontserrat.getTypeface());

        findViewById(R.id.applause_overlay_go_report).setOnClickListener(this);
        View deleteButton = findViewById(R.id.applause_overlay_delete_screenshot);
        deleteButton.setVisibility(intent.getBooleanExtra(EXTRA_DELETABLE, false) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(this);

        pencilButton = toolButton(R.id.applause_overlay_pencil);
        sprayButton = toolButton(R.id.applause_overlay_spray);
        eraserButton = toolButton(R.id.applause_overlay_eraser);

        overlayView = (OverlayView) findViewById(R.id.applause_overlay);
        // Earlier drawings on this screenshot, saved when the editor was last left, are drawn on.
        if (screenshotPath == null || !overlayView.load(new File(screenshotPath), getOverlayFile(new File(screenshotPath)))) {
            LibLog.e(TAG, "Cannot open screenshot " + screenshotPath);
            finish();
            return;
        }

        OverlayView.Tool tool = OverlayView.Tool.PENCIL;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_TOOL) != null) {
            tool = OverlayView.Tool.valueOf(savedInstanceState.getString(STATE_TOOL));
        }
        selectTool(tool);
    }

    TextView toolButton(int id) {
        TextView button = (TextView) findViewById(id);
        button.setTypeface(fontAwesome.getTypeface());
        button.setOnClickListener(this);
        return button;
    }

    void selectTool(OverlayView.Tool tool) {
        overlayView.setTool(tool);
        pencilButton.setSelected(tool == OverlayView.Tool.PENCIL);
        sprayButton.setSelected(tool == OverlayView.Tool.SPRAY);
        eraserButton.setSelected(tool == OverlayView.Tool.ERASER);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.applause_overlay_pencil) {
            selectTool(OverlayView.Tool.PENCIL);
        } else if (id == R.id.applause_overlay_spray) {
            selectTool(OverlayView.Tool.SPRAY);
        } else if (id == R.id.applause_overlay_eraser) {
            selectTool(OverlayView.Tool.ERASER);
        } else if (id == R.id.applause_overlay_go_report) {
            // onPause saves the overlay on the way back.
            finish();
        } else if (id == R.id.applause_overlay_delete_screenshot) {
            confirmDelete();
        }
    }

    void confirmDelete() {
        final DeleteScreenshotDialog dialog = new DeleteScreenshotDialog(this);
        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteScreenshot();
            }
        });
        dialog.show();
    }

    /**
     * Takes the screenshot out of the report, as the problem screen's own delete does (the report
     * deletes its files, overlay included), and goes back to the report.
     */
    void deleteScreenshot() {
        Report.ReportItem item = new Report.ReportItem();
        item.screenshotPath = screenshotPath;
        report.remove(item);
        deleted = true;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here, before the report screen resumes and reloads its thumbnails.
        if (!deleted && overlayView.isModified()) {
            if (overlayView.save(getOverlayFile(new File(screenshotPath)))) {
                LibLog.d(TAG, "Overlay saved for " + screenshotPath);
            } else {
                LibLog.e(TAG, "Cannot save the overlay of " + screenshotPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TOOL, overlayView.getTool().name());
    }

    /**
     * Shows the screenshot fitted into the view with the overlay over it, and draws on the overlay
     * where it is touched. The overlay has the screenshot's own size, whatever the view's size.
     */
    public static class OverlayView extends View {
        public enum Tool {
            PENCIL, SPRAY, ERASER
        }

        static final float PENCIL_WIDTH_DP = 4f;
        static final float ERASER_WIDTH_DP = 24f;
        static final float SPRAY_RADIUS_DP = 16f;
        static final float SPRAY_DOT_DP = 1.5f;
        static final int SPRAY_DOTS = 24;

        private final Random random = new Random();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint pencilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sprayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toBitmap = new Matrix();
        private final float[] point = new float[2];

        private Bitmap screenshot;
        private Bitmap overlay;
        private Canvas overlayCanvas;
        private Tool tool = Tool.PENCIL;
        private float lastX;
        private float lastY;
        private boolean modified;

        public OverlayView(Context context, AttributeSet attrs) {
            super(context, attrs);
            int color = context.getResources().getColor(R.color.applause_red);
            pencilPaint.setColor(color);
            pencilPaint.setStyle(Paint.Style.STROKE);
            pencilPaint.setStrokeCap(Paint.Cap.ROUND);
            pencilPaint.setStrokeJoin(Paint.Join.ROUND);
            sprayPaint.setColor(color);
            sprayPaint.setStyle(Paint.Style.FILL);
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeCap(Paint.Cap.ROUND);
            eraserPaint.setStrokeJoin(Paint.Join.ROUND);
            // Clearing makes erased pixels transparent again, so the screenshot shows through.
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        /**
         * Reads the screenshot and, when it exists, the overlay saved for it before. False when
         * the screenshot cannot be read.
         */
        public boolean load(File screenshotFile, File overlayFile) {
            screenshot = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
            if (screenshot == null) {
                return false;
            }
            overlay = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlay);
            if (overlayFile.isFile()) {
                Bitmap saved = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                if (saved != null) {
                    overlayCanvas.drawBitmap(saved, 0, 0, null);
                    saved.recycle();
                }
            }
            modified = false;
            updateMatrix(getWidth(), getHeight());
            invalidate();
            return true;
        }

        public Tool getTool() {
            return tool;
        }

        public void setTool(Tool tool) {
            this.tool = tool;
        }

        public boolean isModified() {
            return modified;
        }

        /**
         * Writes the overlay as a PNG, first under a temporary name, so a failed write leaves the
         * last saved overlay as it was.
         */
        public boolean save(File file) {
            File partial = new File(file.getPath() + ".part");
            OutputStream out = null;
            try {
                out = new FileOutputStream(partial);
                if (!overlay.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return false;
                }
                out.close();
                out = null;
                if (file.exists() && !file.delete()) {
                    return false;
                }
                if (!partial.renameTo(file)) {
                    return false;
                }
                modified = false;
                return true;
            } catch (IOException e) {
                LibLog.e(TAG, "Cannot write " + file + ": " + e);
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (partial.exists()) {
                    partial.delete();
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            updateMatrix(w, h);
        }

        /**
         * Fits the screenshot into the view, centred and in proportion.
         */
        void updateMatrix(int width, int height) {
            if (screenshot == null || width == 0 || height == 0) {
                return;
            }
            toView.setRectToRect(new RectF(0, 0, screenshot.getWidth(), screenshot.getHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            toView.invert(toBitmap);
            // Sizes are set on screen, so they are the same however far the screenshot is scaled.
            float density = getResources().getDisplayMetrics().density;
            float scale = toBitmap.mapRadius(1f);
            pencilPaint.setStrokeWidth(PENCIL_WIDTH_DP * density * scale);
            eraserPaint.setStrokeWidth(ERASER_WIDTH_DP * density * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (screenshot == null) {
                return;
            }
            canvas.drawBitmap(screenshot, toView, bitmapPaint);
            canvas.drawBitmap(overlay, toView, bitmapPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (overlay == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mapToBitmap(event.getX(), event.getY());
                    lastX = point[0];
                    lastY = point[1];
                    drawTo(lastX, lastY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Points batched since the last event come first, so fast strokes stay whole.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        mapToBitmap(event.getHistoricalX(i), event.getHistoricalY(i));
                        drawTo(point[0], point[1]);
                    }
                    mapToBitmap(event.getX(), event.getY());
                    drawTo(point[0], point[1]);
                    break;
                default:
                    return true;
            }
            modified = true;
            invalidate();
            return true;
        }

        void mapToBitmap(float x, float y) {
            point[0] = x;
            point[1] = y;
            toBitmap.mapPoints(point);
        }

        /**
         * Pencil and eraser draw a line from the last point, spray scatters dots around the point.
         */
        void drawTo(float x, float y) {
            switch (tool) {
                case PENCIL:
                    drawLine(x, y, pencilPaint);
                    break;
                case ERASER:
                    drawLine(x, y, eraserPaint);
                    break;
                case SPRAY:
                    spray(x, y);
                    break;
            }
            lastX = x;
            lastY = y;
        }

        void drawLine(float x, float y, Paint paint) {
            if (x == lastX && y == lastY) {
                // A tap leaves a dot the width of the line.
                overlayCanvas.drawPoint(x, y, paint);
            } else {
                overlayCanvas.drawLine(lastX, lastY, x, y, paint);
            }
        }

        void spray(float x, float y) {
            float density = getResources().getDisplayMetrics().density;
            float scale = toBitmap.mapRadius(1f);
            float radius = SPRAY_RADIUS_DP * density * scale;
            float dot = SPRAY_DOT_DP * density * scale;
            for (int i = 0; i < SPRAY_DOTS; i++) {
                // Even over the disc: the distance grows with the square root.
                double angle = random.nextDouble() * 2 * Math.PI;
                double distance = radius * Math.sqrt(random.nextDouble());
                overlayCanvas.drawCircle(x + (float) (distance * Math.cos(angle)),
                        y + (float) (distance * Math.sin(angle)), dot, sprayPaint);
            }
        }
    }
}

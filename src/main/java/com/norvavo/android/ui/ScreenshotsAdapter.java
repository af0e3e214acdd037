package com.norvavo.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.ScreenshotImageView;

/**
 * The screenshots of a problem report as thumbnails. Tapping a thumbnail opens it in the
 * screenshot editor; its delete button asks the problem screen to confirm the deletion.
 */
public class ScreenshotsAdapter extends BaseAdapter {
    /**
     * The problem screen builds the delete dialog for any id, from the path in the bundle.
     */
    static final int DELETE_SCREENSHOT_DIALOG = 1;

    private final ProblemActivity activity;
    private final Report report;

    public ScreenshotsAdapter(ProblemActivity activity, Report report) {
        this.activity = activity;
        this.report = report;
    }

    @Override
    public int getCount() {
        return report.reportItems.size();
    }

    @Override
    public Report.ReportItem getItem(int position) {
        return report.reportItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.applause_screenshot_element, parent, false);
        final String screenshotPath = getItem(position).screenshotPath;
        final String label = activity.getString(R.string.applause_screenshot_label, position + 1);

        ((TextView) view.findViewById(R.id.applause_screenshot_label)).setText(label);
        // The arrow leads on to the next thumbnail, so the last one has none.
        view.findViewById(R.id.applause_gallery_next).setVisibility(position < getCount() - 1 ? View.VISIBLE : View.GONE);

        final View loader = view.findViewById(R.id.applause_screenshot_loader);
        loader.setVisibility(View.VISIBLE);
        ScreenshotImageView thumbnail = (ScreenshotImageView) view.findViewById(R.id.applause_screenshot_small);
        thumbnail.loadScaledBitmap(screenshotPath, new LocalAsyncImageLoader.LoadNotify() {
            @Override
            public void loadNotify() {
                loader.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.applause_screenshot_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenshotEditorActivity.startActivity(activity, screenshotPath, label, true);
            }
        });

        view.findViewById(R.id.applause_screenshot_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(ProblemActivity.EXTRA_SCREENSHOT_PATH, screenshotPath);
                // Removed first, so the dialog is built again with this screenshot's path.
                activity.removeDialog(DELETE_SCREENSHOT_DIALOG);
                activity.showDialog(DELETE_SCREENSHOT_DIALOG, bundle);
            }
        });
        return view;
    }
}

package com.norvavo.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvavo.android.R;

/**
 * Asks whether a screenshot should be deleted. The negative button only closes the dialog; the
 * positive button runs the listener set by the screen that owns the screenshot.
 */
public class DeleteScreenshotDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener positiveButtonListener;

    public DeleteScreenshotDialog(Context context) {
        super(context, R.style.applause_dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.applause_dialog_generic);

        ((TextView) findViewById(R.id.applause_generic_dialog_title)).setText(R.string.applause_delete_screenshot_title);
        ((TextView) findViewById(R.id.applause_generic_dialog_body)).setText(R.string.applause_delete_screenshot_body);

        TextView negativeButton = (TextView) findViewById(R.id.applause_generic_dialog_negative_btn);
        negativeButton.setText(R.string.applause_delete_screenshot_negative);
        negativeButton.setOnClickListener(this);

        TextView positiveButton = (TextView) findViewById(R.id.applause_generic_dialog_positive_btn);
        positiveButton.setText(R.string.applause_delete_screenshot_positive);
        positiveButton.setOnClickListener(this);
    }

    public void setPositiveButtonListener(View.OnClickListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
    }

    @Override
    public void onClick(View view) {
        // The positive listener decides whether the dialog closes; without one both buttons close it.
        if (view.getId() == R.id.applause_generic_dialog_positive_btn && positiveButtonListener != null) {
            positiveButtonListener.onClick(view);
        } else {
            dismiss();
        }
    }
}

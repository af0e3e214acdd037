package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvavo.android.R;

/**
 * The welcome screen's frame: the splash text above the button that confirms it was read.
 */
public class WelcomeScreenView extends LinearLayout {

    public WelcomeScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button getConfirmButton() {
        return (Button) findViewById(R.id.applause_welcome_screen_confirm_btn);
    }
}

package com.norvavo.android.ui.font;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

/**
 * The typeface of the screenshot editor's tool buttons. One instance, bound as a singleton.
 */
public class FontAwesome extends RawFont {

    @Inject
    FontAwesome(Context context) {
        super(context, R.raw.applause_font_awesome, "applause_font_awesome.ttf");
    }
}

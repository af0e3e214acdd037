package com.norvavo.android.ui.font;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

/**
 * The bold typeface of the screenshot editor's title. One instance, bound as a singleton.
 */
public class FontMontserrat extends RawFont {

    @Inject
    FontMontserrat(Context context) {
        super(context, R.raw.applasue_font_montserrat_bold, "applasue_font_montserrat_bold.ttf");
    }
}

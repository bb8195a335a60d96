package com.elvalio.itelmobiledialer.dialer;

import com.speedvoiz.yesdial.R;

/**
 * Attribute arrays of the app's custom views, as aapt generates them from res/values/attrs.xml.
 */
public final class StyleableAttrs {

    /** alignLeft, text, textColor, subTextColor and subText, at indices 0 to 4. */
    public static final int[] TWO_TEXT_BUTTON = R.styleable.TwoTextButtonYesDial;
}

package io.dcloud.uniplugin.base.emoji;

import android.content.Context;
import android.text.SpannableString;

/**
 * Message text as shown. The emoji are plain Unicode characters, so the text shows as it is.
 */
public class EaseSmileUtils {
    public static CharSequence getSmiledText(Context context, CharSequence text) {
        // A null text gives an empty span; no spans are added, so emoji show exactly as typed.
        return new SpannableString(text == null ? "" : text);
    }
}

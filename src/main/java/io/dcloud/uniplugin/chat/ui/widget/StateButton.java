/*
 * A plain AppCompatButton with only the XML-inflation constructor, so it can be declared in
 * layouts but not built from a context alone.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The chat screen's send button.
 */
public class StateButton extends AppCompatButton {
    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

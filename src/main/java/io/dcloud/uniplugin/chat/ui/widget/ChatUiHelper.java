/*
 * with(activity) creates a helper, and each bind call stores a view or attaches a listener, then
 * returns this so calls chain. The add panel, the emoji panel, the keyboard and the record button
 * are kept mutually exclusive. Opening one panel hides the other panel and the keyboard, and turns
 * recording back into text entry. The listeners read fields set by other bind calls. So the send
 * and add buttons, the text box, both panels and the record button must all be bound before any
 * listener fires.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Wires the chat screen's bottom bar: the text box, the send, add, emoji and voice buttons, and
 * the add and emoji panels.
 */
public class ChatUiHelper {
    /**
     * Twelve entries laid out six per row by bindEmojiData, giving two rows.
     */
    private static final String[] EMOJI = {"😀", "😂", "😊", "😍", "😎", "😢", "😡", "👍", "👏", "🙏", "🎉", "❤"};
    private final Activity mActivity;
    private final InputMethodManager mInputManager;
    private StateButton mSendButton;
    private EditText mEditText;
    private LinearLayout mEmojiLayout;
    private LinearLayout mAddLayout;
    private ImageView mAddButton;
    private RecordButton mAudioButton;

    private ChatUiHelper(Activity activity) {
        mActivity = activity;
        mInputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static ChatUiHelper with(Activity activity) {
        return new ChatUiHelper(activity);
    }

    public ChatUiHelper bindContentLayout(LinearLayout contentLayout) {
        return this;
    }

    public ChatUiHelper bindttToSendButton(StateButton sendButton) {
        mSendButton = sendButton;
        return this;
    }

    /**
     * Typed text shows the send button in place of the add button.
     */
    public ChatUiHelper bindEditText(EditText editText) {
        mEditText = editText;
        // Passes false, so gaining focus only closes the panels and leaves the keyboard to the
        // focus itself.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideBottomLayout(false);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so text of only spaces such as "  " gives length 0 and keeps the add
                // button showing.
                boolean hasText = s.toString().trim().length() > 0;
                // Runs on the first keystroke, so the send and add buttons must already be bound.
                mSendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
                mAddButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return this;
    }

    public ChatUiHelper bindBottomLayout(RelativeLayout bottomLayout) {
        return this;
    }

    public ChatUiHelper bindEmojiLayout(LinearLayout emojiLayout) {
        mEmojiLayout = emojiLayout;
        return this;
    }

    public ChatUiHelper bindAddLayout(LinearLayout addLayout) {
        mAddLayout = addLayout;
        return this;
    }

    public ChatUiHelper bindToAddButton(ImageView addButton) {
        mAddButton = addButton;
        // The lambda reads the panel fields when clicked, so bindAddLayout may come before or
        // after this call.
        addButton.setOnClickListener(v -> togglePanel(mAddLayout, mEmojiLayout));
        return this;
    }

    public ChatUiHelper bindToEmojiButton(ImageView emojiButton) {
        emojiButton.setOnClickListener(v -> togglePanel(mEmojiLayout, mAddLayout));
        return this;
    }

    public ChatUiHelper bindAudioBtn(RecordButton audioButton) {
        mAudioButton = audioButton;
        return this;
    }

    /**
     * The voice button swaps the text box for the record button and back.
     */
    public ChatUiHelper bindAudioIv(ImageView audioIv) {
        audioIv.setOnClickListener(v -> {
            // True when the record button is showing, so a click switches to the text box, and to
            // the record button otherwise.
            boolean recording = mAudioButton.getVisibility() == View.VISIBLE;
            mAudioButton.setVisibility(recording ? View.GONE : View.VISIBLE);
            mEditText.setVisibility(recording ? View.VISIBLE : View.GONE);
            // Panels close in both directions without forcing the keyboard; the branch below then
            // focuses the text box or hides the keyboard.
            hideBottomLayout(false);
            if (recording) {
                mEditText.requestFocus();
            } else {
                hideSoftInput();
            }
        });
        return this;
    }

    /**
     * Fills the emoji panel; a tap inserts the emoji into the text box.
     */
    public ChatUiHelper bindEmojiData() {
        // A row starts at indices 0 and 6: 0 to 5 fill the first row and 6 to 11 the second; i
        // starts at 0, so row is set before first use.
        LinearLayout row = null;
        for (int i = 0; i < EMOJI.length; i++) {
            if (i % 6 == 0) {
                row = new LinearLayout(mActivity);
                mEmojiLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            TextView item = new TextView(mActivity);
            item.setText(EMOJI[i]);
            item.setTextSize(24);
            item.setGravity(Gravity.CENTER);
            // Inserts at the selection start only, so a selected range is kept and the emoji goes
            // before it.
            item.setOnClickListener(v -> mEditText.getText().insert(mEditText.getSelectionStart(), ((TextView) v).getText()));
            // Zero width with weight 1 shares each row equally, six cells of one sixth each.
            row.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return this;
    }

    private void togglePanel(View show, View other) {
        // Tapping the button of the panel already open closes both panels and brings the keyboard
        // back.
        if (show.getVisibility() == View.VISIBLE) {
            hideBottomLayout(true);
            return;
        }
        // The keyboard and the other panel go first, then this panel shows, and recording is
        // swapped back to the text box.
        hideSoftInput();
        other.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
        if (mAudioButton.getVisibility() == View.VISIBLE) {
            mAudioButton.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both panels, and shows the keyboard again when asked.
     */
    public void hideBottomLayout(boolean showSoftInput) {
        mAddLayout.setVisibility(View.GONE);
        mEmojiLayout.setVisibility(View.GONE);
        if (showSoftInput) {
            mEditText.requestFocus();
            // The text box is focused first, since showSoftInput acts on the view that has focus.
            mInputManager.showSoftInput(mEditText, 0);
        }
    }

    public void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}

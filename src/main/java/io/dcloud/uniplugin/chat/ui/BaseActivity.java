/*
 * Base screen for the chat UI that wraps each subclass's layout (from getLayoutId) inside a shared
 * frame with a custom title bar. It tints the status bar white, picks light or dark status-bar
 * icons from that color's brightness, and keeps the layout from shrinking when the keyboard opens.
 * Title-bar views are looked up once in onCreate, and the protected setters change them.
 * Subclasses can opt into EventBus delivery through registerEventBus and receive events in
 * onEventBus. A single lazily created loading dialog is shared by the showLoading and hideLoading
 * calls.
 */
package io.dcloud.uniplugin.chat.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.ui.widget.LoadingDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uni.dcloud.io.uniplugin_module.R;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Title-bar views from base_activity; they are null until onCreate has run, and the setters
     * below read them.
     */
    public LinearLayout action_bar;
    public LinearLayout ll_actionbar_left;
    public LinearLayout ll_actionbar_centre;
    public RelativeLayout ll_actionbar_right;
    public ImageView iv_actionbar_left;
    public ImageView iv_actionbar_right;
    public TextView tv_actionbar_title;
    public TextView tv_actionbar_right;
    /**
     * Created on the first showLoading call and reused after that, so repeated calls show the same
     * dialog.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);
        //设置状态栏颜色
        setStatusBarTextColor(ContextCompat.getColor(this, R.color.white));
        //键盘弹出时不压缩布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A layout id of 0 means the subclass supplies no content, and fl_content stays empty;
        // inflating with a null parent means the root's layout_ attributes are not applied inside
        // fl_content.
        if (getLayoutId() != 0) {
            ViewGroup content = findViewById(R.id.fl_content);
            content.addView(getLayoutInflater().inflate(getLayoutId(), null));
        }
        action_bar = findViewById(R.id.action_bar);
        ll_actionbar_left = findViewById(R.id.ll_actionbar_left);
        ll_actionbar_centre = findViewById(R.id.ll_actionbar_centre);
        ll_actionbar_right = findViewById(R.id.ll_actionbar_right);
        iv_actionbar_left = findViewById(R.id.iv_actionbar_left);
        iv_actionbar_right = findViewById(R.id.iv_actionbar_right);
        tv_actionbar_title = findViewById(R.id.tv_actionbar_title);
        tv_actionbar_right = findViewById(R.id.tv_actionbar_right);
        // registerEventBus must return the same value here and in onDestroy, so every register is
        // matched by one unregister.
        if (registerEventBus()) {
            EventBusUtils.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (registerEventBus()) {
            EventBusUtils.unregister(this);
        }
    }

    private void setStatusBarTextColor(int color) {
        Window window = getWindow();
        // 设置状态栏背景颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // 判断颜色的明暗，决定状态栏文字颜色
        if (isColorLight(color)) {
            // setSystemUiVisibility replaces every UI flag with the one given, so each branch sets
            // a single flag instead of adding to the current ones.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private boolean isColorLight(int color) {
        // Weighted RGB brightness scaled to 0..1; for example, white (255,255,255) gives 1, so 1 -
        // 1 = 0 < 0.5 and it counts as light, while black gives 0 and 1 is not below 0.5.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return 1 - luminance < 0.5;
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.showDialog();
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // The dialog is shown before its title is set, so an existing dialog keeps its previous
        // text until setTitle runs.
        loadingDialog.showDialog();
        loadingDialog.setTitle(message);
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }
    }

    /**
     * 是否显示标题栏
     */
    protected void showTitleBar(boolean visibility) {
        if (action_bar != null) {
            action_bar.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置左上角图标
     */
    protected void setLeftIcon(int id, View.OnClickListener listener) {
        if (action_bar != null) {
            iv_actionbar_left.setImageResource(id);
            if (listener != null) {
                ll_actionbar_left.setOnClickListener(listener);
            }
        }
    }

    /**
     * 标题栏返回图标
     */
    protected void setLeftIcon(View.OnClickListener listener) {
        setLeftIcon(R.drawable.ic_back_black, listener);
    }

    /**
     * 标题栏中间文字
     */
    protected void setCenterText(int resId) {
        setCenterText(getString(resId));
    }

    /**
     * 标题栏中间文字
     */
    protected void setCenterText(String text) {
        setCenterText(text, ContextCompat.getColor(this, R.color.black));
    }

    /**
     * 标题栏中间文字
     */
    protected void setCenterText(String text, int color) {
        setCenterText(text, color, null);
    }

    /**
     * 标题栏中间文字
     */
    protected void setCenterText(String text, int color, View.OnClickListener listener) {
        // A color of 0 skips the update entirely, leaving the title text and color unchanged.
        if (action_bar != null && color != 0) {
            tv_actionbar_title.setTextColor(color);
            tv_actionbar_title.setText(text);
        }
    }

    /**
     * 标题栏右侧文字
     */
    protected void setRightText(int resId, View.OnClickListener listener) {
        setRightText(getString(resId), listener);
    }

    /**
     * 标题栏右侧文字
     */
    protected void setRightText(String text, View.OnClickListener listener) {
        if (action_bar != null) {
            // Switches the right slot to text mode by hiding the icon; the listener is added only
            // when it is non-null, so passing null keeps any earlier listener.
            ll_actionbar_right.setVisibility(View.VISIBLE);
            iv_actionbar_right.setVisibility(View.GONE);
            tv_actionbar_right.setVisibility(View.VISIBLE);
            tv_actionbar_right.setText(text);
            if (listener != null) {
                ll_actionbar_right.setOnClickListener(listener);
            }
        }
    }

    /**
     * 标题栏右侧图标
     */
    protected void setRightIcon(int id, View.OnClickListener listener) {
        // Makes the right slot visible and sets the icon, but does not change the visibility of
        // the icon or the text view.
        if (action_bar != null) {
            ll_actionbar_right.setVisibility(View.VISIBLE);
            iv_actionbar_right.setImageResource(id);
            if (listener != null) {
                ll_actionbar_right.setOnClickListener(listener);
            }
        }
    }

    /**
     * 顶部栏是否显示后退键
     *
     * @param isShow 是否显示后退键
     */
    public void showBackImg(boolean isShow) {
        // Unlike the other setters, this does not check action_bar for null, so it must be called
        // after onCreate; hiding uses INVISIBLE so the left slot still takes up space.
        action_bar.setVisibility(View.VISIBLE);
        ll_actionbar_left.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            iv_actionbar_left.setImageResource(R.drawable.ic_back_black);
        }
    }

    public void showBackImg(View.OnClickListener listener) {
        showBackImg(true);
        if (listener != null) {
            ll_actionbar_left.setOnClickListener(listener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(Event event) {

    }

    /**
     * Returns false, so no registration happens; subclasses return true to enable delivery to
     * onEventBus.
     */
    protected boolean registerEventBus() {
        return false;
    }

    protected abstract int getLayoutId();
}

/*
 * Wraps a non-cancelable, translucent loading dialog with an optional progress bar and HTML prompt
 * text. Building the dialog and every UI change go through a Handler on the main looper, so the
 * setters can be called from any thread and run in the order they were sent, after the
 * construction message queued by the constructor. Showing is also posted, while hiding dismisses
 * directly on the caller's thread after cancelling any pending show.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 此类为加载对话框做统一管理
 */
public class LoadingDialog {

	private Context context;

	private Dialog dialog;

	private ProgressBar progressBar;

	private TextView promptText;

	/**
	 * Message codes: 1 builds the dialog, 2 sets the progress maximum, 3 the current progress, 4
	 * the prompt text.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				create();
				break;
			case 2:
				int maxValue = msg.arg1;
				// A positive maximum shows the bar; zero or negative hides it and resets the
				// maximum to 0.
				if (maxValue > 0) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax(maxValue);
				} else {
					progressBar.setMax(0);
					progressBar.setVisibility(View.GONE);
				}
				break;
			case 3:
				progressBar.setProgress(msg.arg1);
				break;
			case 4:// 设置提示文本信息
				String prompt = msg.getData().getString("Prompt");
				// An empty prompt, which setTitle also sends for null, hides the text view;
				// anything else is shown and parsed as HTML.
				if ("".equals(prompt)) {
					promptText.setVisibility(View.GONE);
					promptText.setText("");
				} else {
					if (promptText.getVisibility() != View.VISIBLE) {
						promptText.setVisibility(View.VISIBLE);
					}
					promptText.setText(Html.fromHtml(prompt));
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * handler show Dialog runnable
	 */
	private Runnable showDialogRunnable = new Runnable() {
		public void run() {
			try {
				// Skips showing when the activity is finishing, the dialog has not been built yet,
				// or it is already visible; exceptions from show are only printed.
				if (!((Activity) context).isFinishing() && dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * handler hide Dialog runnable
	 */
	private Runnable hideDialogRunnable = new Runnable() {
		public void run() {
			try {
				if (dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public LoadingDialog(Context context) {
		this.context = context;
		// The dialog is built later on the main thread; because later posts land behind this
		// message, a show or setter sent afterwards finds it created.
		handler.sendEmptyMessage(1);
	}

	private void create() {
		//透明背景  去除标题栏
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setCancelable(false); //不可取消
		dialog.setContentView(R.layout.encompass_loading_dialog);

		progressBar = dialog.findViewById(R.id.progressBar);
		promptText = dialog.findViewById(R.id.promptText);
	}

	/**
	 * 显示dialog
	 */
	public void showDialog() {
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			handler.post(showDialogRunnable);
		}
	}

	/**
	 * 隐藏dialog
	 */
	public void hideDialog() {
		// Removes a show that is still queued, so a quick show-then-hide doesn't leave the dialog
		// open.
		handler.removeCallbacks(showDialogRunnable);
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			try {
				if (dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return dialog是否显示
	 */
	public boolean isShowing() {
		boolean result = false;
		if (dialog != null) {
			result = dialog.isShowing();
		}
		// When the dialog is not visible yet, a queued show is cancelled, so calling this right
		// after showDialog can stop it from appearing.
		if (!result) {
			handler.removeCallbacks(showDialogRunnable);
		}
		return result;
	}

	/**
	 * 设置dialog提示文字
	 */
	public void setTitle(String title) {
		if (title == null) {
			title = "";
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Prompt", title);
		msg.what = 4;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * 设置进度的最大值
	 */
	public void setMaxProgress(int value) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = value;
		handler.sendMessage(msg);
	}

	/**
	 * 设置当前进度数
	 */
	public void setProgress(int value) {
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = value;
		handler.sendMessage(msg);
	}

}

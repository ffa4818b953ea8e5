/*
 * Action bar and window helper held by each TC activity: initActionBar finds the bar's views in
 * the current content, and the setters restyle those views through static routines that TCFragment
 * shares. The immersive flag outlives content changes, so enabling it before setContentView still
 * sizes and shows the status bar placeholder once the bar is bound. The other methods build
 * dialogs and start other apps through intents sent from the wrapped activity.
 */
package com.tc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.cm.R;

import java.io.File;

/**
 * What TCActivity and TCFragmentActivity share: the action bar (tc_action_bar) of the content
 * view, the status bar mode, dialogs, and the intents for sharing, calling and the camera.
 */
public class TCActivityAbstractClass {

	/** The background argument of the setXxxAction calls that keeps the bar's own background. */
	public static final int DEFAULT_BG = -7;

	/**
	 * Null until initActionBar runs, and null for views the content lacks; the setters dereference
	 * them unchecked, so a bar must be present before they are called.
	 */
	public ImageView tc_action_bar_left_btn;
	public ImageView tc_action_bar_right_btn;
	public ImageView tc_action_bar_right_second_btn;
	public TextView tc_action_bar_title;
	public ViewGroup tc_action_bar_middle_container;
	public View tc_action_bar_statusbar_placeholder;

	private Activity activity;
	/**
	 * Remembers the last enable or disable call so that initActionBar, which may run later, gives
	 * the placeholder the same visibility.
	 */
	private boolean immersive;

	public TCActivityAbstractClass(Activity activity) {
		this.activity = activity;
	}

	/** Binds the action bar of the activity's content view; a content without one leaves them null. */
	public void initActionBar() {
		tc_action_bar_left_btn = (ImageView) activity.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_right_btn = (ImageView) activity.findViewById(R.id.tc_action_bar_right_btn);
		tc_action_bar_right_second_btn = (ImageView) activity.findViewById(R.id.tc_action_bar_right_second_btn);
		tc_action_bar_title = (TextView) activity.findViewById(R.id.tc_action_bar_title);
		tc_action_bar_middle_container = (ViewGroup) activity.findViewById(R.id.tc_action_bar_middle_container);
		tc_action_bar_statusbar_placeholder = activity.findViewById(R.id.tc_action_bar_statusbar_placeholder);
		// Runs on every content change, so the visibility is reapplied to each newly bound bar.
		showStatusBarPlaceholder(tc_action_bar_statusbar_placeholder, immersive);
	}

	public void setTitle(String title) {
		tc_action_bar_title.setText(title);
	}

	/** The left button with this icon, background colour resource (or DEFAULT_BG) and click. */
	public void setLeftAction(int iconRes, int bgColorRes, View.OnClickListener listener) {
		setAction(tc_action_bar_left_btn, iconRes, bgColorRes, listener);
	}

	/** The left button as a back arrow that goes back. */
	public void setLeftJustBack() {
		setLeftAction(R.drawable.tc_action_bar_back, DEFAULT_BG, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	public void setRightAction(int iconRes, int bgColorRes, View.OnClickListener listener) {
		setAction(tc_action_bar_right_btn, iconRes, bgColorRes, listener);
	}

	public void setRightSecondAction(int iconRes, int bgColorRes, View.OnClickListener listener) {
		setAction(tc_action_bar_right_second_btn, iconRes, bgColorRes, listener);
	}

	/** Puts the view in the middle of the bar in place of the title and of what was there before. */
	public void setMidAction(View view) {
		setMidView(tc_action_bar_middle_container, tc_action_bar_title, view);
	}

	static void setAction(ImageView button, int iconRes, int bgColorRes, View.OnClickListener listener) {
		button.setImageResource(iconRes);
		// DEFAULT_BG becomes resource 0, which removes the button's background so the bar behind
		// it shows; any other value is used as a drawable or colour resource id.
		button.setBackgroundResource(bgColorRes == DEFAULT_BG ? 0 : bgColorRes);
		button.setOnClickListener(listener);
		// Set on every call, so any button configured here ends up visible whatever its earlier
		// visibility.
		button.setVisibility(View.VISIBLE);
	}

	static void setMidView(ViewGroup container, View title, View view) {
		clearMidView(container, title);
		// The new view fills the container; the title stays in it but hidden, as clearMidView
		// leaves it.
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Empties the middle of the bar but for the title, and hides the title. */
	static void clearMidView(ViewGroup container, View title) {
		// Walks backwards because removeViewAt shifts later children down, and going forwards
		// would skip the child after each removal. Example: children [title, A, B] lose B at index
		// 2, then A at index 1, leaving only the title.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			if (container.getChildAt(i) != title) {
				container.removeViewAt(i);
			}
		}
		if (title != null) {
			title.setVisibility(View.GONE);
		}
	}

	static void showStatusBarPlaceholder(View placeholder, boolean show) {
		if (placeholder != null) {
			// The height is the system status bar height read in TCApplication.onCreate, or 0 when
			// that dimension wasn't found, so the bar's content starts below a translucent status
			// bar.
			placeholder.getLayoutParams().height = TCApplication.statusBarHeight;
			placeholder.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * From KitKat on, lets the content reach under a translucent status bar (and navigation bar
	 * with translucentNavigation) and fills the bar's status bar placeholder; returns false below
	 * KitKat, where nothing changes. It may be called before the content view is set.
	 */
	public boolean enableImmersiveMode(boolean translucentNavigation) {
		// The translucent window flags exist only from KitKat on, so below it nothing changes, not
		// even the immersive flag.
		if (!TCUtil.isKitkatOrHigher()) {
			return false;
		}
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (translucentNavigation) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		immersive = true;
		// The placeholder is null when no bar is bound yet; the helper ignores null, and the flag
		// set above makes the next initActionBar show it.
		showStatusBarPlaceholder(tc_action_bar_statusbar_placeholder, true);
		return true;
	}

	public void disableImmersiveMode() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		immersive = false;
		showStatusBarPlaceholder(tc_action_bar_statusbar_placeholder, false);
	}

	public void setActivityFullScreen() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public int dp2px(double dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5 px.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5);
	}

	/**
	 * A dialog showing content: with a dimmed background or not, filling the screen or not,
	 * closed by back (cancelable) and by a touch outside it or not.
	 */
	public Dialog getTCDialog(View content, boolean dimBackground, boolean fullScreen, boolean cancelable,
			boolean canceledOnTouchOutside) {
		Dialog dialog = new Dialog(activity, dimBackground ? R.style.tc_bg_dim_enable_dialog : R.style.tc_bg_dim_disable_dialog);
		dialog.setContentView(content);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		if (fullScreen) {
			// Without this the window wraps its content; with it the window spans the whole
			// screen.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return dialog;
	}

	/** An alert dialog builder with the title and the message, each set when its flag is. */
	public AlertDialog.Builder getAlertDialogBuilder(boolean withTitle, CharSequence title, boolean withMessage,
			CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (withTitle) {
			builder.setTitle(title);
		}
		if (withMessage) {
			builder.setMessage(message);
		}
		return builder;
	}

	/**
	 * The share chooser (tc_recommend_dialog) at the bottom of the screen: a tap on a row closes it
	 * and calls the listener's method for that row. The flags hide the Tencent Weibo, WeChat and
	 * WeChat timeline rows.
	 */
	public Dialog getRecommendDialog(boolean hideTencent, boolean hideWeixin, boolean hideWeixinTimeline,
			final TCUtil.TCRecommendListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.tc_recommend_dialog, null);
		// Dimmed, not full screen, closed by back and by a touch outside; the window is then
		// pinned to the bottom at full width and at its content's height.
		final Dialog dialog = getTCDialog(view, true, false, true, true);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The whole cell is hidden, so a hidden row's button keeps its listener but cannot be
		// tapped.
		view.findViewById(R.id.tc_recommend_dialog_tencent_cell).setVisibility(hideTencent ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.tc_recommend_dialog_weixin_cell).setVisibility(hideWeixin ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.tc_recommend_dialog_weixin_timeline_cell).setVisibility(
				hideWeixinTimeline ? View.GONE : View.VISIBLE);
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the listener runs, so the chooser is closed whatever the
				// listener then does.
				dialog.dismiss();
				int id = v.getId();
				if (id == R.id.tc_recommend_dialog_mail) {
					listener.onMail();
				} else if (id == R.id.tc_recommend_dialog_message) {
					listener.onSMS();
				} else if (id == R.id.tc_recommend_dialog_sina) {
					listener.onSinaWeibo();
				} else if (id == R.id.tc_recommend_dialog_tencent) {
					listener.onTencentWeibo();
				} else if (id == R.id.tc_recommend_dialog_weixin) {
					listener.onWeixin();
				} else if (id == R.id.tc_recommend_dialog_weixin_timeline) {
					listener.onWeixinTimeline();
				}
			}
		};
		// The cancel row is wired too but matches no branch of onClick, so tapping it only
		// dismisses the dialog.
		int[] ids = { R.id.tc_recommend_dialog_mail, R.id.tc_recommend_dialog_message, R.id.tc_recommend_dialog_sina,
				R.id.tc_recommend_dialog_tencent, R.id.tc_recommend_dialog_weixin,
				R.id.tc_recommend_dialog_weixin_timeline, R.id.tc_recommend_dialog_cancel };
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(onClick);
		}
		return dialog;
	}

	/** Opens the message composer with the text, to phoneNumber if given. */
	public void sendSMS(String body, String phoneNumber) {
		// A null number becomes a bare "smsto:", so the composer opens with no recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber == null ? "" : phoneNumber)));
		intent.putExtra("sms_body", body);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.tc_message)));
	}

	/** Opens a mail composer; the body is HTML when isHtml; the file at attachPath is attached if given. */
	public void sendEmail(String subject, String body, String attachPath, boolean isHtml, String[] to) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The rfc822 MIME type narrows the chooser to apps that handle mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into styled text, so the extra is a Spanned rather than a
		// String when isHtml.
		intent.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(body) : body);
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if (attachPath != null) {
			// The attachment goes in as a file Uri built from the path; the recipients and the
			// attachment are left out when null.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachPath)));
		}
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.tc_mail)));
	}

	/** Calls the number (direct) or opens the dialer with it. */
	public void call(boolean direct, String number) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; ACTION_DIAL only fills in
		// the dialer.
		activity.startActivity(new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/** Takes a picture with the camera into the file; the result comes to onActivityResult. */
	public void getPicFromCamera(String file, int requestCode) {
		File output = new File(file);
		// The directories are made first so the camera app can create the file there.
		output.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		// With EXTRA_OUTPUT the picture is written to that file, so onActivityResult reads it from
		// the path rather than from the result intent.
		activity.startActivityForResult(intent, requestCode);
	}

	public void hideSoftKeyBroad(View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window works, as only its window token is used; with flags 0 the
		// keyboard is hidden even if it was shown explicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}

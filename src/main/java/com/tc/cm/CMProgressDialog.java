/*
 * Builds a busy dialog in code. A padded vertical layout holds an animated image and a text view
 * that starts out hidden. setMessage fills and shows or hides the text, and show() restarts the
 * image's frame animation each time the dialog appears.
 */
package com.tc.cm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A busy dialog: a turning mark and an optional message. show() and dismiss() may be repeated. */
public class CMProgressDialog extends Dialog {

	private ImageView imageView;
	private TextView textView;

	public CMProgressDialog(Context context) {
		super(context, R.style.tc_bg_dim_enable_dialog);
		float density = context.getResources().getDisplayMetrics().density;
		// This is 16 dp in pixels. At density 2.0 it is 32 px on every side, and the text gets
		// half of it, 16 px, as its gap below the mark.
		int padding = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundResource(R.drawable.cm_progress_dialog_bg);
		imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.cm_progress_animation);
		layout.addView(imageView);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(0, padding / 2, 0, 0);
		// The text stays hidden until setMessage is given non-null text, so a dialog without a
		// message shows only the mark.
		textView.setVisibility(View.GONE);
		layout.addView(textView);
		setContentView(layout);
		// Only touches outside the dialog are turned off here; the dialog's cancel on back is left
		// as Dialog sets it.
		setCanceledOnTouchOutside(false);
	}

	/** The text under the mark; null shows none. */
	public void setMessage(CharSequence message) {
		textView.setText(message);
		textView.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void show() {
		// The cast holds only while cm_progress_animation inflates to an AnimationDrawable.
		// start() runs on every show, so a dialog shown again animates again.
		super.show();
		((AnimationDrawable) imageView.getDrawable()).start();
	}
}

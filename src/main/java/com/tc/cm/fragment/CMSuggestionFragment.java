/*
 * Sends the user's advice and contact details to a suggestion service and reports the result.
 * onCreateView builds the page and wires the action bar's send button to send(). send() checks the
 * input on the main thread and posts a form in an AsyncTask. Back on the main thread, it hides the
 * progress dialog and shows a toast, and only a success clears the advice field.
 */
package com.tc.cm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;
import com.tc.net.TCNetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** "意见与建议": the advice and a contact, sent to the backend. */
public class CMSuggestionFragment extends CMBaseMainFragment {

	private static final String SUGGESTION_URL = "https://service.metroapp.example/businesssvcs/suggestion";

	private EditText sugesstion_advice;
	private EditText sugesstion_contact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sugesstion, null);
		initTCActionbarFromView(view);
		// This page runs without immersive mode, so the keyboard resizes it; CMMainActivity turns
		// it off again when the menu closes back onto this page.
		disableImmersiveMode();
		tc_action_bar_title.setText("意见与建议");

		sugesstion_advice = (EditText) view.findViewById(R.id.sugesstion_advice);
		sugesstion_contact = (EditText) view.findViewById(R.id.sugesstion_contact);

		setShowLeftAction();

		setRightAction(R.drawable.tc_action_bar_send, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}

	private void send() {
		// Both fields are trimmed, so advice made only of spaces counts as empty and nothing is
		// sent. The contact may be empty.
		final String advice = sugesstion_advice.getText().toString().trim();
		final String contact = sugesstion_contact.getText().toString().trim();
		if (TextUtils.isEmpty(advice)) {
			Toast.makeText(getActivity(), "请填写您的意见或建议", Toast.LENGTH_SHORT).show();
			return;
		}
		// The host must be a CMMainActivity, which supplies the progress dialog. It is captured
		// here and used by the task's callbacks.
		final CMMainActivity cmMainActivity = (CMMainActivity) getHostActivty();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				CMProgressDialog dialog = cmMainActivity.getCMProgressDialog();
				dialog.setMessage("发送中...");
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Map<String, Object> form = new HashMap<String, Object>();
				form.put("advice", advice);
				form.put("contact", contact);
				// cityId is the current metro's metroAppId, sent as a string along with the app
				// version.
				form.put("cityId", String.valueOf(CMData.getInstance().getMetro().metroAppId));
				form.put("version", CMApplication.appVersionName);
				String response = TCNetUtil.httpPost2String(SUGGESTION_URL, form, true);
				// Success needs a response whose JSON status is exactly "OK". A null response, a
				// parse error or any other status all return false.
				if (response != null) {
					try {
						return "OK".equals(new JSONObject(response).getString("status"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				cmMainActivity.getCMProgressDialog().dismiss();
				if (result) {
					// Only the advice is cleared on success; the contact stays for the next
					// message.
					sugesstion_advice.setText("");
					Toast.makeText(cmMainActivity, "发送成功，感谢您的反馈！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(cmMainActivity, "发送失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}

/*
 * Sets up its layouts through BaseActivity.Init and registers through the "a_Login_register"
 * notification. Its one extra job is to forward activity results that were not cancelled as a
 * JSONObject on "a_Login_on_activity_result".
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class a_Login
extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.Init(
				R.layout.x_login, R.layout.x_login_pad,
				null, R.layout.x_login_pad,
				"a_Login_save", "a_Login_update"
		);
		//写入 Mediator & Command
		UIFacade.GetInstance().sendNotification("a_Login_register", this);
        //被带到前台时直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}
	/**
	 * Back is swallowed: no notification and no super call.
	 */
	@Override public void onBackPressed() { }
	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are dropped; any other code, such as RESULT_OK (-1), is packaged and
		// sent.
		if (resultCode != RESULT_CANCELED) {
			JSONObject json = new JSONObject();
			try {
				json.put("requestCode", requestCode);
				json.put("resultCode", resultCode);
				// org.json removes a key whose value is put as null, so handlers find no "data"
				// entry when the result carried no Intent.
				json.put("data", data);
				UIFacade.GetInstance().sendNotification("a_Login_on_activity_result", json);
			} catch (JSONException e) {
				// On failure the trace is printed and no notification is sent.
				e.printStackTrace();
			}
		}
	}
}

/*
 * Registers through "a_UnitTest_register" and, on back, asks for closing through
 * "a_ViewManager_close", sending its own name "a_UnitTest" as the body. A cancelled result from an
 * activity it started also finishes it.
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;

public class a_UnitTest     extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.x_unit_test);
		//写入 Mediator & Command
		UIFacade.GetInstance().sendNotification("a_UnitTest_register", this);
		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	@Override public void onBackPressed()
	{
		// The body names the screen to close, and no super call means back alone does not finish
		// it.
		UIFacade.GetInstance().sendNotification("a_ViewManager_close", "a_UnitTest");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_CANCELED (0) closes this screen; other result codes are ignored.
		if (resultCode == RESULT_CANCELED)
		{
			//点击返回按钮后，关闭这个 page
			finish();
		}
	}
}

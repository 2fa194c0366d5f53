/*
 * Hosts the x_essay_read layout behind a v_EssayRead mediator. It relays back, resume, pause,
 * permission results and configuration changes as notifications prefixed "a_EssayRead_". Whoever
 * handles those notifications makes every decision; the activity only packages the data.
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_EssayRead;

import java.util.HashMap;

/**
 * 背诵
 */
public class a_EssayRead
extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_essay_read);

		// Replaces any mediator already registered under "a_EssayRead", so the name refers to this
		// instance.
		if(UIFacade.GetInstance().hasMediator("a_EssayRead"))
		{
			UIFacade.GetInstance().removeMediator("a_EssayRead");
		}
		UIFacade.GetInstance().registerMediator(new v_EssayRead("a_EssayRead", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	/**
	 * super is not called, so back alone never closes the screen.
	 */
	@Override public void onBackPressed()
	{
		UIFacade.GetInstance().sendNotification("a_EssayRead_back");
	}

	@Override public void onResume()
	{
		super.onResume();
		UIFacade.GetInstance().sendNotification("a_EssayRead_on_resume");
	}

	@Override public void onPause()
	{
		super.onPause();
		UIFacade.GetInstance().sendNotification("a_EssayRead_on_pause");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The map carries the three callback values under "requestCode", "permissions" and
		// "grantResults"; the arrays themselves go in, not copies.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("requestCode", requestCode);
		map.put("permissions", permissions);
		map.put("grantResults", grantResults);
		// Sent before super, so handlers see the result before the base class does.
		UIFacade.GetInstance().sendNotification("a_EssayRead_on_request_permissions_result", map);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sent for every change delivered to this method, with no body and no check of newConfig.
		UIFacade.GetInstance().sendNotification("a_EssayRead_orient");
	}
}

/*
 * Hosts the x_offline_listen layout with a v_OfflineListen mediator. Back, resume, pause and
 * runtime-permission results leave the activity only as notifications prefixed "a_OfflineListen_".
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_OfflineListen;

import java.util.HashMap;

public class a_OfflineListen
extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_offline_listen);

		//写入 Mediator & Command
		if(UIFacade.GetInstance().hasMediator("a_OfflineListen"))
		{
			// Runs only when a mediator from an earlier instance is still registered under this
			// name.
			UIFacade.GetInstance().removeMediator("a_OfflineListen");
		}
		// Registered before the brought-to-front check below, so even an instance that finishes at
		// once leaves its mediator registered.
		UIFacade.GetInstance().registerMediator(new v_OfflineListen("a_OfflineListen", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	/**
	 * With no super call, closing the screen is up to the handler of "a_OfflineListen_back".
	 */
	@Override public void onBackPressed()
	{
		UIFacade.GetInstance().sendNotification("a_OfflineListen_back");
	}

	@Override public void onResume()
	{
		super.onResume();
		UIFacade.GetInstance().sendNotification("a_OfflineListen_on_resume");
	}
	@Override public void onPause()
	{
		super.onPause();
		UIFacade.GetInstance().sendNotification("a_OfflineListen_on_pause");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Packs the callback arguments under "requestCode", "permissions" and "grantResults". For
		// example, a handler can compare grantResults[0] with PackageManager.PERMISSION_GRANTED
		// for the first requested permission.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("requestCode", requestCode);
		map.put("permissions", permissions);
		map.put("grantResults", grantResults);
		UIFacade.GetInstance().sendNotification("a_OfflineListen_on_request_permissions_result", map);
		// super runs only after the notification has been sent.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}

package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_TeacherExplain;

import java.util.HashMap;

/**
 * Hosts the x_teacher_explain layout behind a v_TeacherExplain mediator. It relays back, resume,
 * pause, permission results and configuration changes as notifications prefixed
 * "a_TeacherExplain_". The activity keeps no state, and only the permission notification carries a
 * body.
 */
public class a_TeacherExplain
	extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.x_teacher_explain);

		// Checked first, so removeMediator is called only for a name that exists; the fresh
		// mediator then refers to this activity.
		if(UIFacade.GetInstance().hasMediator("a_TeacherExplain"))
		{
			UIFacade.GetInstance().removeMediator("a_TeacherExplain");
		}
		UIFacade.GetInstance().registerMediator(new v_TeacherExplain("a_TeacherExplain", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	/**
	 * super is not called, so back never closes the screen by itself.
	 */
	@Override public void onBackPressed()
	{
		UIFacade.GetInstance().sendNotification("a_TeacherExplain_back");
	}

	@Override public void onResume()
	{
		super.onResume();
		UIFacade.GetInstance().sendNotification("a_TeacherExplain_on_resume");
	}

	@Override public void onPause()
	{
		super.onPause();
		UIFacade.GetInstance().sendNotification("a_TeacherExplain_on_pause");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses the same three keys as the permission maps in a_EssayRead and a_OfflineListen.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("requestCode", requestCode);
		map.put("permissions", permissions);
		map.put("grantResults", grantResults);
		UIFacade.GetInstance().sendNotification("a_TeacherExplain_on_request_permissions_result", map);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sent after super, with no body and no check of newConfig.
		UIFacade.GetInstance().sendNotification("a_TeacherExplain_orient");
	}
}

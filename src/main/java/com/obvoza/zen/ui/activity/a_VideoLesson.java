/*
 * Hosts the x_video_lesson layout with a v_VideoLesson mediator. GlobalData.IS_FULL_SCREEN decides
 * whether back sends a full-screen exit or a normal back. Results that were not cancelled are
 * forwarded as a JSONObject; unlike the other players, this activity sends no resume or pause
 * notifications.
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_VideoLesson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频课
 */
public class a_VideoLesson
	extends BaseActivity
{

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_video_lesson);

		// Replacing any earlier mediator keeps "a_VideoLesson" pointing at this instance.
		if(UIFacade.GetInstance().hasMediator("a_VideoLesson"))
		{
			UIFacade.GetInstance().removeMediator("a_VideoLesson");
		}
		UIFacade.GetInstance().registerMediator(new v_VideoLesson("a_VideoLesson", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	@Override public void onBackPressed()
	{
		// While the shared flag is true, back only asks to leave full screen; "a_VideoLesson_back"
		// is sent only once the flag is false again.
		if(GlobalData.IS_FULL_SCREEN)
		{
			UIFacade.GetInstance().sendNotification("a_VideoLesson_exit_fullscreen");
		}
		else
		{
			UIFacade.GetInstance().sendNotification("a_VideoLesson_back");
		}
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CANCELED results are dropped. For other codes the Intent goes in under "data",
		// and a null Intent leaves that key absent.
		if (resultCode != RESULT_CANCELED) {
			JSONObject json = new JSONObject();
			try {
				json.put("requestCode", requestCode);
				json.put("resultCode", resultCode);
				json.put("data", data);
				UIFacade.GetInstance().sendNotification("a_VideoLesson_on_activity_result", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

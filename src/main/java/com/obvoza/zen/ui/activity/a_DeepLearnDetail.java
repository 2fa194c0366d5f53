package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.data.GlobalData;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_DeepLeanDetail;

/**
 * Hosts the x_deep_learn_detail layout. It registers a fresh v_DeepLeanDetail mediator on every
 * create and turns lifecycle and back events into notifications prefixed "a_DeepLearnDetail_".
 */
public class a_DeepLearnDetail
extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_deep_learn_detail);

		// Removes any earlier mediator under this name first, so the name always refers to the
		// newest activity instance.
		if(UIFacade.GetInstance().hasMediator("a_DeepLearnDetail"))
		{
			UIFacade.GetInstance().removeMediator("a_DeepLearnDetail");
		}
		// Registration happens before the brought-to-front check, so the mediator is in place even
		// when this instance finishes straight away.
		UIFacade.GetInstance().registerMediator(new v_DeepLeanDetail("a_DeepLearnDetail", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}

	@Override public void onBackPressed()
	{
		// The shared GlobalData flag decides what back means: while it is true, back asks to leave
		// full screen and sends no back notification.
		if(GlobalData.IS_FULL_SCREEN)
		{
			UIFacade.GetInstance().sendNotification("a_DeepLearnDetail_exit_fullscreen");
		}
		else
		{
			UIFacade.GetInstance().sendNotification("a_DeepLearnDetail_back");
		}
	}

	@Override public void onResume()
	{
		super.onResume();
		UIFacade.GetInstance().sendNotification("a_DeepLearnDetail_on_resume");
	}

	@Override public void onPause()
	{
		super.onPause();
		UIFacade.GetInstance().sendNotification("a_DeepLearnDetail_on_pause");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

}

package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;
import com.obvoza.zen.ui.view.v_AllExplanation;

/**
 * Binds the x_all_explanation_word layout to a v_AllExplanation mediator and forwards back, resume
 * and pause as notifications prefixed "a_AllExplanation_". The activity itself holds no state.
 */
public class a_AllExplanation
extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.x_all_explanation_word);


		// Removing any mediator left under this name lets the new one, built around this activity
		// instance, take the name.
		if(UIFacade.GetInstance().hasMediator("a_AllExplanation"))
		{
			UIFacade.GetInstance().removeMediator("a_AllExplanation");
		}
		UIFacade.GetInstance().registerMediator(new v_AllExplanation("a_AllExplanation", this));

		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}


	/**
	 * super is not called, so back does not close the screen by itself; the handler of the
	 * notification decides.
	 */
	@Override public void onBackPressed()
	{
		UIFacade.GetInstance().sendNotification("a_AllExplanation_back");
	}

	@Override public void onResume()
	{
		super.onResume();
		UIFacade.GetInstance().sendNotification("a_AllExplanation_on_resume");
	}

	@Override public void onPause()
	{
		super.onPause();
		UIFacade.GetInstance().sendNotification("a_AllExplanation_on_pause");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

}

/*
 * Hands BaseActivity.Init two layout ids (the pad layout twice, with null in the third slot) and
 * the "a_Information_save" and "a_Information_update" names. It then registers through the
 * "a_Information_register" notification instead of building a mediator itself.
 */
package com.obvoza.zen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obvoza.zen.R;
import com.obvoza.zen.ui.UIFacade;

/**
 * 个人信息
 */
public class a_Information     extends BaseActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.Init(
			R.layout.x_information, R.layout.x_information_pad,
			null, R.layout.x_information_pad,
			"a_Information_save", "a_Information_update"
		);
		//写入 Mediator & Command
		UIFacade.GetInstance().sendNotification("a_Information_register", this);
		//被带到前台时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { finish(); return; }
	}
	/**
	 * Empty override, so back does nothing on this screen.
	 */
	@Override public void onBackPressed() { }
	@Override public void onDestroy() { super.onDestroy(); finish(); }
}

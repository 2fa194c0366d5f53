/*
 * Singleton PureMVC facade that maps notification names to command instances and starts the view
 * layer by registering the top-level mediator. GetInstance creates the facade on its first call,
 * and the base Facade construction then runs initializeController. So every mapping below exists
 * before any notification is sent. Startup and Offline differ only in the notification they send;
 * both notifications reach a StartupCommand.
 */
package com.obvoza.zen.ui;

import android.app.Activity;

import com.obvoza.zen.ui.activity.a_ViewManager;
import com.obvoza.zen.ui.controller.StartupCommand;
import com.obvoza.zen.ui.controller.c_AllExplanation;
import com.obvoza.zen.ui.controller.c_DeepLearnDetail;
import com.obvoza.zen.ui.controller.c_EssayRead;
import com.obvoza.zen.ui.controller.c_Information;
import com.obvoza.zen.ui.controller.c_Login;
import com.obvoza.zen.ui.controller.c_OfflineListen;
import com.obvoza.zen.ui.controller.c_TeacherExplain;
import com.obvoza.zen.ui.controller.c_VideoLesson;
import com.obvoza.zen.ui.controller.c_ViewManager;
import com.obvoza.zen.ui.controller.c_WebView;
import com.obvoza.zen.ui.view.v_ViewManager;

import org.puremvc.java.patterns.facade.Facade;

/**
 * 根据业务逻辑注册不同的 Command 与 Mediator
 */
public class UIFacade
	extends Facade
{
	private static UIFacade instance;

	public static UIFacade GetInstance()
	{
		// Created on the first call and reused afterwards, so all activities share one facade and
		// its registrations.
		if (UIFacade.instance == null)
			UIFacade.instance = new UIFacade();
		return UIFacade.instance;
	}

	public static UIFacade getInstance()
	{
		return GetInstance();
	}
	/**
	 * 初始化 Controller
	 * 绑定 Command 与 Activity 的 Message
	 */
	@Override protected void initializeController()
	{
		// Must run first, because the base creates the controller that registerCommand writes
		// into.
		super.initializeController();
		//写入 Command 各自对应的消息通知内容
		this.registerCommand("a_ViewManager_start_up", StartupCommand::new);
		// A separate StartupCommand instance handles the offline entry point.
		this.registerCommand("a_ViewManager_offline", StartupCommand::new);
		// Unlike the entries below, this name has no activity prefix, and it goes to
		// c_ViewManager.
		this.registerCommand("_general_result", c_ViewManager::new);
		this.registerCommand("a_Login_general_result", c_Login::new);
		this.registerCommand("a_WebView_general_result", c_WebView::new);
		this.registerCommand("a_Information_general_result", c_Information::new);
		this.registerCommand("a_VideoLesson_general_result", c_VideoLesson::new);
		this.registerCommand("a_TeacherExplain_general_result", c_TeacherExplain::new);
		this.registerCommand("a_DeepLearnDetail_general_result", c_DeepLearnDetail::new);
		this.registerCommand("a_AllExplanation_general_result", c_AllExplanation::new);
		this.registerCommand("a_EssayRead_general_result", c_EssayRead::new);
		this.registerCommand("a_OfflineListen_general_result", c_OfflineListen::new);
	}

	/**
	 * 注册 Mediator & Command
	 * @param ctx a_ViewManager
	 */
	public void Startup(a_ViewManager ctx)
	{
		//注册 Mediator
		this.registerMediator(new v_ViewManager("a_ViewManager", ctx));
		// Sent after registration, so the v_ViewManager mediator is already registered when
		// StartupCommand runs; the activity travels as the notification body.
		this.sendNotification("a_ViewManager_start_up", ctx);
	}

	/**
	 * 注册离线 Mediator & Command
	 * @param ctx Activity
	 */
	public void Offline(Activity ctx)
	{
		// Uses the same mediator name, "a_ViewManager", as Startup, and passes a plain Activity
		// rather than an a_ViewManager.
		this.registerMediator(new v_ViewManager("a_ViewManager", ctx));
		this.sendNotification("a_ViewManager_offline", ctx);
	}
}

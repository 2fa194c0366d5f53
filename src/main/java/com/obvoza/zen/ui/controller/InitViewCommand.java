/*
 * Registers four view mediators with the facade, as the second step of StartupCommand, each built
 * with an a_ name string and null as its second constructor argument.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.view.v_Information;
import com.obvoza.zen.ui.view.v_Login;
import com.obvoza.zen.ui.view.v_UnitTest;
import com.obvoza.zen.ui.view.v_WebView;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

//＊＊＊ --- Sub Command 2 ---
    public class InitViewCommand extends SimpleCommand {
        @Override public void execute(INotification notification)
        {
            // Only these four mediators are created at startup, and the notification passed in is
            // ignored.
            facade.registerMediator(new v_Information("a_Information", null));
            facade.registerMediator(new v_WebView("a_WebView", null));
            facade.registerMediator(new v_Login("a_Login", null));
            facade.registerMediator(new v_UnitTest("a_UnitTest", null));
        }
    }

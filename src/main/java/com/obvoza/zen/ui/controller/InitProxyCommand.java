/*
 * Registers one instance of each p_ proxy with the shared facade, and runs as the first step of
 * StartupCommand. Every c_ command later fetches one of these instances by name through
 * facade.retrieveProxy, so this registration has to happen before any of those commands handles a
 * notification. The notification passed in is never read, so registration is unconditional.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_AllExplanation;
import com.obvoza.zen.ui.proxy.p_DeepLearnDetail;
import com.obvoza.zen.ui.proxy.p_EssayRead;
import com.obvoza.zen.ui.proxy.p_Information;
import com.obvoza.zen.ui.proxy.p_Login;
import com.obvoza.zen.ui.proxy.p_OfflineListen;
import com.obvoza.zen.ui.proxy.p_TeacherExplain;
import com.obvoza.zen.ui.proxy.p_VideoLesson;
import com.obvoza.zen.ui.proxy.p_ViewManager;
import com.obvoza.zen.ui.proxy.p_WebView;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

//＊＊＊ --- Sub Command 1 ---
    public class InitProxyCommand extends SimpleCommand {
        @Override
        public void execute(INotification notification)
        {
            // Each p_ proxy that a c_ dispatcher retrieves is registered here, one instance per
            // class, and the dispatchers' retrieveProxy name strings must match the names these
            // proxies register under.
            facade.registerProxy(new p_ViewManager());//注册中心控制
            facade.registerProxy(new p_Login());
            facade.registerProxy(new p_WebView());
            facade.registerProxy(new p_Information());
            facade.registerProxy(new p_VideoLesson());
            facade.registerProxy(new p_TeacherExplain());
            facade.registerProxy(new p_DeepLearnDetail());
            facade.registerProxy(new p_AllExplanation());
            facade.registerProxy(new p_EssayRead());
            facade.registerProxy(new p_OfflineListen());
        }
    }

/*
 * Routes a_EssayRead_ notifications to the p_EssayRead proxy fetched from the facade, choosing the
 * method by the exact type string and forwarding only the body. The proxy must already have been
 * registered by InitProxyCommand under the name p_EssayRead. A null type skips the switch, and any
 * unmatched type ends with no call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_EssayRead;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_EssayRead extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_EssayRead v = (p_EssayRead) facade.retrieveProxy("p_EssayRead");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                case "a_EssayRead_get_page_essay_read":
                    v.getPageEssayRead(notification.getBody());
                    break;
                case "a_EssayRead_word_uncollect":
                    v.WordUncollect(notification.getBody());
                    break;
                case "a_EssayRead_get_video_token":
                    v.getVideoToken(notification.getBody());
                    break;
                case "a_EssayRead_word_collect":
                    v.WordCollect( notification.getBody());
                    break;
                case "a_EssayRead_get_token":
                    v.getToken(notification.getBody());
                    break;
                case "a_EssayRead_collect":
                    v.Collect(notification.getBody());
                    break;
                case "a_EssayRead_download":
                    v.Download(notification.getBody());
                    break;
                case "a_EssayRead_explanation":
                    v.Explanation(notification.getBody());
                    break;
                case "a_EssayRead_get_image":
                    v.GetImage(notification.getBody());
                    break;
                case "a_EssayRead_uncollect":
                    v.UnCollect(notification.getBody());
                    break;
                // Each case ends with break, so exactly one proxy method runs per notification.
                case "a_EssayRead_complete_task":
                    v.CompleteTask(notification.getBody());
                    break;
                // The translation request reaches the proxy as the raw body, with no type or other
                // context attached.
                case "a_EssayRead_google_translate":
                    v.googleTranslate(notification.getBody());
                    break;
            }
        }
    }
}

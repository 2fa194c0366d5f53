/*
 * Turns an a_AllExplanation_ notification into a call on the registered p_AllExplanation proxy.
 * The notification type selects the method and only the body is passed on, so the proxy never sees
 * which type triggered it. A null type or a type matching no case does nothing, since the switch
 * has no default branch.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_AllExplanation;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_AllExplanation extends SimpleCommand {
    @Override public void execute(INotification notification) {
        // Relies on InitProxyCommand having registered a p_AllExplanation under this exact name,
        // and the cast requires the stored object to be of that class.
        p_AllExplanation v = (p_AllExplanation) facade.retrieveProxy("p_AllExplanation");
        if(notification.getType() != null)
        {
            // A String switch compares with equals, so a type must match a case label exactly,
            // including case, to be handled.
            switch (notification.getType())
            {
                case "a_AllExplanation_get_token":
                    v.getToken(notification.getBody()) ;
                    break;
                case "a_AllExplanation_collect_word":
                    v.CollectWord(notification.getBody());
                    break;
                case "a_AllExplanation_collect_sentence":
                    v.CollectSentence(notification.getBody());
                    break;
                case "a_AllExplanation_uncollect_word":
                    v.UnCollectWord(notification.getBody());
                    break;
                case "a_AllExplanation_uncollect_sentence":
                    v.UnCollectSentence(notification.getBody());
                    break;
                case "a_AllExplanation_get_page_all_explanation_sentence":
                    v.getAllExplanationSentence(notification.getBody());
                    break;
                case "a_AllExplanation_get_page_all_explanation_word":
                    v.getAllExplanationWord(notification.getBody());
                    break;

            }
        }
    }
}

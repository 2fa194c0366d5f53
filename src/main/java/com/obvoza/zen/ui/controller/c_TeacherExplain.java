/*
 * Routes a_TeacherExplain_ notifications to the p_TeacherExplain proxy, one exact type string per
 * method, handing over only the notification body. The cases cover page loading, word and item
 * collect and uncollect, video and general tokens, downloads, questions, explanations, images,
 * translation and task completion. A null type is skipped before the switch, and a type with no
 * matching case produces no call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_TeacherExplain;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_TeacherExplain extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        // The proxy must be registered under the name p_TeacherExplain, which InitProxyCommand
        // does at startup.
        p_TeacherExplain v = (p_TeacherExplain) facade.retrieveProxy("p_TeacherExplain");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                case "a_TeacherExplain_get_page_teacher_explain":
                    v.getPageTeacherExplain(notification.getBody());
                    break;
                case "a_TeacherExplain_word_uncollect":
                   v.WordUncollect(notification.getBody());
                    break;
                case "a_TeacherExplain_get_video_token":
                    v.getVideoToken(notification.getBody());
                    break;
                case "a_TeacherExplain_word_collect":
                    v.WordCollect( notification.getBody());
                    break;
                case "a_TeacherExplain_get_token":
                    v.getToken(notification.getBody());
                    break;
                case "a_TeacherExplain_collect":
                    v.Collect(notification.getBody());
                    break;
                case "a_TeacherExplain_download":
                    v.Download(notification.getBody());
                    break;
                // The question case has no counterpart in c_EssayRead; it exists only for this
                // proxy.
                case "a_TeacherExplain_question":
                    v.Question(notification.getBody());
                    break;
                case "a_TeacherExplain_explanation":
                    v.Explanation(notification.getBody());
                    break;
                // Plain images and teacher images are two separate types, mapped to GetImage and
                // GetTeacherImage.
                case "a_TeacherExplain_get_image":
                    v.GetImage(notification.getBody());
                    break;
                case "a_TeacherExplain_google_translate":
                    v.googleTranslate(notification.getBody());
                    break;
                case "a_TeacherExplain_get_teacher_image":
                    v.GetTeacherImage(notification.getBody());
                    break;
                case "a_TeacherExplain_uncollect":
                    v.UnCollect(notification.getBody());
                    break;
                case "a_TeacherExplain_complete_task":
                    v.CompleteTask(notification.getBody());
                    break;
            }
        }
    }
}

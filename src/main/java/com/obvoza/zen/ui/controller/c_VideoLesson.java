/*
 * Dispatches a_VideoLesson_ notifications to the p_VideoLesson proxy by exact type string, passing
 * only the body. The cases load the lesson page, fetch tokens, collect and uncollect, post a
 * lesson-list history event, translate and complete a task. A null or unmatched type leads to no
 * proxy call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_VideoLesson;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_VideoLesson extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_VideoLesson v = (p_VideoLesson) facade.retrieveProxy("p_VideoLesson");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                case "a_VideoLesson_get_page_video_lesson":
                    v.getPageVideoLesson(notification.getBody());
                    break;
                // General tokens and video tokens are separate types mapped to getToken and
                // getVideoToken.
                case "a_VideoLesson_get_token":
                    v.getToken(notification.getBody());
                    break;
                case "a_VideoLesson_get_video_token":
                    v.getVideoToken(notification.getBody());
                    break;
                // Unlike other dispatchers, this proxy's collect methods are lower-case, collect
                // and uncollect, so a new case here must use that spelling.
                case "a_VideoLesson_uncollect":
                    v.uncollect(notification.getBody());
                    break;
                case "a_VideoLesson_collect":
                    v.collect(notification.getBody());
                    break;
                case "a_VideoLesson_post_history_event_lesson_list":
                    v.postHistoryEventLessonList(notification.getBody());
                    break;
                case "a_VideoLesson_google_translate":
                    v.googleTranslate(notification.getBody());
                    break;
                case "a_VideoLesson_complete_task":
                    v.completeTask(notification.getBody());
                    break;
            }
        }
    }
}

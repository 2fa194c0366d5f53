/*
 * Dispatches a_DeepLearnDetail_ notifications to p_DeepLearnDetail, one type string per proxy
 * method, passing only the notification body. These types cover Google Play product lookup, detail
 * and image loading, purchase history and buyout updates, and a series of post_history events.
 * Unknown types are silently dropped because no default case exists.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_DeepLearnDetail;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_DeepLearnDetail extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_DeepLearnDetail v = (p_DeepLearnDetail) facade.retrieveProxy("p_DeepLearnDetail");
        // Notifications sent without a type are skipped here, because switching on a null String
        // would throw NullPointerException.
        if(notification.getType() != null)
        {

            switch (notification.getType())
            {
                // The proxy receives the body alone, so anything it needs for the product query
                // has to be carried in that object.
                case "a_DeepLearnDetail_google_play_order_get_products":
                    v.googlePlayOrderGetProducts( notification.getBody());
                    break;
                case "a_DeepLearnDetail_get_deep_learn_detail":
                    v.getDeepLearnDetail(notification.getBody());
                    break;
                case "a_DeepLearnDetail_get_image":
                    v.GetImage(notification.getBody());
                    break;
                case "a_DeepLearnDetail_get_teacher_image":
                    v.GetTeacherImage(notification.getBody());
                    break;
                // The _free suffix in this type is not forwarded; insertProductHistory sees only
                // the body and cannot tell from this call which type was sent.
                case "a_DeepLearnDetail_insert_product_history_free":
                    v.insertProductHistory(notification.getBody());
                    break;
                case "a_DeepLearnDetail_set_android_buyout":
                    v.setAndroidBuyout(notification.getBody());
                    break;
                case "a_DeepLearnDetail_get_video_token":
                    v.getVideoToken(notification.getBody());
                    break;
                // The post_history types each map one-to-one onto a proxy method named after the
                // event, for example _user_act_cancel to postHistoryUserActCancel.
                case "a_DeepLearnDetail_post_history_event_product_list":
                    v.postHistoryEventProductList(notification.getBody());
                    break;
                case "a_DeepLearnDetail_post_history_user_act_cancel":
                    v.postHistoryUserActCancel(notification.getBody());
                    break;
                case "a_DeepLearnDetail_post_history_user_act_open":
                    v.postHistoryUserActOpen(notification.getBody());
                    break;
                case "a_DeepLearnDetail_post_history_user_product":
                    v.postHistoryUserProduct(notification.getBody());
                    break;
                case "a_DeepLearnDetail_post_history_user_act_complete":
                    v.postHistoryUserActComplete(notification.getBody());
                    break;
                case "a_DeepLearnDetail_post_history_user_act_fail":
                    v.postHistoryUserActFail(notification.getBody());
                    break;
            }
        }
    }
}

/*
 * Routes a_WebView_ notifications to the p_WebView proxy, covering Android receipt reads and
 * writes, product history, Google Play subscription lookup, buyout state and post_history
 * user-action events. Most cases forward only the body, but the two receipt-reading types both
 * call getReceiptAndroid and also pass their own type string. A null type or a type with no case
 * leads to no proxy call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_WebView;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_WebView extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_WebView v = (p_WebView) facade.retrieveProxy("p_WebView");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                // The literal type is passed as the second argument so getReceiptAndroid can tell
                // a plain receipt fetch from the order-check request below.
                case "a_WebView_get_receipt_android":
                    v.getReceiptAndroid(notification.getBody(), "a_WebView_get_receipt_android");
                    break;
                case "a_WebView_insert_product_history":
                    v.insertProductHistory(notification.getBody());
                    break;
                case "a_WebView_google_play_order_get_subscriptions":
                    v.googlePlayOrderGetSubscription(notification.getBody());
                    break;
                // Setting a receipt uses its own method and gets the body alone, unlike the two
                // reading cases.
                case "a_WebView_set_receipt_android":
                    v.setReceiptAndroid(notification.getBody());
                    break;
                // Shares getReceiptAndroid with a_WebView_get_receipt_android; only the second
                // argument tells the two apart.
                case "a_WebView_check_order_receipt":
                    v.getReceiptAndroid(notification.getBody(), "a_WebView_check_order_receipt");
                    break;
                // Two history types exist here: _insert_product_history goes to
                // insertProductHistory and _add_myself_product_history goes to
                // addMySelfProductHistory.
                case "a_WebView_add_myself_product_history":
                    v.addMySelfProductHistory(notification.getBody());
                    break;
                case "a_WebView_set_android_buyout":
                    v.setAndroidBuyout(notification.getBody());
                    break;
                // The four post_history_user_act types map one-to-one to proxy methods named for
                // the event, each taking the body only.
                case "a_WebView_post_history_user_act_complete":
                    v.postHistoryUserActComplete(notification.getBody());
                    break;
                case "a_WebView_post_history_user_act_open":
                    v.postHistoryUserActOpen(notification.getBody());
                    break;
                case "a_WebView_post_history_user_act_cancel":
                    v.postHistoryUserActCancel(notification.getBody());
                    break;
                case "a_WebView_post_history_user_act_fail":
                    v.postHistoryUserActFail(notification.getBody());
                    break;
            }
        }
    }
}

/*
 * Sends a_ViewManager_ notifications to the p_ViewManager proxy that InitProxyCommand registers
 * first. The types cover the latest app version, daily-learn checks and updates, access key, auto
 * login, product history and order receipts. Only the body is passed; a null type or a type
 * matching no case leads to no call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_ViewManager;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_ViewManager extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_ViewManager v = (p_ViewManager) facade.retrieveProxy("p_ViewManager");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                // The braces around the first three cases only make a block; the break after each
                // closing brace still ends the case, so no case falls through.
                case "a_ViewManager_get_app_latest_version":  {
                    v.GetAppLatestVersion(notification.getBody());
                }
                break;
                case "a_ViewManager_check_daily_learn":  {
                    v.CheckDailyLearn(notification.getBody());
                }
                break;
                case "a_ViewManager_get_access_key":  {
                    v.GetAccessKey(notification.getBody());
                }
                break;
                case "a_ViewManager_auto_login":
                    v.AutoLogin(notification.getBody());
                    break;
                // Per-minute learn-time updates and general daily-learn updates are separate types
                // mapped to separate proxy methods.
                case "a_ViewManager_update_daily_learn_time_by_minute":
                    v.UpdateDailyLearnTimeByMinute(notification.getBody());
                    break;
                case "a_ViewManager_update_daily_learn":
                    v.UpdateDailyLearn(notification.getBody());
                    break;
                case "a_ViewManager_insert_product_history":
                    v.InsertProductHistory(notification.getBody());
                    break;
                // The check_order_receipt type is routed to SetReceiptAndroid on this proxy.
                case "a_ViewManager_check_order_receipt":
                    v.SetReceiptAndroid(notification.getBody());
                    break;
            }
        }
    }
}

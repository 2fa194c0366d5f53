/*
 * Forwards a_Information_ notifications to p_Information by type string, covering country and sex
 * lists, user info changes and opening other pages. Only the body travels to the proxy; null or
 * unmatched types produce no call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_Information;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_Information extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_Information v = (p_Information) facade.retrieveProxy("p_Information");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                // A country list request arriving here goes to p_Information, while the same
                // request sent as a_Login_get_country_list goes to p_Login instead.
                case "a_Information_get_country_list":
                    v.GetCountryList(notification.getBody());
                    break;
                case "a_Information_get_sex_list":
                    v.GetSexList(notification.getBody());
                    break;
                case "a_Information_modify_user_info":
                    v.ModifyUserInfo(notification.getBody());
                    break;
                // The two open_ cases map to separate proxy methods, OpenHome and OpenOther, each
                // taking the body as its only argument.
                case "a_Information_open_home":
                    v.OpenHome(notification.getBody());
                    break;
                case "a_Information_open_other":
                    v.OpenOther(notification.getBody());
                    break;
            }
        }
    }
}

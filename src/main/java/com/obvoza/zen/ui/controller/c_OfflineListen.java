/*
 * Handles the single a_OfflineListen_del_page_offline_listen type by passing the body to
 * p_OfflineListen; every other type, and a null type, is ignored.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_OfflineListen;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_OfflineListen extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        p_OfflineListen v = (p_OfflineListen) facade.retrieveProxy("p_OfflineListen");
        if(notification.getType() != null)
        {
            switch (notification.getType())
            {
                // The only case in this switch; new offline-listen types need a case added here to
                // be handled.
                case "a_OfflineListen_del_page_offline_listen":
                    v.delPageOfflineListen(notification.getBody());
                    break;
            }
        }
    }
}

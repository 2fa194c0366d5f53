/*
 * Dispatches a_Login_ notifications to the p_Login proxy, covering customer lookup, login and
 * registration codes, third-party login and registration, country and language lists, and moving
 * past the login screen. The type string picks the method by exact match and only the body is
 * forwarded. A notification with a null type, or with a type outside these eleven, leads to no
 * call.
 */
package com.obvoza.zen.ui.controller;

import com.obvoza.zen.ui.proxy.p_Login;

import org.puremvc.java.interfaces.INotification;
import org.puremvc.java.patterns.command.SimpleCommand;

public class c_Login extends SimpleCommand {
    @Override
    public void execute(final INotification notification) {
        // Fetches the proxy registered by InitProxyCommand; if nothing is registered under
        // p_Login, v is null and any matching case would fail on the call.
        p_Login v = ( p_Login) facade.retrieveProxy( "p_Login");
        if( notification.getType() != null)
        {
            switch ( notification.getType())
            {
                case "a_Login_search_customer":
                    v.SearchCustomer( notification.getBody());
                    break;
                case "a_Login_third_party_login":
                    v.ThirdPartyLogin( notification.getBody());
                    break;
                // Sending a login code and checking it are separate types, so the caller sends
                // _send_login_code and later _chk_login_code, each with its own body.
                case "a_Login_send_login_code":
                    v.SendLoginCode( notification.getBody());
                    break;
                case "a_Login_chk_login_code":
                    v.ChkLoginCode( notification.getBody());
                    break;
                case "a_Login_login_to_next_view":
                    v.LoginToNextView( notification.getBody());//进入下个界面
                    break;
                case "a_Login_get_country_list":
                    v.GetCountryList( notification.getBody());
                    break;
                case "a_Login_send_register_code":
                    v.SendRegisterCode( notification.getBody());
                    break;
                case "a_Login_chk_register_code":
                    v.ChkRegisterCode( notification.getBody());
                    break;
                case "a_Login_third_party_register":
                    v.ThirdPartyRegister( notification.getBody());
                    break;
                case "a_Login_get_language_list":
                    v.GetLanguageList( notification.getBody());
                    break;
                // A close-page offline-listen request is routed here to p_Login, not to
                // c_OfflineListen.
                case "a_Login_close_page_offline_listen":
                    v.closePageOfflineListen( notification.getBody());
                    break;
            }
        }
    }
}

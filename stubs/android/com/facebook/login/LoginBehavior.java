/*
 * Stand-in for the Facebook SDK's LoginBehavior: where the login runs (the stand-in has one
 * screen).
 */
package com.facebook.login;

public enum LoginBehavior {
    WEB_ONLY
}

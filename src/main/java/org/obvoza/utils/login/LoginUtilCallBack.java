/*
 * Reports how a sign-in attempt ended: with user data, an error message or a cancel.
 */
package org.obvoza.utils.login;

public interface LoginUtilCallBack {
    void onSuccess(LoginUtilMode user);
    void onError(String message);
    void onCancel();
}

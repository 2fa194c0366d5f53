/*
 * Stand-in for the LINE SDK's LineApiResponseCode: how a LINE login ended.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL
}

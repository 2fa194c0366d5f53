/*
 * Stand-in for the LINE SDK's LineApiError: what went wrong, as text.
 */
package com.linecorp.linesdk;

public class LineApiError {
    private final String _message;

    public LineApiError(String message) {
        _message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + _message + "'}";
    }
}

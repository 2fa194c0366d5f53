/*
 * Stand-in for the LINE SDK's LineProfile: the signed-in LINE user's id and display name.
 */
package com.linecorp.linesdk;

public class LineProfile {
    private final String _userId;
    private final String _displayName;

    public LineProfile(String userId, String displayName) {
        _userId = userId;
        _displayName = displayName;
    }

    public String getUserId() {
        return _userId;
    }

    public String getDisplayName() {
        return _displayName;
    }
}

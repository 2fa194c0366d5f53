/*
 * Stand-in for Firebase Authentication's FirebaseUser: the signed-in user, with one provider entry
 * for the provider it signed in with. Its uid is that provider account's id. The stand-in accounts
 * carry no phone number and no picture: the provider entry's photo is an empty Uri, the user's
 * null.
 */
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final Entry _provider;

    FirebaseUser(String providerId, String uid, String displayName, String email) {
        _provider = new Entry(providerId, uid, displayName, email, Uri.EMPTY);
    }

    @Override
    public String getUid() {
        return _provider.getUid();
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return _provider.getDisplayName();
    }

    @Override
    public String getEmail() {
        return _provider.getEmail();
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(_provider);
    }

    private static class Entry implements UserInfo {
        private final String _providerId;
        private final String _uid;
        private final String _displayName;
        private final String _email;
        private final Uri _photoUrl;

        Entry(String providerId, String uid, String displayName, String email, Uri photoUrl) {
            _providerId = providerId;
            _uid = uid;
            _displayName = displayName;
            _email = email;
            _photoUrl = photoUrl;
        }

        public String getUid() {
            return _uid;
        }

        public String getProviderId() {
            return _providerId;
        }

        public String getDisplayName() {
            return _displayName;
        }

        public String getEmail() {
            return _email;
        }

        public String getPhoneNumber() {
            return null;
        }

        public Uri getPhotoUrl() {
            return _photoUrl;
        }
    }
}

// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
// registry serves: the outcome of YouTubePlayerView.initialize.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** the developer key given to initialize was null or empty */
    DEVELOPER_KEY_INVALID(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return userRecoverable;
    }
}

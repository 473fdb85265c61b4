// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
// registry serves: the view that gives out a player. Nothing is fetched or drawn; the player
// reports loading, start and end of the video id it is given, each step posted to the main
// Looper (one step per message, no delays), so a test drives it by idling the main Looper.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;

    /**
     * The real view throws IllegalStateException unless its context is a YouTubeBaseActivity;
     * these constructors accept any context.
     */
    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Reports success with a new player, or DEVELOPER_KEY_INVALID for a null or empty key. */
    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                    return;
                }
                if (player != null) {
                    player.release();
                }
                player = new Player();
                // wasRestored is always false here, unlike the real view, which passes true when
                // the player is restored after a configuration change.
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /** Not in the real API: the id last given to loadVideo of this view's player, or null. */
    public String getVideoId() {
        return player == null ? null : player.videoId;
    }

    private final class Player implements YouTubePlayer {
        private YouTubePlayer.PlayerStateChangeListener stateListener;
        private YouTubePlayer.PlaybackEventListener playbackListener;
        private YouTubePlayer.OnFullscreenListener fullscreenListener;
        private YouTubePlayer.PlayerStyle style = YouTubePlayer.PlayerStyle.DEFAULT;
        private String videoId;
        private boolean loaded;
        private boolean playing;
        private boolean fullscreen;
        private boolean released;
        private int controlFlags;
        /** bumped by each load and by release; steps posted for an older value are dropped */
        private int generation;

        private void post(final int forGeneration, final Runnable step) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released && forGeneration == generation) {
                        step.run();
                    }
                }
            });
        }

        private void checkNotReleased() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        /** Loads and plays: onLoading, onLoaded(id), onVideoStarted with onPlaying, onVideoEnded. */
        @Override
        public void loadVideo(final String id) {
            checkNotReleased();
            final int g = ++generation;
            videoId = id;
            loaded = false;
            playing = false;
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                    }
                    if (id == null || id.isEmpty()) {
                        if (stateListener != null) {
                            stateListener.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    post(g, new Runnable() {
                        @Override
                        public void run() {
                            loaded = true;
                            if (stateListener != null) {
                                stateListener.onLoaded(id);
                            }
                            start(g);
                        }
                    });
                }
            });
        }

        private void start(final int g) {
            playing = true;
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                    post(g, new Runnable() {
                        @Override
                        public void run() {
                            playing = false;
                            if (stateListener != null) {
                                stateListener.onVideoEnded();
                            }
                        }
                    });
                }
            });
        }

        /** Plays the loaded video again from the start when it is not playing. */
        @Override
        public void play() {
            checkNotReleased();
            if (loaded && !playing) {
                start(generation);
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void release() {
            released = true;
            generation++;
            playing = false;
            stateListener = null;
            playbackListener = null;
            fullscreenListener = null;
        }

        @Override
        public void setFullscreen(boolean on) {
            // Only the flag and the listener change here, while the real player also lays itself
            // out full screen. The real player throws IllegalStateException when this or any
            // setter below is called after release.
            if (on != fullscreen) {
                fullscreen = on;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(on);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(YouTubePlayer.OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public int getFullscreenControlFlags() {
            return controlFlags;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            // Stored and returned only; no flag changes full-screen behaviour here, as it does in
            // the real player.
            controlFlags = flags;
        }

        @Override
        public void setPlayerStyle(YouTubePlayer.PlayerStyle playerStyle) {
            // Stored only: nothing here reads style, while the real player changes its controls to
            // match.
            style = playerStyle;
        }

        @Override
        public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(YouTubePlayer.PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}

package jp.co.obraria.android.lib.cylibrary.tracker;

import java.util.Map;

/**
 * Base of the track builders: build() makes the map WelteniaTracker sends.
 */
abstract class TrackBuilderBase {
    abstract Map<String, Object> build();

    boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

/*
 * Collects up to ten custom tracking values in public fields and turns them into the map that the
 * Weltenia custom-track call takes. Callers set any subset of the fields. build() then copies each
 * non-empty field into the library builder's setter with the same number and returns that
 * builder's map. CyTracker.sendCustomTrack is the shown caller.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import com.weltenia.track.WelteniaTrackerBuilders;

import java.util.Map;

/**
 * カスタム計測用パラメータ構築クラス.
 */
public class CustomTrackBuilder extends TrackBuilderBase {
    /**
     * Each field feeds the custom slot with the same number; build() passes a value only when
     * isEmpty is false, so null or empty leaves that slot unset.
     */
    public String customTrack01 = null;
    public String customTrack02 = null;
    public String customTrack03 = null;
    public String customTrack04 = null;
    public String customTrack05 = null;
    public String customTrack06 = null;
    public String customTrack07 = null;
    public String customTrack08 = null;
    public String customTrack09 = null;
    public String customTrack10 = null;

    /**
     * build() is package-private, so only this package, for example CyTracker, turns the fields
     * into a map. A new library builder is made on each call, so the map reflects the fields as
     * they are at that moment.
     */
    @Override
    Map<String, Object> build() {
        WelteniaTrackerBuilders.CustomTrackBuilder builder = new WelteniaTrackerBuilders.CustomTrackBuilder();
        if (!isEmpty(this.customTrack01)) {
            builder.setCustom1Value(this.customTrack01);
        }
        if (!isEmpty(this.customTrack02)) {
            builder.setCustom2Value(this.customTrack02);
        }
        if (!isEmpty(this.customTrack03)) {
            builder.setCustom3Value(this.customTrack03);
        }
        if (!isEmpty(this.customTrack04)) {
            builder.setCustom4Value(this.customTrack04);
        }
        if (!isEmpty(this.customTrack05)) {
            builder.setCustom5Value(this.customTrack05);
        }
        if (!isEmpty(this.customTrack06)) {
            builder.setCustom6Value(this.customTrack06);
        }
        if (!isEmpty(this.customTrack07)) {
            builder.setCustom7Value(this.customTrack07);
        }
        if (!isEmpty(this.customTrack08)) {
            builder.setCustom8Value(this.customTrack08);
        }
        if (!isEmpty(this.customTrack09)) {
            builder.setCustom9Value(this.customTrack09);
        }
        if (!isEmpty(this.customTrack10)) {
            builder.setCustom10Value(this.customTrack10);
        }
        // If all ten fields are empty, no setter is called and the map is whatever the library
        // builder yields with nothing set.
        return builder.build();
    }
}

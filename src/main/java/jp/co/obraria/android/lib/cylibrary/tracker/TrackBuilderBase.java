/*
 * Base for builders that turn their set values into a parameter map through build(), plus a
 * null-or-empty string check.
 */
package jp.co.obraria.android.lib.cylibrary.tracker;

import java.util.Map;

/**
 * 計測用パラメータ構築クラスの基底クラス.
 */
public abstract class TrackBuilderBase {
    /**
     * 設定された値から送信用パラメータを構築します.
     */
    abstract Map<String, Object> build();

    /**
     * null または空文字列のときtrueを返します.
     */
    boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}

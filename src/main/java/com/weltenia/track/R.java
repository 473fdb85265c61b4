package com.weltenia.track;

public final class R {
    private R() {}
}

package com.norverio.appwebview;

public final class R {
    private R() {}
}

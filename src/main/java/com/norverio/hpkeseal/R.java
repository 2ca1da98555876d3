package com.norverio.hpkeseal;

public final class R {
    private R() {}
}

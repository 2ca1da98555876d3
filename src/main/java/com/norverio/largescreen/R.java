package com.norverio.largescreen;

public final class R {
    private R() {}
}

package com.norverio.e2elink;

public final class R {
    private R() {}
}

package com.norverio.pasteimage;

public final class R {
    private R() {}
}

package com.galreto;

public final class R {
    private R() {}
}

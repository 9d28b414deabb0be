package com.syrenor.libs.billing;

public final class R {

    private R() {

    }

}

package com.allalin.articlelibrary.util.categories;

import java.util.UUID;

public final class TWXUUID {

    public static String UUIDString() {
        return UUID.randomUUID().toString();
    }
}

// Stand-in for authlib's Property (not served here): a named, optionally signed profile value.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}

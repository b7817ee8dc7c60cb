package com.mivalor.strayskins.skin;

/**
 * Mojang 外观上下文。
 */
public record MojangContext(
    String name,
    String argument
) {}

/*
 * The two arm models. fromName matches case-insensitively with Locale.ROOT, so the lowercasing
 * does not depend on the default locale.
 */
package com.mivalor.strayskins.skin;

import java.util.Locale;

/**
 * 皮肤手臂模型：宽型 CLASSIC / 窄型 SLIM。
 */
public enum SkinVariant {
    CLASSIC,
    SLIM;

    /** 按 Mojang metadata.model 名称取模型（"slim"、"classic"/"default"），未知返回 null。 */
    public static SkinVariant fromName(String name) {
        if (name == null) return null;
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "slim" -> SLIM;
            case "classic", "default" -> CLASSIC;
            default -> null;
        };
    }
}

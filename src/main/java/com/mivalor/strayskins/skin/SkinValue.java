package com.mivalor.strayskins.skin;

import com.mojang.authlib.properties.Property;

/**
 * 已应用外观：来源 provider、参数 argument、手臂模型 variant 与 textures 属性 value。
 */
public record SkinValue(
    String provider,
    String argument,
    SkinVariant variant,
    Property value
) {
    /** 无外观：provider 为 "empty"，其余为 null。 */
    public static final SkinValue EMPTY = new SkinValue("empty", null, null, null);
}

/*
 * Reads and replaces the textures property of a GameProfile and pushes the change to clients.
 * getPlayerSkin and getSkinUrl read a profile, and applyRestoredSkin builds a replacement profile.
 * refreshPlayer resends whatever profile the player currently holds, so a new profile must be set
 * on the player before calling it.
 */
package com.mivalor.strayskins.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public final class PlayerUtils {

    private PlayerUtils() {
    }

    /** 玩家档案的 textures 属性，没有时返回 null。 */
    public static Property getPlayerSkin(GameProfile profile) {
        // The first textures value in the multimap's order is returned and any others are ignored.
        // An empty collection falls through to null.
        for (Property property : profile.properties().get("textures")) {
            return property;
        }
        return null;
    }

    /** textures 中 SKIN 的 url 与手臂模型（无 metadata.model 时为 CLASSIC）；没有 SKIN 时返回 null。 */
    public static Pair<String, SkinVariant> getSkinUrl(Property property) {
        JsonObject json = JsonUtils.skinPropertyToJson(property);
        if (json == null || !json.has("textures")) return null;
        JsonObject textures = json.getAsJsonObject("textures");
        // SKIN and its url must both exist, so a cape-only property gives null.
        if (!textures.has("SKIN") || !textures.getAsJsonObject("SKIN").has("url")) return null;
        JsonObject skin = textures.getAsJsonObject("SKIN");
        // CLASSIC stays when metadata.model is absent and also when fromName rejects it, for
        // example a model of "wide".
        SkinVariant variant = SkinVariant.CLASSIC;
        if (skin.has("metadata") && skin.getAsJsonObject("metadata").has("model")) {
            SkinVariant fromModel = SkinVariant.fromName(skin.getAsJsonObject("metadata").get("model").getAsString());
            if (fromModel != null) variant = fromModel;
        }
        return Pair.of(skin.get("url").getAsString(), variant);
    }

    /** 同 id、同名的新档案，textures 属性换成给定值（为 null 时移除）。 */
    public static GameProfile applyRestoredSkin(GameProfile profile, Property textures) {
        // The properties are copied into a new LinkedHashMultimap, so the original profile is not
        // modified and the other properties keep their order.
        Multimap<String, Property> properties = LinkedHashMultimap.create(profile.properties());
        properties.removeAll("textures");
        if (textures != null) {
            properties.put("textures", textures);
        }
        return new GameProfile(profile.id(), profile.name(), new PropertyMap(properties));
    }

    /** 把玩家的新档案告知所有客户端：先从玩家列表移除，再重新加入。 */
    public static void refreshPlayer(ServerPlayer player) {
        PlayerList playerList = player.level().getServer().getPlayerList();
        // Removing the entry first and then re-adding it with an initializing update makes clients
        // rebuild the entry from the player's current profile, including its textures.
        playerList.broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getGameProfile().id())));
        playerList.broadcastAll(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
    }
}

// Stand-in for the fake-player mod's player class: a server player with a connection that goes nowhere.
package com.mivalor.fakeplayer.patches;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class FakePlayerEntity extends ServerPlayer {
    public FakePlayerEntity(ServerLevel level, GameProfile profile) {
        super(level, profile);
        new ServerGamePacketListenerImpl(this, packet -> { });
    }
}

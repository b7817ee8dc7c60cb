/*
 * Starts the host as an integrated game and as a dedicated server and runs the same checks on
 * each. The help command must answer, and the joined player must implement PlayerAccessor, so the
 * mixin was applied. Both image payload types must already be registered, so registering them
 * again throws IllegalArgumentException.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mivalor.strayskins.mixin.PlayerAccessor;
import com.mivalor.strayskins.network.SkinPackets;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.junit.jupiter.api.Test;

/** The host loads the mod as an integrated game and as a dedicated server (S1). */
class StartTest extends HostHarness {

    private void assertStarted() throws Exception {
        host.join("Alex");
        run("Alex", "/strayskins help", "Commands:");
        assertInstanceOf(PlayerAccessor.class, host.player("Alex"));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.serverboundPlay()
                .register(SkinPackets.SkinImageRequestPayload.TYPE, SkinPackets.SkinImageRequestPayload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.clientboundPlay()
                .register(SkinPackets.SkinImagePayload.TYPE, SkinPackets.SkinImagePayload.CODEC));
    }

    @Test
    void integratedGame() throws Exception {
        start("Dev", null);
        assertStarted();
    }

    @Test
    void dedicatedServer() throws Exception {
        // A null user starts a dedicated server without a client.
        start(null, null);
        assertStarted();
    }
}

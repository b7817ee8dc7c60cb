// Stand-in for Fabric API's client lifecycle events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    /**
     * Unlike Fabric's events, this one has no invoker(); its listeners come from listeners().
     */
    public static final Event<ClientStarted> CLIENT_STARTED = Event.create();

    private ClientLifecycleEvents() {}

    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }
}

// Stand-in for Minecraft's Entity: a level, a position and a removed flag.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private double x, y, z;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Takes no removal reason, unlike Minecraft's setRemoved, which takes a RemovalReason.
     */
    public void setRemoved() {
        removed = true;
    }

    public abstract Component getName();
}

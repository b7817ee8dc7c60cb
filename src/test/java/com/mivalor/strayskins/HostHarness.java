package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.mojang.MojangStandIn;

/** Runs the mod on the stand-in host in a temporary folder and collects what the players receive. */
public abstract class HostHarness {
    static {
        // The JVM reads its trust store once, at its first HTTPS call (the client start makes one): the Mojang
        // stand-in's key store, which that trust store names, must exist before.
        try {
            MojangStandIn.start(Files.createTempDirectory("accounts")).close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @TempDir
    protected Path dir;
    protected Host host;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /**
     * An integrated game whose local client is logged in as user (a dedicated server when user is null); Mojang is
     * the stand-in when accounts is set.
     */
    protected Host start(String user, Path accounts) throws Exception {
        if (host != null) host.close();
        host = new Host(dir.resolve("server"), user != null ? dir.resolve("game") : null, user, accounts, messages::add);
        return host;
    }

    /** A file under the server's strayskins folder. */
    protected Path mod(String path) {
        return dir.resolve("server/strayskins").resolve(path);
    }

    protected Path png(String path, int width, int height, int argb) throws Exception {
        return TestImages.png(mod(path), width, height, argb);
    }

    @AfterEach
    void stopHost() {
        if (host == null) return;
        // The host's work still under way (a join's upload and welcome on the server thread, the client start's skin
        // download on the common pool) writes under dir, which is deleted only once it is done.
        host.server.executeBlocking(() -> {});
        ForkJoinPool.commonPool().awaitQuiescence(15, TimeUnit.SECONDS);
        host.server.executeBlocking(() -> {});
        host.close();
    }

    /** The player types the command; returns the first message it then receives that contains expected. */
    protected String run(String player, String command, String expected) throws InterruptedException {
        messages.clear();
        host.command(player, command);
        return await(player, expected);
    }

    protected String await(String player, String expected) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String message = messages.poll(50, TimeUnit.MILLISECONDS);
            if (message == null) continue;
            if (message.startsWith("[" + player + "] ") && message.contains(expected)) return message;
            seen.add(message);
        }
        return fail("No message to " + player + " with \"" + expected + "\"; got " + seen);
    }

    /** Waits until the condition holds, up to 15 s. */
    protected static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Condition not met in time");
            Thread.sleep(20);
        }
    }
}

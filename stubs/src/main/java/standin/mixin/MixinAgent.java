// Stand-in for Fabric Loader's Mixin set-up: a java agent that boots the real Mixin library and
// applies the mixin configs named by every fabric.mod.json on the class path to classes as they load.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final String[] SKIPPED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "standin.mixin."
    };

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Mixin logs INFO to System.out, which would corrupt Surefire's channel during start-up.
        PrintStream out = System.out;
        System.setOut(System.err);
        try {
            MixinBootstrap.init();
            // The side is always CLIENT here, whereas Fabric Loader sets it from the environment
            // it was launched in, client or server.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Enumeration<URL> mods = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                addConfigs(mods.nextElement());
            }
            StandInMixinService service = (StandInMixinService) MixinService.getService();
            service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = service.createTransformer();
            // Prepares Mixin (selects and reads the configs) now rather than while the first class loads.
            transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinAgent.class.getName());
            inst.addTransformer(new Transformer(transformer));
        } finally {
            System.setOut(out);
        }
    }

    private static void addConfigs(URL modJson) throws Exception {
        try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            if (!mod.has("mixins")) return;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // An object entry's "environment" field is never read, so every listed config is
                // added; Fabric Loader adds a config only when that field matches the running
                // side.
                String config = entry.isJsonObject()
                        ? entry.getAsJsonObject().get("config").getAsString()
                        : entry.getAsString();
                Mixins.addConfiguration(config);
            }
        }
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer mixin;

        Transformer(IMixinTransformer mixin) { this.mixin = mixin; }

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (internalName == null || redefined != null) return null;
            String name = internalName.replace('/', '.');
            for (String prefix : SKIPPED) {
                if (name.startsWith(prefix)) return null;
            }
            try {
                byte[] result = mixin.transformClassBytes(name, name, bytes);
                return result == bytes ? null : result;
            } catch (Throwable t) {
                // The JVM would swallow this and define the class untransformed.
                System.err.println("[StandIn Mixin] failed to transform " + name);
                t.printStackTrace();
                return null;
            }
        }
    }
}

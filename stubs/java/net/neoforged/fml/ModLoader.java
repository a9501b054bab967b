// Stand-in for NeoForge's ModLoader: posts an event on every mod's bus.
package net.neoforged.fml;

import net.neoforged.bus.api.Event;

public final class ModLoader {
    private ModLoader() {
    }

    public static void postEvent(Event event) {
        ModList.get().getSortedMods().forEach(mod -> mod.getEventBus().post(event));
    }
}

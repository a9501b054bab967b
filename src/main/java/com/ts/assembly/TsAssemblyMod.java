/*
 * Client-only entry point: its constructor registers the CLIENT config spec with its container,
 * and a static mod-bus handler adds a new RuleTileReloadListener when reload listeners are
 * registered, so the listener takes part in the resource reloads that follow.
 */
package com.ts.assembly;

import com.ts.assembly.client.config.TsAssemblyClientConfig;
import com.ts.assembly.client.reload.RuleTileReloadListener;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers the client config, and the rule-tile reload listener on the
 * mod bus.
 */
@Mod(value = "tsassembly", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "tsassembly", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class TsAssemblyMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("TsAssembly");

    /**
     * The container is the only parameter; the host fills it with this mod's own.
     */
    public TsAssemblyMod(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, TsAssemblyClientConfig.SPEC);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new RuleTileReloadListener());
    }
}

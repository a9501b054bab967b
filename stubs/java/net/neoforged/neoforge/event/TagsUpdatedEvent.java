// Stand-in for NeoForge's TagsUpdatedEvent: posted on the game bus once a world's tags are bound.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}

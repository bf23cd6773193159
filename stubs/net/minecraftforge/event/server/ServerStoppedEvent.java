package net.minecraftforge.event.server;

/** Stand-in for Forge's event posted once the server has stopped. */
public class ServerStoppedEvent {
}

/* Stand-in for the Paper server (io.papermc.paper.antixray), written for this project's tests and console; not the real server. */
package io.papermc.paper.antixray;

/** A level's chunk-packet block controller while Paper's anti-xray is off; it changes no packet. */
public class ChunkPacketBlockController {}

/* Stand-in for the Paper server (io.papermc.paper.antixray), written for this project's tests and console; not the real server. */
package io.papermc.paper.antixray;

/** The controller of a level whose anticheat.anti-xray is enabled; only its class is read here, no packet is changed. */
public class ChunkPacketBlockControllerAntiXray extends ChunkPacketBlockController {}

/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network.protocol.configuration;

import java.util.List;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;

/** The configuration phase's clientbound ids; the stand-in never enters that phase, so the types carry no class. */
public final class ConfigurationProtocols {
  private ConfigurationProtocols() {}

  public static final ProtocolInfo.Template CLIENTBOUND_TEMPLATE = new ProtocolInfo.Template(List.of(
      PacketType.of("disconnect", null, null), PacketType.of("finish_configuration", null, null),
      PacketType.of("keep_alive", null, null), PacketType.of("registry_data", null, null)));
}

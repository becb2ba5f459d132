/* Stand-in for Vystorm Core's packages service (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.VystormCore;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Core's packet view and client blocks: hooks every player's connection as he joins. */
public final class PackageService implements Listener {
  private final ClientBlocks clientBlocks = new ClientBlocks();
  private final PacketView view;

  public PackageService(VystormCore core) {
    view = new PacketView(core.getLogger(), clientBlocks);
    Bukkit.getPluginManager().registerEvents(this, core);
    for (Player p : Bukkit.getOnlinePlayers()) view.attach(p);
    CoreApi.offer("packet-view");
    CoreApi.offer("client-blocks");
  }

  /** Last, so the join handlers of the plug-ins have seen the player; his chunks follow in later ticks. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent e) {
    view.attach(e.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent e) {
    view.detach(e.getPlayer().getUniqueId());
    clientBlocks.reset(e.getPlayer().getUniqueId());
  }

  public PacketViewInterface packetView() {
    return view;
  }

  /** The client blocks, with {@link ClientBlocks#place} for Core's own parts. */
  public ClientBlocks clientBlocks() {
    return clientBlocks;
  }

  public void stop() {
    view.stop();
  }
}

/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import org.bukkit.craftbukkit.Console;

/**
 * A player's network connection: an embedded netty channel whose pipeline holds, from the head, the
 * {@code encoder} (packet -> one buffer {@code [varint id][body]}, written inside the write call) and the
 * {@code unbundler} (a bundle -> its parts). What leaves the channel is decoded by the client view.
 */
public class Connection {
  public final EmbeddedChannel channel = new EmbeddedChannel();
  /** What the player's client holds, built from the bytes that left the channel. */
  public final ClientView client = new ClientView();
  private volatile ServerCommonPacketListenerImpl listener;

  public Connection() {
    channel.pipeline().addLast("encoder", new Encoder()).addLast("unbundler", new Unbundler());
  }

  public ServerCommonPacketListenerImpl getPacketListener() { return listener; }

  public void setListener(ServerCommonPacketListenerImpl listener) { this.listener = listener; }

  /** Writes and flushes a packet through the pipeline; callable from any thread. */
  public void send(Packet packet) {
    synchronized (channel) {
      if (!channel.isOpen()) return;
      channel.writeAndFlush(packet).addListener(f -> {
        if (!f.isSuccess()) Console.print("[WARN] sending " + packet.getClass().getSimpleName() + " failed: " + f.cause());
      });
    }
  }

  /** Runs the channel's pending and due scheduled tasks, then hands the bytes that left it to the client view. */
  public void tick() {
    synchronized (channel) {
      channel.runPendingTasks();
      channel.runScheduledPendingTasks();
      for (Object out; (out = channel.readOutbound()) != null; ) {
        try {
          if (out instanceof ByteBuf b) client.receive(b);
          else Console.print("[WARN] a " + out.getClass().getSimpleName() + " left the channel unencoded");
        } finally {
          io.netty.util.ReferenceCountUtil.release(out);
        }
      }
    }
  }

  public void close() {
    synchronized (channel) {
      tick();
      channel.close();
    }
  }

  /** Packet -> {@code [varint id][STREAM_CODEC body]}, with the play ids of {@link GameProtocols}. */
  static final class Encoder extends ChannelOutboundHandlerAdapter {
    @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
      if (!(msg instanceof Packet p)) {
        ctx.write(msg, promise);
        return;
      }
      int id = GameProtocols.CLIENTBOUND_TEMPLATE.id(p);
      if (id < 0) {
        promise.tryFailure(new IllegalStateException("no packet id for " + p.getClass().getName()));
        return;
      }
      FriendlyByteBuf buf = new FriendlyByteBuf(ctx.alloc().buffer());
      try {
        buf.writeVarInt(id);
        p.write(buf);
      } catch (RuntimeException e) {
        buf.release();
        promise.tryFailure(e);
        return;
      }
      ctx.write(buf.unwrap(), promise);
    }
  }

  /** Writes a bundle's parts one by one, the last one with the bundle's promise. */
  static final class Unbundler extends ChannelOutboundHandlerAdapter {
    @Override public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
      if (!(msg instanceof BundlePacket b)) {
        ctx.write(msg, promise);
        return;
      }
      java.util.List<Packet> parts = new java.util.ArrayList<>();
      b.subPackets().forEach(parts::add);
      for (int i = 0; i < parts.size(); i++) ctx.write(parts.get(i), i == parts.size() - 1 ? promise : ctx.voidPromise());
      if (parts.isEmpty()) promise.trySuccess();
    }
  }
}

/*
 * Hooks one viewer's connection to hide and rewrite outgoing packets. Going toward the socket, the
 * object side sees each packet object first. It works out which world the packet belongs to, may
 * hold chunk packets in a FIFO queue until the rules stop needing that or a deadline passes, and
 * lets the rules drop, tag, unbundle or pass the packet. A tagged packet is written while the
 * pending field is set, so the byte side, reached on the same call stack after encoding, can match
 * the tag by packet id and rewrite the bytes. The held queue, pending, arriving and drainScheduled
 * are only changed from handlers, drains and tasks that run on the channel's event loop.
 */
package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.Engine;
import at.pelnolin.vystormantixray.Viewer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.UUID;

/**
 * Two handlers in a connection's pipeline: the object side sees the packet objects before
 * the encoder and lets the rules decide on them, the byte side sees the encoded bytes and
 * rewrites the packets the object side tagged. Both run on the channel's event loop.
 */
public final class Tap {
    /**
     * Any handler found under these two names is treated as an older tap and removed by install().
     */
    public static final String OBJECT = "vystorm_antixray_object";
    public static final String BYTES = "vystorm_antixray_bytes";
    // names of the vanilla handlers the tap positions itself against
    static final String ENCODER = "encoder";
    static final String UNBUNDLER = "unbundler";

    /** A packet the object side holds back. {@code deadline} is nanoTime, 0 = no deadline;
     *  {@code own} marks packets this tap made itself, written without passing the filter. */
    private record Held(Object msg, ChannelPromise promise, long deadline, java.util.UUID world,
            boolean own) {
        /** a packet from the pipeline, not one of our own */
        Held(Object msg, ChannelPromise promise, long deadline, java.util.UUID world) {
            this(msg, promise, deadline, world, false);
        }
    }

    /** what the object side hands the byte side: the filter kind, and the world of the packet */
    private record Tag(Filter.Kind kind, java.util.UUID world) {}

    private final Rules rules;
    private final Engine engine;
    final Viewer viewer;
    /**
     * pending is cleared in a finally right after the write that set it, so a tag never applies to
     * a later, unrelated write.
     */
    private Tag pending; // set by the object side while it writes a tagged packet, read by the byte side
    // packets held back, in arrival order; drained in that order once they need no more
    // holding or their deadline passes
    private final java.util.ArrayDeque<Held> held = new java.util.ArrayDeque<>();
    /**
     * Keeps at most one drain task queued at a time; the task resets it before draining.
     */
    private boolean drainScheduled;
    /** The world the packets written so far lead the viewer to; starts at the viewer's current world. */
    private java.util.UUID arriving;

    final ObjectSide objectSide = new ObjectSide();
    final ByteSide byteSide = new ByteSide();
    /**
     * Set only while repairOrder() removes and re-adds the object side.
     */
    private boolean moving;

    private Tap(Rules rules, Engine engine, Viewer viewer) {
        this.rules = rules;
        this.engine = engine;
        this.viewer = viewer;
        // The world follows only the packets written, so it can run ahead of the viewer's state.
        this.arriving = viewer.state.world();
    }

    /**
     * Install the handlers into the connection's pipeline on its event loop.
     * @return why the tap cannot be attached, or null; failures of the install itself
     *         go to {@code onFailure}
     */
    public static String attach(Rules rules, Engine engine, Viewer viewer, Channel ch, java.util.function.Consumer<String> onFailure) {
        // This first check runs on the caller's thread and is the only failure returned directly.
        var names = ch.pipeline().names();
        if (!names.contains(ENCODER)) {
            return "no encoder in the connection " + names;
        }
        Tap t = new Tap(rules, engine, viewer);
        Runnable install = () -> {
            String why;
            try {
                why = t.install(ch.pipeline());
            } catch (RuntimeException e) {
                // an exception during the install counts as a refusal
                why = e.toString();
            }
            if (why != null) {
                // awaitingAttach stays true until a later install succeeds.
                viewer.awaitingAttach = true;
                onFailure.accept(why);
            } else viewer.awaitingAttach = false;
        };
        // Pipeline changes are made on the event loop: run inline when already there, otherwise
        // queued.
        if (ch.eventLoop().inEventLoop()) install.run();
        else ch.eventLoop().execute(install);
        // Null only means the install was started; its outcome arrives through onFailure or
        // awaitingAttach.
        return null;
    }

    /**
     * Put the handlers into the pipeline, replacing older ones of ours.
     * @return null when installed, else the reason it failed
     */
    private String install(ChannelPipeline p) {
        // Checked again because the install may run later on the loop than attach() did its check.
        if (p.get(ENCODER) == null) return "no encoder in the connection " + p.names();
        ChannelHandler oldObject = p.get(OBJECT);
        ChannelHandler oldBytes = p.get(BYTES);
        // the packets an older tap still holds move over to this one
        if (oldObject instanceof ObjectSide os && os.tap() != this) {
            // Older held packets keep their order and move into this tap's queue.
            held.addAll(os.tap().held);
            os.tap().held.clear();
        }
        // Removal failures are ignored so the new handlers are still added.
        if (oldObject != null) try { p.remove(oldObject); } catch (RuntimeException ignored) {}
        if (oldBytes != null) try { p.remove(oldBytes); } catch (RuntimeException ignored) {}
        // the byte side goes before the encoder, the object side after it
        try {
            p.addBefore(ENCODER, BYTES, byteSide);
            p.addAfter(ENCODER, OBJECT, objectSide);
        } catch (RuntimeException failure) {
            // what went in is taken back out
            if (p.get(OBJECT) == objectSide) try { p.remove(objectSide); } catch (RuntimeException ignored) {}
            if (p.get(BYTES) == byteSide) try { p.remove(byteSide); } catch (RuntimeException ignored) {}
            // the held packets are failed
            releaseHeld();
            return "the handlers could not be added (" + failure + ")";
        }
        // the object side must stand before the unbundler
        repairOrder(p);
        // packets taken over from an older tap need draining
        if (!held.isEmpty()) schedule(p.context(objectSide));
        // client block answers are applied on the channel's event loop
        io.netty.channel.EventLoop loop = p.channel().eventLoop();
        // Answers may be posted from any thread; each batch is handed to the loop, so answer()
        // runs there.
        viewer.cells.poster(answers -> loop.execute(() -> answer(answers)));
        return null;
    }

    /** Apply the client block answers and write the resulting packets. Runs on the loop. */
    void answer(at.pelnolin.vystormantixray.mask.ClientCells.Answers answers) {
        ChannelHandlerContext ctx;
        // Failing to read the context, or finding it removed, drops the answers without a warning.
        try { ctx = objectSide.ctx(); } catch (RuntimeException gone) { return; }
        if (ctx == null || ctx.isRemoved()) { return; }
        java.util.List<Object> out;
        try { out = rules.answer(viewer, answers); }
        catch (RuntimeException e) {
            engine.warn("client blocks", "Anti-xray: applying the client block answers for "
                    + viewer.name + " failed: " + e);
            return;
        }
        if (out.isEmpty()) return;
        // On a dead channel each produced packet is released instead of written.
        if (!ctx.channel().isActive()) {
            for (Object o : out) io.netty.util.ReferenceCountUtil.release(o);
            return;
        }

        if (!held.isEmpty()) {
            // they queue behind the held packets, keeping the order
            for (Object o : out) held.add(new Held(o, ctx.newPromise(), 0, answers.world(), true));
            schedule(ctx);
            return;
        }
        // Nobody waits on these writes, so a void promise is used and one flush follows the loop.
        for (Object o : out) ctx.write(o, ctx.voidPromise());
        ctx.flush();
    }

    /** Remove the handlers from the connection, writing out what they held. */
    public static void detach(Channel ch) {
        Runnable r = () -> {
            var p = ch.pipeline();
            var oc = p.context(OBJECT);
            // The held packets are written while the byte side is still in place; removing the
            // object side afterwards finds an empty queue.
            if (oc != null && oc.handler() instanceof ObjectSide os) os.tap().flushHeld(oc);
            for (String n : java.util.List.of(OBJECT, BYTES))
                try { if (p.get(n) != null) p.remove(n); } catch (RuntimeException ignored) {}
        };
        if (ch.eventLoop().inEventLoop()) r.run();
        else ch.eventLoop().execute(r);
    }

    /**
     * Move the object side right before the unbundler if the unbundler stands on the
     * head side of it.
     * @return whether anything moved
     */
    boolean repairOrder(ChannelPipeline p) {
        var names = p.names();
        // Indices count from head to tail. Names [.., unbundler at 3, object at 5] trigger the
        // move and end as object directly before unbundler; unbundler at 7 and object at 5 is left
        // alone.
        int obj = names.indexOf(OBJECT), unb = names.indexOf(UNBUNDLER);
        if (obj < 0 || unb < 0 || unb > obj) return false; // not there, or already correct
        if (p.get(OBJECT) != objectSide) return false; // the handler at our name is not ours
        moving = true; // keeps handlerRemoved from writing out the held packets
        try {
            p.remove(objectSide);
            p.addBefore(UNBUNDLER, OBJECT, objectSide);
        } finally {
            moving = false;
        }
        // the context changed: the drain is re-armed on the new one
        if (!held.isEmpty()) {
            // The queued drain holds the old context, so the flag is reset to arm a new task on
            // the current context.
            drainScheduled = false;
            schedule(p.context(objectSide));
        }
        return true;
    }

    /** whether the unbundler stands on the tail side of the object side */
    static boolean unbundlerOnTailSide(ChannelPipeline p) {
        var names = p.names();
        int obj = names.indexOf(OBJECT), unb = names.indexOf(UNBUNDLER);
        // False when the object side is absent.
        return obj >= 0 && unb > obj;
    }

    /**
     * The object side: sees the packet objects before they are encoded, holds chunks that
     * must wait and passes the rest through the filter.
     */
    @ChannelHandler.Sharable
    final class ObjectSide extends io.netty.channel.ChannelOutboundHandlerAdapter {
        /**
         * Volatile, so a read from any thread sees the context last set by handlerAdded.
         */
        private volatile ChannelHandlerContext ctx;
        Tap tap() { return Tap.this; }
        ChannelHandlerContext ctx() { return ctx; }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            // kept for writes that come from outside the pipeline, like the answers
            this.ctx = ctx;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            // a packet belongs to the world the packets before it led to; one that names a
            // new world sets it for the packets after it
            java.util.UUID world = arriving;
            try {
                // A null world leaves arriving unchanged. The packet that names a new world still
                // counts for the old one: with arriving A, a packet naming B is filed under A, and
                // the next packet under B.
                UUID next = rules.worldOf(viewer, msg);
                if (next != null) arriving = next;
            } catch (RuntimeException e) {
                engine.warn("world", "Anti-xray: the world of a " + msg.getClass().getSimpleName()
                        + " could not be read: " + e);
            }
            boolean hold;
            // A holdNanos of 0 or less turns holding off entirely.
            try { hold = engine.holdNanos > 0 && rules.mustHold(viewer, msg, world); }
            catch (RuntimeException e) { engine.warn("hold", "Anti-xray: the hold check failed (" + e + "); the chunk goes out masked without waiting"); hold = false; }
            long deadline = 0;
            if (hold) {
                // chunkPos gives the chunk x at index 0 and z at index 1.
                int[] p = rules.chunkPos(msg);
                engine.want(world, p[0], p[1]); // ask for the chunk's data
                deadline = System.nanoTime() + engine.holdNanos;
                engine.stats.inc("chunksHeld");
            }
            // nothing overtakes the held packets
            if (held.isEmpty() && deadline == 0) {
                process(ctx, msg, promise, world, true);
                return;
            }
            // Packets without a deadline also queue here while anything is held, so they cannot
            // pass it.
            held.add(new Held(msg, promise, deadline, world));
            schedule(ctx);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            // a move within repairOrder keeps the held packets
            if (!moving) flushHeld(ctx);
        }

        @Override
        public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
            releaseHeld(); // the held packets are failed on close
            super.close(ctx, promise);
        }
    }

    /**
     * One packet through the filter: the viewer's world is followed, the filter decides,
     * and the packet is dropped, tagged for the byte side, handed to the unbundler or
     * written as decided.
     * @param canRewrite whether the byte side is there to rewrite tagged packets
     * @return the context to write the next packet on - a new one if the object side
     *   was moved
     */
    private ChannelHandlerContext process(ChannelHandlerContext ctx, Object msg, ChannelPromise promise, java.util.UUID fallbackWorld, boolean canRewrite) {
        // passing() sees every packet, including ones the filter then drops.
        try { rules.passing(viewer, msg); }
        catch (RuntimeException e) { engine.warn("passing", "Anti-xray: following the world of " + viewer.name + " failed on " + msg.getClass().getSimpleName() + ": " + e); }
        Object d;
        // a throwing rule must not leak out of write(): the one packet is dropped
        try { d = rules.decide(viewer, msg); }
        catch (RuntimeException e) {
            engine.warn("filter", "Anti-xray: the packet filter failed on " + msg.getClass().getSimpleName()
                    + " (" + e + "); that packet was not sent");
            engine.stats.inc("dropped.filterError");
            d = Filter.DROP;
        }
        // A Kind means the packet must be rewritten as bytes; without the byte side that cannot
        // happen.
        if (d instanceof Filter.Kind && !canRewrite) {
            // no byte side to rewrite it: the packet is dropped
            engine.stats.inc("dropped.noByteSide");
            d = Filter.DROP;
        }
        if (d == Filter.DROP) {
            io.netty.util.ReferenceCountUtil.release(msg); // packet never reaches the encoder
            // The writer's promise succeeds even though nothing is sent.
            promise.trySuccess();
            return ctx;
        }
        if (d instanceof Filter.Kind k) {
            pending = new Tag(k, fallbackWorld);
            try {
                // The encoder and byte side run inside this call, which is when the byte side
                // reads pending.
                ctx.write(msg, promise);
            } finally {
                pending = null;
            }
        } else if (rules.isBundle(d) && unbundlerOnTailSide(ctx.pipeline())) {
            // the unbundler stands behind us: it is called directly with the bundle
            var unb = ctx.pipeline().get(UNBUNDLER);
            try {
                ((io.netty.channel.ChannelOutboundHandler) unb).write(ctx, d, promise);
            } catch (Exception e) {
                // A failing unbundler releases the bundle and fails the promise instead of
                // throwing out of write().
                io.netty.util.ReferenceCountUtil.release(d);
                promise.tryFailure(e);
            }
        } else {
            ctx.write(d, promise);
        }
        // a pipeline change may have moved the unbundler; after the repair the next
        // packet goes on the object side's new context
        if (rules.pipelineEvent(msg) && !ctx.isRemoved() && repairOrder(ctx.pipeline())) {
            engine.stats.inc("unbundlerMoved");
            return ctx.pipeline().context(objectSide);
        }
        return ctx;
    }

    /** Drain the held packets in 50 ms, unless a drain is already scheduled. */
    private void schedule(ChannelHandlerContext ctx) {
        if (drainScheduled) return;
        drainScheduled = true;
        // The delay is fixed at 50 ms whatever the deadlines are; drain re-checks each packet and
        // re-arms itself.
        ctx.executor().schedule(() -> {
            drainScheduled = false;
            drain(ctx);
        }, 50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Write the held packets in queue order until the first one that still has to wait
     *  before its deadline; the rest is drained again later. */
    private void drain(ChannelHandlerContext ctx) {
        if (ctx.isRemoved()) {
            // the object side was moved: continue on its current context
            ctx = ctx.pipeline().context(objectSide);
            if (ctx == null) return;
        }
        boolean wrote = false;
        while (!held.isEmpty()) {
            Held h = held.peek();
            // A packet before its deadline waits only while mustHold still says so; once the rules
            // no longer need it, it goes out early. A failing check counts as not holding.
            if (h.deadline != 0 && System.nanoTime() < h.deadline) {
                boolean still;
                try { still = rules.mustHold(viewer, h.msg, h.world); }
                catch (RuntimeException e) { still = false; }
                // Stopping at the first waiting packet keeps the order: ready packets behind it
                // wait too.
                if (still) break;
            }
            held.poll();
            // The hold time is now minus (deadline - holdNanos), the moment the packet was held:
            // with holdNanos at 2 s and 300 ms passed, it samples 300. Packets with deadline 0 are
            // not sampled.
            if (h.deadline != 0) engine.stats.sample("holdMillis",
                    Math.max(0, (System.nanoTime() - (h.deadline - engine.holdNanos)) / 1e6));
            // Only packets drained at or after their deadline count as timeouts.
            if (h.deadline != 0 && System.nanoTime() >= h.deadline)
                engine.stats.inc("holdTimeouts");
            if (!ctx.channel().isActive()) { // a dead channel refuses our writes
                io.netty.util.ReferenceCountUtil.release(h.msg);
                h.promise.tryFailure(new java.nio.channels.ClosedChannelException());
                continue;
            }
            // our own packets are written as they are; the others go through the filter
            if (h.own) {
                ctx.write(h.msg, h.promise);
            } else {
                // ctx is replaced because process may move the object side to a new context.
                ctx = process(ctx, h.msg, h.promise, h.world, true); // flushed once below
            }
            wrote = true;
        }
        // One flush covers every write of this drain.
        if (wrote) ctx.flush();
        // what still waits is drained again later
        if (!held.isEmpty()) schedule(ctx);
    }

    /** Write out every held packet now, whether it is ready or not. */
    void flushHeld(ChannelHandlerContext ctx) {
        if (held.isEmpty()) return;
        // On a dead channel everything held is failed and released instead of written.
        if (!ctx.channel().isActive()) { releaseHeld(); return; }
        // tagged packets can only be rewritten while our byte side is still there
        boolean bytesThere = ctx.pipeline().get(BYTES) == byteSide;
        while (!held.isEmpty()) {
            Held h = held.poll();
            try {
                if (h.own) { ctx.write(h.msg, h.promise); continue; }
                // If the byte side is gone, process drops tagged packets instead of writing them
                // unrewritten.
                ctx = process(ctx, h.msg, h.promise, h.world, bytesThere); // one flush total, below
            } catch (RuntimeException e) {
                // one failing packet must not strand the rest of the queue
                io.netty.util.ReferenceCountUtil.release(h.msg);
                h.promise.tryFailure(e);
            }
        }
        ctx.flush();
    }

    /**
     * Each held packet is released and its promise failed with ClosedChannelException; used on
     * close and after a failed install.
     */
    private void releaseHeld() {
        while (!held.isEmpty()) {
            Held h = held.poll();
            io.netty.util.ReferenceCountUtil.release(h.msg);
            h.promise.tryFailure(new java.nio.channels.ClosedChannelException());
        }
    }

    /**
     * The packet id, read as a VarInt at the start of the buffer without moving the reader
     * index; -1 if the buffer ends inside it or it runs longer than 5 bytes.
     */
    static int packetId(ByteBuf b) {
        // Each byte adds its low 7 bits at a higher position while its top bit is set. For bytes
        // 0x80 0x01, the first adds 0 and continues, the second adds 1 << 7, so the id is 128.
        int off = 0, n = 0;
        int start = b.readerIndex(), end = b.writerIndex();
        for (int i = 0; i < 5; i++, off++) {
            if (start + off >= end) return -1;
            int byt = b.getByte(start + off);
            n |= (byt & 0x7F) << (7 * i);
            if ((byt & 0x80) == 0) return n;
        }
        return -1; // invalid varint
    }

    /**
     * Sees encoded buffers on their way toward the socket and rewrites those of a kind the rules
     * name.
     */
    final class ByteSide extends io.netty.channel.ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (!(msg instanceof ByteBuf b)) {
                ctx.write(msg, promise);
                return;
            }
            // A null kind means the rules do not rewrite this packet id, so it passes unchanged.
            var kind = rules.kindOf(packetId(b));
            Tag t = pending;
            if (kind == null) {
                // A tag still pending while another packet is encoded is counted here and kept for
                // the next buffer.
                if (t != null) engine.stats.inc("bytes.otherBeforeTagged");
                ctx.write(msg, promise);
                return;
            }
            // Any buffer of a rewritable kind uses up the pending tag, whether or not the kinds
            // match.
            pending = null;
            // a tagged packet keeps the world the object side gave it; an untagged one is
            // only rewritten while filtering, for the viewer's current world
            final java.util.UUID world;
            // If the tag's kind differs from the buffer's kind, the buffer is treated as untagged.
            if (t != null && t.kind == kind) world = t.world;
            else if (!rules.filtering(viewer)) { ctx.write(msg, promise); return; }
            else { engine.stats.inc("bytes.untagged"); world = viewer.state.world(); }
            // The copy covers all readable bytes, packet id included, and leaves the buffer's
            // indices unchanged.
            byte[] whole = new byte[b.readableBytes()];
            b.getBytes(b.readerIndex(), whole);
            byte[] out;
            // a throwing rewrite must not leak out into the pipeline: the packet is dropped
            try { out = rules.rewrite(viewer, kind, whole, world); }
            catch (RuntimeException failure) {
                engine.warn("rewrite " + kind, "Anti-xray: rewriting a " + kind + " packet for "
                        + viewer.name + " failed (" + failure + "); that packet was not sent");
                engine.stats.inc("dropped.rewriteError");
                out = null;
            }
            // Getting back the same array means no change, so the original buffer goes on
            // untouched.
            if (out == whole) {
                ctx.write(msg, promise);
                return;
            }
            // The original buffer is released here because it is either replaced or dropped.
            b.release();
            if (out == null) {
                // A dropped packet still completes its promise as a success.
                promise.trySuccess();
                return;
            }
            // The rewritten bytes go into a new buffer from the channel's allocator, sized to the
            // output.
            ByteBuf nb = ctx.alloc().buffer(out.length);
            nb.writeBytes(out);
            ctx.write(nb, promise);
        }
    }
}

/*
 * Wraps the server's internal classes behind reflection, so the rest of the plugin works with
 * plain ints, doubles, lists and Bukkit types. The constructor, reached through load, resolves
 * packet classes, accessors, constructors and fields once and stores them in final fields.
 * Accessors then only invoke those handles through call, which turns reflective failures into
 * IllegalStateException. Packet ids are read at start-up from the protocol templates, and tables
 * builds per-state arrays from the live block state registry. A few handles are resolved lazily
 * and cached in volatile fields or a concurrent map, and encode and decode run packets through
 * their own stream codecs.
 */
package at.pelnolin.vystormantixray.platform;

import at.pelnolin.vystormantixray.mask.Terrain;
import at.pelnolin.vystormantixray.wire.BlockTables;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * The NMS boundary: classes, methods, fields and constructors are looked up
 * once at construction, so no lookup happens per packet.
 */
public final class Nms {

    /**
     * Package prefix shared by the game packet class names below; it is concatenated in the cls
     * lookups so each name carries only its simple part.
     */
    static final String P = "net.minecraft.network.protocol.game.";

    // Packet classes, used for dispatch.
    final Class<?> chunkPacket, lightPacket, sectionPacket, blockUpdate, blockEntityData, blockEvent,
            blockDestruction, levelEvent, sound, particles, addEntity, forgetChunk, playerInfoRemove,
            respawnPacket, loginPacket, startConfiguration, bundlePacket, packetBase;
    /**
     * Read the dimension key out of login and respawn packets and out of a level; worldByKey
     * compares the two by identity.
     */
    private final Method respawnInfo, loginInfo, spawnDimension, levelDimension;
    /**
     * subPackets and bundleCtor split a bundle into parts and rebuild one; bundle passes a List,
     * which fits the Iterable constructor parameter.
     */
    private final Method subPackets;
    private final Constructor<?> bundleCtor;
    /** Packet ids on the running server, read from its protocol template. */
    final int chunkId, lightId, sectionId;
    /** The highest clientbound id of the configuration protocol. */
    final int maxConfigurationId;

    private final Method chunkPacketX, chunkPacketZ;
    private final Method blockUpdatePos, blockUpdateStateOf;
    private final Method blockEntityPos, blockEventPos, blockDestructionPos, levelEventPos, levelEventGlobal;
    private final Method soundX, soundY, soundZ, particleX, particleY, particleZ;
    private final Method addEntityX, addEntityY, addEntityZ, addEntityId;
    private final Method forgetPos, chunkPosX, chunkPosZ, profileIds;
    private final Method posX, posY, posZ;
    /**
     * Handles reached from Bukkit objects: getHandle on the craft world and player, the chunk
     * cache, sections, lighting, block entities, and the handles for the optional connection-list
     * route.
     */
    private final Method worldHandle, playerHandle, serverConnection, chunkNow, getSection, lightEngine,
            blockEntities, updatePacket, sectionPosOf, minecraftServer, connections, packetListener;
    private final Method send;
    /**
     * connection is ServerPlayer's packet listener, and connectionInner is that listener's
     * Connection field; connectionInner stays null when no public field exists, and channel then
     * takes the list route.
     */
    private final Field connection, channelField, connectionInner;
    /**
     * Constructors used only by the packet-building methods; shortSet builds a fresh fastutil set
     * for each section update.
     */
    private final Constructor<?> sectionUpdateCtor, lightUpdateCtor, chunkPacketCtor, chunkPosCtor,
            shortSet;
    private final Method shortSetAdd;
    // State tables, read off the live block state registry.
    private final Object stateRegistry;
    /**
     * Registry handles used by tables, blockUpdate, data and the id readers; registryId is static
     * on Block, so it is always invoked with a null target.
     */
    private final Method registrySize, registryById, registryId, isAir, fluidState, fluidEmpty, defaultState;
    private final Class<?> blocks;
    private final Method chunkSource;
    /**
     * Null when the terrain read succeeded, else its failure; the tables then
     * carry no terrain data.
     */
    public volatile String terrainProblem;

    /**
     * Any missing class, method or required field aborts construction with a
     * ReflectiveOperationException, so a built instance has every non-optional handle set.
     */
    private Nms() throws ReflectiveOperationException {
        chunkPacket = cls(P + "ClientboundLevelChunkWithLightPacket");
        lightPacket = cls(P + "ClientboundLightUpdatePacket");
        sectionPacket = cls(P + "ClientboundSectionBlocksUpdatePacket");
        blockUpdate = cls(P + "ClientboundBlockUpdatePacket");
        blockEntityData = cls(P + "ClientboundBlockEntityDataPacket");
        blockEvent = cls(P + "ClientboundBlockEventPacket");
        blockDestruction = cls(P + "ClientboundBlockDestructionPacket");
        levelEvent = cls(P + "ClientboundLevelEventPacket");
        sound = cls(P + "ClientboundSoundPacket");
        particles = cls(P + "ClientboundLevelParticlesPacket");
        addEntity = cls(P + "ClientboundAddEntityPacket");
        forgetChunk = cls(P + "ClientboundForgetLevelChunkPacket");
        playerInfoRemove = cls(P + "ClientboundPlayerInfoRemovePacket");
        respawnPacket = cls(P + "ClientboundRespawnPacket");
        loginPacket = cls(P + "ClientboundLoginPacket");
        startConfiguration = cls(P + "ClientboundStartConfigurationPacket");
        bundlePacket = cls(P + "ClientboundBundlePacket");
        packetBase = cls("net.minecraft.network.protocol.Packet");
        // Both packet types expose spawn info under the same method name but on different classes,
        // so each needs its own Method.
        respawnInfo = respawnPacket.getMethod("commonPlayerSpawnInfo");
        loginInfo = loginPacket.getMethod("commonPlayerSpawnInfo");
        spawnDimension = cls("net.minecraft.network.protocol.game.CommonPlayerSpawnInfo").getMethod("dimension");
        levelDimension = cls("net.minecraft.world.level.Level").getMethod("dimension");
        subPackets = cls("net.minecraft.network.protocol.BundlePacket").getMethod("subPackets");
        bundleCtor = bundlePacket.getConstructor(Iterable.class);

        // The ids come from the running server's clientbound templates rather than constants, so
        // they match whatever the server registers.
        var play = clientboundIds("net.minecraft.network.protocol.game.GameProtocols");
        chunkId = id(play, "level_chunk_with_light");
        lightId = id(play, "light_update");
        sectionId = id(play, "section_blocks_update");
        // Starts at -1 so the result is the largest configuration id seen; clientboundIds throws
        // on an empty map, so -1 never survives into the field.
        int max = -1;
        for (int configId : clientboundIds("net.minecraft.network.protocol.configuration.ConfigurationProtocols").values()) max = Math.max(max, configId);
        maxConfigurationId = max;

        // method tries each name in turn, so either the getter-style or the short accessor name is
        // accepted.
        chunkPacketX = method(chunkPacket, "getX", "x");
        chunkPacketZ = method(chunkPacket, "getZ", "z");
        blockUpdatePos = blockUpdate.getMethod("getPos");
        blockUpdateStateOf = blockUpdate.getMethod("getBlockState");
        blockEntityPos = blockEntityData.getMethod("getPos");
        blockEventPos = blockEvent.getMethod("getPos");
        blockDestructionPos = blockDestruction.getMethod("getPos");
        levelEventPos = levelEvent.getMethod("getPos");
        levelEventGlobal = levelEvent.getMethod("isGlobalEvent");
        soundX = sound.getMethod("getX");
        soundY = sound.getMethod("getY");
        soundZ = sound.getMethod("getZ");
        particleX = method(particles, "getX", "x");
        particleY = method(particles, "getY", "y");
        particleZ = method(particles, "getZ", "z");
        addEntityX = addEntity.getMethod("getX");
        addEntityY = addEntity.getMethod("getY");
        addEntityZ = addEntity.getMethod("getZ");
        addEntityId = addEntity.getMethod("getId");
        forgetPos = forgetChunk.getMethod("pos");
        Class<?> chunkPos = cls("net.minecraft.world.level.ChunkPos");
        chunkPosX = chunkPos.getMethod("x");
        chunkPosZ = chunkPos.getMethod("z");
        chunkPosCtor = chunkPos.getConstructor(int.class, int.class);
        profileIds = playerInfoRemove.getMethod("profileIds");
        Class<?> vec3i = cls("net.minecraft.core.Vec3i");
        posX = vec3i.getMethod("getX");
        posY = vec3i.getMethod("getY");
        posZ = vec3i.getMethod("getZ");

        worldHandle = cls("org.bukkit.craftbukkit.CraftWorld").getMethod("getHandle");
        playerHandle = cls("org.bukkit.craftbukkit.entity.CraftPlayer").getMethod("getHandle");
        Class<?> serverLevel = cls("net.minecraft.server.level.ServerLevel");
        Class<?> level = cls("net.minecraft.world.level.Level");
        Class<?> cache = cls("net.minecraft.server.level.ServerChunkCache");
        chunkSource = serverLevel.getMethod("getChunkSource");
        chunkNow = cache.getMethod("getChunkNow", int.class, int.class);
        Class<?> chunkAccess = cls("net.minecraft.world.level.chunk.ChunkAccess");
        Class<?> levelChunk = cls("net.minecraft.world.level.chunk.LevelChunk");
        Class<?> section = cls("net.minecraft.world.level.chunk.LevelChunkSection");
        getSection = chunkAccess.getMethod("getSection", int.class);
        lightEngine = level.getMethod("getLightEngine");
        blockEntities = levelChunk.getMethod("getBlockEntities");
        updatePacket = cls("net.minecraft.world.level.block.entity.BlockEntity").getMethod("getUpdatePacket");
        Class<?> sectionPos = cls("net.minecraft.core.SectionPos");
        sectionPosOf = sectionPos.getMethod("of", int.class, int.class, int.class);
        Class<?> serverPlayer = cls("net.minecraft.server.level.ServerPlayer");
        // This field yields the packet listener, not the network Connection; the Connection sits
        // one more field away or must be found in the server's list.
        connection = serverPlayer.getField("connection");
        Class<?> common = cls("net.minecraft.server.network.ServerCommonPacketListenerImpl");
        Field inner;
        // Probes for a public connection field on the listener; its absence selects the
        // connection-list route for the rest of this object's life.
        try {
            inner = common.getField("connection");
        } catch (NoSuchFieldException spigot) {
            // No public field: the connection is found through the server's connection list.
            inner = null;
        }
        connectionInner = inner;
        send = common.getMethod("send", cls("net.minecraft.network.protocol.Packet"));
        Class<?> conn = cls("net.minecraft.network.Connection");
        channelField = conn.getField("channel");
        // Only the list route needs these four handles; on the field route they stay null and
        // channel never reaches them.
        if (inner == null) {
            Class<?> server = cls("net.minecraft.server.MinecraftServer");
            Class<?> serverConn = cls("net.minecraft.server.network.ServerConnectionListener");
            minecraftServer = server.getMethod("getServer");
            serverConnection = server.getMethod("getConnection");
            connections = serverConn.getMethod("getConnections");
            packetListener = conn.getMethod("getPacketListener");
        } else {
            minecraftServer = serverConnection = connections = packetListener = null;
        }

        Class<?> shortSetIface = cls("it.unimi.dsi.fastutil.shorts.ShortSet");
        Class<?> shortSetImpl = cls("it.unimi.dsi.fastutil.shorts.ShortOpenHashSet");
        // Sets are created per call and filled through the ShortSet interface method, the type the
        // section packet constructor takes.
        shortSet = shortSetImpl.getConstructor();
        shortSetAdd = shortSetIface.getMethod("add", short.class);
        sectionUpdateCtor = sectionPacket.getConstructor(sectionPos, shortSetIface, section);
        Class<?> lightEngineType = cls("net.minecraft.world.level.lighting.LevelLightEngine");
        lightUpdateCtor = lightPacket.getConstructor(chunkPos, lightEngineType, BitSet.class, BitSet.class);
        chunkPacketCtor = chunkPacket.getConstructor(levelChunk, lightEngineType, BitSet.class, BitSet.class);

        Class<?> block = cls("net.minecraft.world.level.block.Block");
        Class<?> state = cls("net.minecraft.world.level.block.state.BlockState");
        // The registry is read once; its methods are looked up on its runtime class, so size and
        // byId resolve against whatever mapper type the server uses.
        stateRegistry = block.getField("BLOCK_STATE_REGISTRY").get(null);
        Class<?> mapper = stateRegistry.getClass();
        registrySize = mapper.getMethod("size");
        registryById = mapper.getMethod("byId", int.class);
        registryId = block.getMethod("getId", state);
        Class<?> stateBase = cls("net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase");
        isAir = stateBase.getMethod("isAir");
        fluidState = stateBase.getMethod("getFluidState");
        fluidEmpty = cls("net.minecraft.world.level.material.FluidState").getMethod("isEmpty");
        defaultState = block.getMethod("defaultBlockState");
        blocks = cls("net.minecraft.world.level.block.Blocks");
    }

    /**
     * Single entry point; every lookup failure surfaces here as a checked
     * ReflectiveOperationException.
     */
    public static Nms load() throws ReflectiveOperationException {
        return new Nms();
    }

    // ---- the packet ids, read where they ride ------------------------------

    /**
     * Clientbound packet ids by type key, read by walking the details of the
     * given protocols' clientbound template with a proxy visitor.
     */
    static Map<String, Integer> clientboundIds(String protocols) throws ReflectiveOperationException {
        // The visitor interface has no implementation in this code, so a dynamic proxy stands in:
        // listPackets calls it per packet, and each call whose second argument is an Integer
        // records the type's id string against that number.
        Class<?> visitor = cls("net.minecraft.network.ProtocolInfo$Details$PacketVisitor");
        Method details = cls("net.minecraft.network.ProtocolInfo$DetailsProvider").getMethod("details");
        Method listPackets = cls("net.minecraft.network.ProtocolInfo$Details").getMethod("listPackets", visitor);
        Method typeId = cls("net.minecraft.network.protocol.PacketType").getMethod("id");
        Object template = cls(protocols).getField("CLIENTBOUND_TEMPLATE").get(null);
        Map<String, Integer> ids = new HashMap<>();
        Object proxy = Proxy.newProxyInstance(visitor.getClassLoader(), new Class<?>[]{visitor}, (o, method, args) -> {
            // Object methods are answered directly so the proxy behaves in maps and logs: identity
            // equality, identity hash, and a fixed toString text.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? (o == args[0])
                    : method.getName().equals("hashCode") ? System.identityHashCode(o) : "ids";
            // The first argument is the packet type; id reads this map with keys of the form
            // minecraft: plus a short name, so the recorded strings must match that form.
            if (args != null && args.length == 2 && args[1] instanceof Integer intId) ids.put(String.valueOf(typeId.invoke(args[0])), intId);
            return null;
        });
        listPackets.invoke(details.invoke(template), proxy);
        // An empty map means the visitor matched nothing, and failing here stops construction
        // instead of leaving the id fields meaningless.
        if (ids.isEmpty()) throw new NoSuchFieldException(protocols + ": no packet ids");
        return ids;
    }

    /**
     * Example: key light_update is looked up as minecraft:light_update; a missing entry throws,
     * which makes the constructor fail.
     */
    static int id(Map<String, Integer> ids, String key) throws NoSuchFieldException {
        Integer id = ids.get("minecraft:" + key);
        if (id == null) throw new NoSuchFieldException("packet id of " + key);
        return id;
    }

    static Class<?> cls(String name) throws ClassNotFoundException {
        // initialize=false loads the class without running its static initialiser; the plugin's
        // class loader is used to see the server's classes.
        return Class.forName(name, false, Nms.class.getClassLoader());
    }

    /**
     * Returns the first public no-argument method among the names; if none exists, the exception
     * lists all tried names, for example the class name followed by .getX|x.
     */
    static Method method(Class<?> clazz, String... names) throws NoSuchMethodException {
        for (String name : names) {
            try {
                return clazz.getMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + String.join("|", names));
    }

    /**
     * Reflective failures become IllegalStateException named after the method, carrying the
     * target's own exception when there is one, so callers need no checked handling; primitive
     * results come back boxed and are unboxed by the casts at call sites.
     */
    static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(m.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    // ---- packet accessors --------------------------------------------------

    public int[] pos(Object blockPos) {
        // Works on any Vec3i, so the block positions from every packet type go through here and
        // come back as {x, y, z}.
        return new int[]{(int) call(posX, blockPos), (int) call(posY, blockPos), (int) call(posZ, blockPos)};
    }

    public int[] chunkPacketPos(Object p) {
        return new int[]{(int) call(chunkPacketX, p), (int) call(chunkPacketZ, p)};
    }

    public int[] blockUpdatePos(Object p) {
        return pos(call(blockUpdatePos, p));
    }

    public int blockUpdateState(Object p) {
        // Turns the packet's block state into its registry id through the static getId.
        return (int) call(registryId, null, call(blockUpdateStateOf, p));
    }

    public int[] blockEntityPos(Object p) {
        return pos(call(blockEntityPos, p));
    }

    public int[] blockEventPos(Object p) {
        return pos(call(blockEventPos, p));
    }

    public int[] blockDestructionPos(Object p) {
        return pos(call(blockDestructionPos, p));
    }

    /** The block position of a level event; {@code null} for a global event. */
    public int[] levelEventPos(Object p) {
        // The global flag is checked first, so the position accessor is never called for a global
        // event.
        return (boolean) call(levelEventGlobal, p) ? null : pos(call(levelEventPos, p));
    }

    public double[] soundPos(Object p) {
        // The accessors return boxed Doubles, which the casts unbox; the result is {x, y, z} in
        // world coordinates.
        return new double[]{(double) call(soundX, p), (double) call(soundY, p), (double) call(soundZ, p)};
    }

    public double[] particlePos(Object p) {
        return new double[]{(double) call(particleX, p), (double) call(particleY, p), (double) call(particleZ, p)};
    }

    public double[] addEntityPos(Object p) {
        return new double[]{(double) call(addEntityX, p), (double) call(addEntityY, p), (double) call(addEntityZ, p)};
    }

    public int addEntityId(Object p) {
        return (int) call(addEntityId, p);
    }

    public int[] forgetPos(Object p) {
        // Forget packets carry a ChunkPos, so the result is {chunkX, chunkZ}, not block
        // coordinates.
        Object cp = call(forgetPos, p);
        return new int[]{(int) call(chunkPosX, cp), (int) call(chunkPosZ, cp)};
    }

    /** The profiles a remove-players packet names. */
    @SuppressWarnings("unchecked")
    public List<UUID> profileIds(Object p) {
        return (List<UUID>) call(profileIds, p);
    }

    /** The dimension a login or respawn packet joins into. */
    public Object dimensionOf(Object loginOrRespawn) {
        // Any packet whose class is not exactly respawnPacket is read as a login packet, so
        // callers must pass only these two types.
        Object info = call(loginOrRespawn.getClass() == respawnPacket ? respawnInfo : loginInfo, loginOrRespawn);
        return call(spawnDimension, info);
    }

    /**
     * The world a dimension names, or null. Walks a snapshot of the server's
     * world list; any runtime failure also yields null.
     */
    public World worldByKey(Object dimensionKey) {
        try {
            // Copies the world list before walking it; keys are compared with ==, so dimensionKey
            // must be the same object a level's dimension returns.
            for (World w : new ArrayList<>(Bukkit.getWorlds()))
                if (dimension(w) == dimensionKey) return w;
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public Object dimension(World w) {
        return call(levelDimension, level(w));
    }

    // ---- bundles -------------------------------------------------------------

    /** A bundle's sub-packets, in send order, copied into a new list. */
    @SuppressWarnings("unchecked")
    public List<Object> subPackets(Object bundle) {
        List<Object> parts = new ArrayList<>();
        // Copying detaches the result from the bundle, so callers can edit the list and pass it to
        // bundle.
        for (Object sub : (Iterable<Object>) call(subPackets, bundle)) parts.add(sub);
        return parts;
    }

    /** A fresh bundle of sub-packets, built straight from the constructor. */
    public Object bundle(List<Object> parts) {
        try {
            // The list is handed to the constructor as is; constructor failures come back as
            // IllegalStateException.
            return bundleCtor.newInstance(parts);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- handles -------------------------------------------------------------

    public Object level(World w) {
        return call(worldHandle, w);
    }

    public Object chunkNow(Object level, int cx, int cz) {
        // Goes through the level's chunk cache; the chunk returned is passed through as is,
        // including when getChunkNow yields null.
        return call(chunkNow, call(chunkSource, level), cx, cz);
    }

    public Object section(Object levelChunk, int index) {
        return call(getSection, levelChunk, index);
    }

    public Object lightEngine(Object level) {
        return call(lightEngine, level);
    }

    /** Whether a player's connection is found through the server's connection list. */
    public boolean connectionByList() {
        // True exactly when the constructor found no public connection field on the listener.
        return connectionInner == null;
    }

    /**
     * Walks player handle, then its listener, then the Connection found by field or by list
     * search, and finally reads the Connection's public channel field.
     */
    public Channel channel(Player p) {
        try {
            Object handle = call(playerHandle, p);
            Object listener = connection.get(handle);
            Object conn;
            if (connectionInner != null) {
                conn = connectionInner.get(listener);
            } else {
                // The static getServer is invoked with a null target; the list is searched for the
                // Connection whose packet listener is this player's listener object.
                List<?> all = (List<?>) call(connections, call(serverConnection, call(minecraftServer, null)));
                conn = ConnectionLookup.find(all, c -> call(packetListener, c), listener);
                // A player with no matching Connection ends in an exception rather than a null
                // channel.
                if (conn == null) throw new IllegalStateException("no connection of " + p.getName()
                        + " in the server's connection list");
            }
            return (Channel) channelField.get(conn);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void send(Player p, Object packet) {
        try {
            // Hands the packet to the listener's send method instead of writing to the channel
            // directly.
            call(send, connection.get(call(playerHandle, p)), packet);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- packet construction -------------------------------------------------

    /**
     * A section blocks update for the given cells of one section, carrying the
     * section's current states.
     */
    public Object sectionUpdate(Object levelChunk, int cx, int sy, int cz, int sectionIndex, int[] packed) {
        // packed holds one int per cell with x in the low four bits, z in the next four and y
        // above; example: 0x3A5 unpacks to x=5, z=10, y=3 and is re-packed as (5<<8)|(10<<4)|3 =
        // 0x5A3.
        try {
            Object positions = shortSet.newInstance();
            for (int p : packed) {
                // the section packet's own encoding: x, z, y in nibbles
                int localX = p & 15, localZ = (p >> 4) & 15, localY = p >> 8;
                call(shortSetAdd, positions, (short) ((localX << 8) | (localZ << 4) | localY));
            }
            // cx, sy, cz form the section position, while sectionIndex picks the section object
            // inside the chunk's own section array; the two must name the same section.
            return sectionUpdateCtor.newInstance(
                    call(sectionPosOf, null, cx, sy, cz), positions, section(levelChunk, sectionIndex));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object lightUpdate(Object level, int cx, int cz, BitSet sky, BitSet block) {
        try {
            // Builds a fresh ChunkPos and uses the level's light engine; sky and block are passed
            // to the constructor unchanged.
            return lightUpdateCtor.newInstance(chunkPosCtor.newInstance(cx, cz),
                    lightEngine(level), sky, block);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A full chunk packet, built with no light masks. */
    public Object chunkPacket(Object level, Object levelChunk) {
        try {
            // Uses the level's light engine like lightUpdate; both mask arguments are null.
            return chunkPacketCtor.newInstance(levelChunk, lightEngine(level), null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Update packets of the wanted block entities in a chunk. */
    public List<Object> blockEntityPackets(Object levelChunk, Predicate<int[]> wanted) {
        List<Object> packets = new ArrayList<>();
        // Walk a snapshot, so a change to the map during the walk does not break it.
        Map<?, ?> entities = (Map<?, ?>) call(blockEntities, levelChunk);
        // Map keys are block positions handed to wanted as {x, y, z}; block entities whose update
        // packet is null add nothing.
        for (Map.Entry<?, ?> e : new ArrayList<>(entities.entrySet())) {
            if (!wanted.test(pos(e.getKey()))) continue;
            Object packet = call(updatePacket, e.getValue());
            if (packet != null) packets.add(packet);
        }
        return packets;
    }

    // ---- the state tables, from the registry ---------------------------------

    public BlockTables tables() {
        // Every array is sized to the registry and indexed by state id, so id i describes the
        // state byId returns for i.
        int n = (int) call(registrySize, stateRegistry);
        boolean[] air = new boolean[n];
        boolean[] liquid = new boolean[n];
        for (int i = 0; i < n; i++) {
            Object s = call(registryById, stateRegistry, i);
            if (s == null) {
                air[i] = true; // holes in the id space count as air
                continue;
            }
            air[i] = (boolean) call(isAir, s);
            // Liquid marks any state whose fluid state is not empty, including states that are
            // also solid blocks.
            liquid[i] = !(boolean) call(fluidEmpty, call(fluidState, s));
        }
        // A failed terrain read keeps the plain tables and records the cause.
        BlockTables plain = new BlockTables(air, liquid);
        try {
            return terrain(plain, n, air, liquid);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            terrainProblem = String.valueOf(e);
            return plain;
        }
    }

    /**
     * The terrain tables: per state its terrain kind, whether it counts as
     * floor, whether it can be passed, and whether it is an open door, trapdoor
     * or fence gate.
     */
    private BlockTables terrain(BlockTables tables, int n, boolean[] air, boolean[] liquid)
            throws ReflectiveOperationException {
        // CraftMagicNumbers maps a server block to its Bukkit Material, whose name Terrain.kind
        // and Terrain.isValuable are given.
        Method material = cls("org.bukkit.craftbukkit.util.CraftMagicNumbers")
                .getMethod("getMaterial", cls("net.minecraft.world.level.block.Block"));
        Class<?> stateBase = cls("net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase");
        Method blockOf = stateBase.getMethod("getBlock");
        Method hasBlockEntity = stateBase.getMethod("hasBlockEntity");
        Method lightEmission = stateBase.getMethod("getLightEmission");
        Class<?> property = cls("net.minecraft.world.level.block.state.properties.Property");
        // The shared OPEN property; states without it are never treated as opened.
        Object open = cls("net.minecraft.world.level.block.state.properties.BlockStateProperties")
                .getField("OPEN").get(null);
        Class<?> stateHolder = cls("net.minecraft.world.level.block.state.StateHolder");
        Method hasProperty = stateHolder.getMethod("hasProperty", property);
        Method getValue = stateHolder.getMethod("getValue", property);

        byte[] kinds = new byte[n];
        boolean[] floor = new boolean[n];
        boolean[] leak = new boolean[n];
        boolean[] gate = new boolean[n];
        for (int i = 0; i < n; i++) {
            Object s = call(registryById, stateRegistry, i);
            // Holes and air share one outcome: kind OPEN, leak true, and floor and gate left false.
            if (s == null || air[i]) {
                kinds[i] = Terrain.OPEN;
                leak[i] = true; // air and id holes can be passed
                continue;
            }
            Material m = (Material) material.invoke(null, blockOf.invoke(s));
            // A state with no Material aborts the whole pass, and tables then falls back to the
            // plain tables.
            if (m == null) throw new IllegalStateException("no block type for state " + i);
            String key = m.name();
            // The material name, a false flag and its occlusion are passed to Terrain.kind, and
            // the returned kind is stored unchanged.
            byte kind = Terrain.kind(key, false, m.isOccluding());
            kinds[i] = kind;
            // Doors and trapdoors pass only when open.
            boolean openable = Tag.DOORS.isTagged(m) || Tag.TRAPDOORS.isTagged(m);
            boolean opened = (boolean) hasProperty.invoke(s, open) && (boolean) getValue.invoke(s, open);
            // A state leaks only for kinds OPEN and LEAF, and then only when it is not a door or
            // trapdoor or is one that is open; example: a door of kind LEAF gives false when closed
            // and true when open.
            leak[i] = (kind == Terrain.OPEN || kind == Terrain.LEAF) && (!openable || opened);
            // gate marks any opened door, trapdoor or fence gate; a fence gate is not openable
            // here, so its open state sets gate without changing leak.
            gate[i] = opened && (openable || Tag.FENCE_GATES.isTagged(m));
            // Floor: plain blocks of kinds BUILT and GROUND only, without fluid, value,
            // block entity or light.
            floor[i] = (kind == Terrain.BUILT || kind == Terrain.GROUND)
                    && !liquid[i]
                    && !Terrain.isValuable(key)
                    && !((boolean) hasBlockEntity.invoke(s))
                    && (int) lightEmission.invoke(s) == 0;
        }
        // withTerrain is given the plain tables plus the four new arrays, all of length n.
        return tables.withTerrain(kinds, floor, leak, gate);
    }

    /** The default state id of a Blocks field. */
    public int defaultId(String field) {
        try {
            // Reads the static Blocks field by name, takes its default state and returns that
            // state's registry id; an unknown field name throws IllegalStateException carrying the
            // name.
            return (int) call(registryId, null, call(defaultState, blocks.getField(field).get(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(field, e);
        }
    }

    /** The simple class name of the server's own chunk-packet block controller, or "none" / "unknown". */
    public String paperAntiXray(World w) {
        try {
            // The field is looked up on the level's runtime class; its absence lands in the
            // NoSuchFieldException branch below.
            Field controller = level(w).getClass().getField("chunkPacketBlockController");
            Object c = controller.get(level(w));
            return c == null ? "none" : c.getClass().getSimpleName();
        } catch (NoSuchFieldException missing) {
            // Without the field, a server identified as Spigot reports none and any other kind
            // reports unknown.
            return Platform.kind() == Platform.Kind.SPIGOT ? "none" : "unknown";
        } catch (ReflectiveOperationException | RuntimeException reflective) {
            return "unknown";
        }
    }

    /** The server's registry access, needed by the registry-friendly buffers. */
    public Object registryAccess() throws ReflectiveOperationException {
        // Resolved on every call, not cached; friendly calls it for each buffer it builds.
        Object craft = cls("org.bukkit.craftbukkit.CraftServer").getMethod("getServer").invoke(Bukkit.getServer());
        return craft.getClass().getMethod("registryAccess").invoke(craft);
    }

    /**
     * The wire bytes of a packet, through its own stream codec. Decode takes
     * one whole packet body and fails if any bytes are left over.
     */
    public byte[] encode(Object packet) throws ReflectiveOperationException {
        // STREAM_CODEC is read from the packet's own class, so only packet classes that declare
        // that public static field can be encoded.
        Object codec = packet.getClass().getField("STREAM_CODEC").get(null);
        // The buffer is released in finally even when encoding throws; the bytes are copied out
        // before that.
        ByteBuf raw = Unpooled.buffer();
        try {
            Object buf = friendly(raw);
            Method enc = cls("net.minecraft.network.codec.StreamEncoder").getMethod("encode", Object.class, Object.class);
            enc.invoke(codec, buf, packet);
            byte[] out = new byte[raw.readableBytes()];
            raw.readBytes(out);
            return out;
        } finally {
            raw.release();
        }
    }

    public Object decode(Class<?> packet, byte[] bytes) throws ReflectiveOperationException {
        // The codec comes from the given class, so the bytes must be the body of exactly that
        // packet type.
        Object codec = packet.getField("STREAM_CODEC").get(null);
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        Object buf = friendly(raw);
        Method dec = cls("net.minecraft.network.codec.StreamDecoder").getMethod("decode", Object.class);
        Object parsed = dec.invoke(codec, buf);
        // Leftover bytes mean the codec read less than the whole body; the count is put in the
        // exception text.
        if (raw.readableBytes() != 0)
            throw new IllegalStateException(packet.getSimpleName()
                    + ": " + raw.readableBytes() + " bytes left after decode");
        return parsed;
    }

    private Object friendly(ByteBuf raw) throws ReflectiveOperationException {
        // Each call wraps the raw buffer in a new registry-aware buffer built with the server's
        // current registry access.
        Class<?> rfb = cls("net.minecraft.network.RegistryFriendlyByteBuf");
        return rfb.getConstructor(ByteBuf.class, cls("net.minecraft.core.RegistryAccess"))
                .newInstance(raw, registryAccess());
    }

    /** The block state at a local position in a chunk section. */
    public Object stateAt(Object section, int x, int y, int z) throws ReflectiveOperationException {
        // The method is looked up on each call on the section's runtime class; x, y and z are
        // positions inside the section.
        return section.getClass().getMethod("getBlockState", int.class, int.class, int.class).invoke(section, x, y, z);
    }

    /** Registry id of a block state. */
    public int stateId(Object blockState) {
        return (int) call(registryId, null, blockState);
    }

    /**
     * Cache of getState per BlockData class, filled by dataId.
     */
    private final Map<Class<?>, Method> dataState = new ConcurrentHashMap<>();

    /**
     * blockPosCtor is written before blockUpdateCtor and only blockUpdateCtor is tested, so a
     * thread that sees it set also sees blockPosCtor; a race between threads only repeats the
     * lookup.
     */
    private volatile Constructor<?> blockUpdateCtor;
    private volatile Constructor<?> blockPosCtor;

    /**
     * A block update packet setting the given state id at a position; null when
     * the id has no state or the packet cannot be built.
     */
    public Object blockUpdate(int x, int y, int z, int stateId) {
        try {
            if (blockUpdateCtor == null) {
                Class<?> blockPos = cls("net.minecraft.core.BlockPos");
                Class<?> blockState = cls("net.minecraft.world.level.block.state.BlockState");
                blockPosCtor = blockPos.getConstructor(int.class, int.class, int.class);
                blockUpdateCtor = blockUpdate.getConstructor(blockPos, blockState);
            }
            // An id with no state makes byId return null, and then no packet is built.
            Object state = call(registryById, stateRegistry, stateId);
            if (state == null) return null;
            return blockUpdateCtor.newInstance(blockPosCtor.newInstance(x, y, z), state);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Cached static factory that turns a server block state into Bukkit BlockData; resolved on
     * first use by data.
     */
    private volatile Method dataFactory;

    public BlockData data(int stateId) {
        // byId runs outside the try, so its failures propagate as IllegalStateException from call,
        // while factory failures yield null.
        Object state = call(registryById, stateRegistry, stateId);
        if (state == null) return null;
        try {
            Method factory = dataFactory;
            if (factory == null) {
                Class<?> craft = cls("org.bukkit.craftbukkit.block.data.CraftBlockData");
                Class<?> blockState = cls("net.minecraft.world.level.block.state.BlockState");
                // The factory goes by one of two names depending on the server.
                try {
                    factory = craft.getMethod("createData", blockState);
                } catch (NoSuchMethodException spigot) {
                    factory = craft.getMethod("fromData", blockState);
                }
                dataFactory = factory;
            }
            // The factory is static, so it is invoked with a null target.
            return (BlockData) factory.invoke(null, state);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** State id of a block data: the per-class {@code getState} resolved once, then plain invokes. */
    public int dataId(BlockData data) {
        // computeIfAbsent resolves getState once per BlockData class; a class without it throws on
        // every call, since nothing is cached for it.
        Method state = dataState.computeIfAbsent(data.getClass(), c -> {
            try {
                return c.getMethod("getState");
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("no getState on " + c.getName(), e);
            }
        });
        // getState yields the server block state, and the static getId turns it into its registry
        // id.
        return (int) call(registryId, null, call(state, data));
    }
}

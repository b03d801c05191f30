// Stand-in for Fabric Loader (host example): plays the game's part for MC³ in one process, from the entrypoints
// to an integrated server with the mc3:cubic overworld, one local player and console commands.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.LocalPlayConnection;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * Reads {@code fabric.mod.json} from the classpath, calls its {@code preLaunch}, {@code main} and {@code client}
 * entrypoints, starts a server whose overworld is the mod's {@code mc3:cubic} world preset, joins one local player
 * whose client receives payloads in this process, then ticks at 20 per second, running each line of standard input
 * as a command; end of input saves and stops. The run folder is FabricLoader's game directory.
 */
public final class HostExample {
	private static final String WORLD_PRESET = "mc3:cubic";
	private static final int VIEW_DISTANCE = 10;
	private static final long TICK_MILLIS = 50;
	/** The example world's seed. */
	private static final long SEED = 0L;

	private HostExample() {}

	public static void main(final String[] args) throws Exception {
		final Path gameDir = FabricLoader.getInstance().getGameDir();
		System.out.println("MC³ host: run folder " + gameDir);
		final JsonObject entrypoints = readJson("fabric.mod.json").orElseThrow().getAsJsonObject("entrypoints");
		for (final PreLaunchEntrypoint entrypoint : entrypoints(entrypoints, "preLaunch", PreLaunchEntrypoint.class)) {
			entrypoint.onPreLaunch();
		}
		for (final ModInitializer entrypoint : entrypoints(entrypoints, "main", ModInitializer.class)) {
			entrypoint.onInitialize();
		}
		final Minecraft client = new Minecraft(new Options());
		for (final ClientModInitializer entrypoint : entrypoints(entrypoints, "client", ClientModInitializer.class)) {
			entrypoint.onInitializeClient();
		}

		final HostServer server = new HostServer(gameDir.resolve("saves").resolve("world"));
		System.out.println("MC³ host: world folder " + server.getWorldPath(LevelResource.ROOT));
		CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
				new CommandBuildContext() {}, Commands.CommandSelection.INTEGRATED);
		for (final ServerLevel level : server.getAllLevels()) {
			ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
		}
		server.started();
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

		final ServerPlayer player = new ServerPlayer(server.overworld(),
				new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player"),
				VIEW_DISTANCE);
		server.getPlayerList().placeNewPlayer(player);
		LocalPlayConnection.connect(player);
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);

		run(server, client, console());

		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		server.getPlayerList().remove(player);
		LocalPlayConnection.disconnect();
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
		// This method invokes only BEFORE_SAVE; Fabric API's AFTER_SAVE, which follows a save in
		// the real game, is not invoked here.
		ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, false);
		for (final ServerLevel level : server.getAllLevels()) {
			ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
		}
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
		System.out.println("MC³ host: stopped");
	}

	/** Ticks until the console ends: queued console lines first, then the server's tasks, each level, the client. */
	private static void run(final MinecraftServer server, final Minecraft client, final BlockingQueue<Optional<String>> console)
			throws InterruptedException {
		// Unlike Minecraft's server loop, a late tick is not made up by running the next ticks
		// back to back: each pass sleeps only what is left of its 50 ms, or zero if it overran.
		while (true) {
			final long start = System.currentTimeMillis();
			for (Optional<String> line; (line = console.poll()) != null;) {
				if (line.isEmpty()) {
					return;
				}
				if (!line.get().isBlank()) {
					System.out.println("> " + line.get());
					server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.get().trim());
				}
			}
			server.runAllTasks();
			for (final ServerLevel level : server.getAllLevels()) {
				// Each level tick gets a has-time check that always answers yes, whereas
				// Minecraft's server passes one that stops optional work once the tick's time is
				// spent.
				level.tick(() -> true);
				ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
			}
			ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
			client.runAllTasks();
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
			Thread.sleep(Math.max(0, TICK_MILLIS - (System.currentTimeMillis() - start)));
		}
	}

	/** Lines of standard input, read on their own thread; an empty value marks the end of input. */
	private static BlockingQueue<Optional<String>> console() {
		final BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
		final Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(Optional.of(line));
				}
			} catch (IOException e) {
				System.err.println("MC³ host: console read failed: " + e);
			}
			lines.add(Optional.empty());
		}, "Server console handler");
		reader.setDaemon(true);
		reader.start();
		return lines;
	}

	private static <T> Iterable<T> entrypoints(final JsonObject entrypoints, final String key, final Class<T> type)
			throws ReflectiveOperationException {
		final List<T> instances = new ArrayList<>();
		if (entrypoints.has(key)) {
			for (final JsonElement name : entrypoints.getAsJsonArray(key)) {
				instances.add(Class.forName(name.getAsString()).asSubclass(type).getDeclaredConstructor().newInstance());
			}
		}
		return instances;
	}

	private static Optional<JsonObject> readJson(final String resource) throws IOException {
		try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				return Optional.empty();
			}
			return Optional.of(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		}
	}

	/** A data-pack file {@code data/<namespace>/<folder>/<path>.json}. */
	private static Optional<JsonObject> readData(final String folder, final Identifier id) throws IOException {
		return readJson("data/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json");
	}

	/** The integrated server: its overworld stem comes from the world preset's {@code minecraft:overworld}. */
	private static final class HostServer extends MinecraftServer {
		/** The registries of the vanilla data the preset refers to, which no data file here holds. */
		private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

		HostServer(final Path worldFolder) throws IOException {
			super(worldFolder, VIEW_DISTANCE);
			final JsonObject stem = readData("worldgen/world_preset", Identifier.parse(WORLD_PRESET)).orElseThrow()
					.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
			final Identifier typeId = Identifier.parse(stem.get("type").getAsString());
			final JsonObject type = readData("dimension_type", typeId).orElseThrow();
			final Holder<DimensionType> dimensionType = new DataHolder(
					ResourceKey.create(Registries.DIMENSION_TYPE, typeId),
					new DimensionType(type.get("has_skylight").getAsBoolean()));
			// Vanilla's overworld: plains for its biome preset, noise over -64..319.
			final Holder<Biome> plains = register(Registries.BIOME, "plains", new Biome());
			register(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, "overworld",
					new MultiNoiseBiomeSourceParameterList(List.of(plains)));
			register(Registries.NOISE_SETTINGS, "overworld", new NoiseGeneratorSettings(new NoiseSettings(-64, 384)));
			// The stand-in noises sample nothing and no structure data is read: those registries stay empty.
			this.registries.put(Registries.NOISE, new MappedRegistry<>(Registries.NOISE));
			this.registries.put(Registries.STRUCTURE, new MappedRegistry<>(Registries.STRUCTURE));
			this.registries.put(Registries.STRUCTURE_SET, new MappedRegistry<>(Registries.STRUCTURE_SET));
			final IdMapper<Holder<Biome>> biomes = new IdMapper<>();
			biomes.add(plains);
			// The generator is decoded through ChunkGenerator.CODEC (the registered mc3:layered codec); it is not
			// noise-based, so the level's random state has the empty settings (each layer makes its own).
			final ChunkGenerator generator = ChunkGenerator.CODEC
					.parse(new RegistryOps<>(JsonOps.INSTANCE, registryAccess()), stem.get("generator"))
					.getOrThrow(IllegalStateException::new);
			final int minY = type.get("min_y").getAsInt();
			final int height = type.get("height").getAsInt();
			final RandomState randomState = RandomState.create(NoiseGeneratorSettings.dummy(), noise -> Optional.empty(), SEED);
			this.levels.put(Level.OVERWORLD, new HostLevel(this, Level.OVERWORLD, dimensionType,
					new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, plains),
					minY, height, generator, randomState));
		}

		@SuppressWarnings("unchecked")
		private <T> Holder<T> register(final ResourceKey<Registry<T>> registry, final String path, final T value) {
			return ((MappedRegistry<T>) this.registries.computeIfAbsent(registry, key -> new MappedRegistry<>(registry)))
					.register(ResourceKey.create(registry, Identifier.withDefaultNamespace(path)), value);
		}

		@Override
		public WorldData getWorldData() {
			// A fixed seed with structures on, unlike Minecraft, whose world data holds the
			// options saved with the world or chosen when it was created.
			return () -> new WorldOptions(SEED, true);
		}

		@Override
		public RegistryAccess registryAccess() {
			return new RegistryAccess() {
				@Override
				@SuppressWarnings("unchecked")
				public <E> Optional<Registry<E>> lookup(final ResourceKey<? extends Registry<? extends E>> key) {
					return Optional.ofNullable((Registry<E>) HostServer.this.registries.get(key));
				}
			};
		}

		void started() {
			this.isReady = true;
		}
	}

	/** A server level with default level data, difficulty, border, features and environment. */
	private static final class HostLevel extends ServerLevel {
		private final WorldBorder worldBorder = new WorldBorder();
		private final FeatureFlagSet features = new FeatureFlagSet();

		HostLevel(final MinecraftServer server, final ResourceKey<Level> dimension, final Holder<DimensionType> type,
				final PalettedContainerFactory containers, final int minY, final int height,
				final ChunkGenerator generator, final RandomState randomState) {
			super(server, dimension, type, containers, minY, height, generator, randomState);
		}

		@Override
		public LevelData getLevelData() {
			// A new default LevelData on each call, where Minecraft's level returns the data
			// loaded with its world.
			return new LevelData() {};
		}

		@Override
		public DifficultyInstance getCurrentDifficultyAt(final BlockPos pos) {
			return new DifficultyInstance();
		}

		@Override
		public WorldBorder getWorldBorder() {
			return this.worldBorder;
		}

		@Override
		public FeatureFlagSet enabledFeatures() {
			return this.features;
		}

		@Override
		public EnvironmentAttributeReader environmentAttributes() {
			return new EnvironmentAttributeReader() {};
		}
	}

	/** A registry value read from data files; its tags are the data packs' tag files listing its key. */
	private record DataHolder(ResourceKey<DimensionType> key, DimensionType value) implements Holder<DimensionType> {
		@Override
		public boolean is(final TagKey<DimensionType> tag) {
			try {
				// Only plain string entries equal to this key match, and only the first tag file
				// found on the class path is read; unlike Minecraft's tag loading, nested #tag
				// entries and optional-entry objects are not resolved and same-named files from
				// several data packs are not merged.
				return readData("tags/dimension_type", tag.location())
						.map(file -> file.getAsJsonArray("values").contains(new JsonPrimitive(
								this.key.identifier().toString())))
						.orElse(false);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public Optional<ResourceKey<DimensionType>> unwrapKey() {
			return Optional.of(this.key);
		}
	}
}

/*
 * Holds per-layer generation settings and the codecs that decode them. These cover biome spread
 * scaling, feature filtering with attempt multipliers and replacements, mob spawn filtering with
 * weights and added spawns, and structure filtering. Each omitted key falls back to a default that
 * enables everything. Each nested record's compact constructor checks its input and turns lists
 * and maps into immutable copies sorted by identifier, using the shared private helpers, so the
 * same settings given in a different order produce equal collections. The include/exclude checks
 * all go through allowsIdentifier. The multiplier lookups return 0 for a rejected identifier and
 * 1.0 for an allowed identifier with no entry.
 */
package dev.mc3.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record LayerRules(BiomeSpread biomeSpread, Features features, Spawning spawning, Structures structures) {
    /**
     * Upper bound for feature attempt multipliers. Both the decoding codec and the constructor's
     * range check use it, so decoded and hand-built values reject the same numbers.
     */
    private static final double MAX_ATTEMPTS_MULTIPLIER = 64.0D;
    /**
     * Orders identifiers by their full string form. The lists and map keys are sorted with it, and
     * the TreeSet in immutableIdentifiers treats identifiers with the same string as duplicates.
     */
    private static final Comparator<Identifier> IDENTIFIER_ORDER = Comparator.comparing(
            Identifier::toString
    );
    /**
     * Rejects zero, negative, NaN and infinite spread factors at decode time with an error result.
     * This matches what requirePositiveFinite throws for values passed to the constructor
     * directly.
     */
    private static final Codec<Double> SPREAD_FACTOR_CODEC = Codec.DOUBLE.validate(value ->
            Double.isFinite(value) && value > 0.0D
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Biome spread factor must be finite and greater than zero, got " + value)
    );
    /**
     * The range is inclusive, so an entry of 0 is legal and makes attemptsMultiplier return 0, the
     * same as for a disallowed feature.
     */
    private static final Codec<Double> ATTEMPTS_MULTIPLIER_CODEC = Codec.doubleRange(
            0.0D,
            MAX_ATTEMPTS_MULTIPLIER
    );
    /**
     * Accepts any non-negative weight up to Double.MAX_VALUE. The constructor repeats the check
     * with requireInRange, so records built in code keep the same range.
     */
    private static final Codec<Double> WEIGHT_MULTIPLIER_CODEC = Codec.doubleRange(
            0.0D,
            Double.MAX_VALUE
    );
    private static final Codec<List<Identifier>> IDENTIFIER_LIST_CODEC =
            Identifier.CODEC.listOf();
    private static final Codec<Map<Identifier, Double>> ATTEMPTS_MAP_CODEC =
            Codec.unboundedMap(Identifier.CODEC, ATTEMPTS_MULTIPLIER_CODEC);
    private static final Codec<Map<Identifier, Double>> WEIGHT_MAP_CODEC =
            Codec.unboundedMap(Identifier.CODEC, WEIGHT_MULTIPLIER_CODEC);
    private static final Codec<Map<Identifier, Holder<PlacedFeature>>> PLACED_FEATURE_MAP_CODEC =
            Codec.unboundedMap(Identifier.CODEC, PlacedFeature.CODEC);

    /**
     * Equal to decoding an empty object: every section takes its own DEFAULT. That leaves
     * everything enabled, with no filters, multipliers, replacements or additions, and original
     * mobs on.
     */
    public static final LayerRules DEFAULT = new LayerRules(
            BiomeSpread.DEFAULT,
            Features.DEFAULT,
            Spawning.DEFAULT,
            Structures.DEFAULT
    );

    /**
     * Each section is optional and is replaced by its DEFAULT instance when the key is absent. The
     * nested codecs then apply their own per-field defaults in the same way.
     */
    public static final Codec<LayerRules> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSpread.CODEC.optionalFieldOf(
                    "biome_spread",
                    BiomeSpread.DEFAULT
            ).forGetter(LayerRules::biomeSpread),
            Features.CODEC.optionalFieldOf(
                    "features",
                    Features.DEFAULT
            ).forGetter(LayerRules::features),
            Spawning.CODEC.optionalFieldOf(
                    "spawning",
                    Spawning.DEFAULT
            ).forGetter(LayerRules::spawning),
            Structures.CODEC.optionalFieldOf(
                    "structures",
                    Structures.DEFAULT
            ).forGetter(LayerRules::structures)
    ).apply(instance, LayerRules::new));

    /**
     * Only null sections are rejected here; each section's own constructor normalizes and checks
     * its contents.
     */
    public LayerRules {
        Objects.requireNonNull(biomeSpread, "biomeSpread");
        Objects.requireNonNull(features, "features");
        Objects.requireNonNull(spawning, "spawning");
        Objects.requireNonNull(structures, "structures");
    }

    /**
     * Two scale factors, one per axis, each required to be finite and above zero; a missing key
     * decodes as 1.0.
     */
    public record BiomeSpread(double horizontal, double vertical) {
        public static final BiomeSpread DEFAULT = new BiomeSpread(1.0D, 1.0D);

        public static final Codec<BiomeSpread> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SPREAD_FACTOR_CODEC.optionalFieldOf(
                        "horizontal",
                        1.0D
                ).forGetter(BiomeSpread::horizontal),
                SPREAD_FACTOR_CODEC.optionalFieldOf(
                        "vertical",
                        1.0D
                ).forGetter(BiomeSpread::vertical)
        ).apply(instance, BiomeSpread::new));

        /**
         * Mirrors SPREAD_FACTOR_CODEC, so a record built in code throws IllegalArgumentException
         * for exactly the values the codec reports as errors.
         */
        public BiomeSpread {
            requirePositiveFinite(horizontal, "horizontal");
            requirePositiveFinite(vertical, "vertical");
        }
    }

    /**
     * Feature settings: enabled, include and exclude decide whether a feature identifier is
     * allowed, and attempts scales an allowed feature.
     */
    public record Features(
            boolean enabled,
            List<Identifier> include,
            List<Identifier> exclude,
            Map<Identifier, Double> attempts,
            Map<Identifier, Holder<PlacedFeature>> replacements
    ) {
        public static final Features DEFAULT = new Features(
                true,
                List.of(),
                List.of(),
                Map.of(),
                Map.of()
        );

        public static final Codec<Features> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.BOOL.optionalFieldOf(
                                "enabled",
                                true
                        ).forGetter(Features::enabled),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "include",
                                List.of()
                        ).forGetter(Features::include),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "exclude",
                                List.of()
                        ).forGetter(Features::exclude),
                        ATTEMPTS_MAP_CODEC.optionalFieldOf(
                                "attempts",
                                Map.of()
                        ).forGetter(Features::attempts),
                        PLACED_FEATURE_MAP_CODEC.optionalFieldOf(
                                "replacements",
                                Map.of()
                        ).forGetter(Features::replacements)
                ).apply(
                        instance,
                        Features::new
                )
        );

        /**
         * Lists become sorted, duplicate-free immutable copies, and maps become unmodifiable maps
         * sorted by key. Equality and re-encoding therefore do not depend on input order, and a
         * null collection, entry, key or value throws NullPointerException.
         */
        public Features {
            include = immutableIdentifiers(include, "include");
            exclude = immutableIdentifiers(exclude, "exclude");
            attempts = immutableMultipliers(
                    attempts,
                    "attempts",
                    MAX_ATTEMPTS_MULTIPLIER
            );
            replacements = immutableReplacements(replacements);
        }

        /**
         * Example: enabled with include [a, b] and exclude [b] allows a, rejects b because
         * exclusion wins, and rejects c because it is not in a non-empty include list.
         */
        public boolean allows(Identifier feature) {
            return allowsIdentifier(enabled, include, exclude, feature);
        }

        /**
         * Returns 0 for a disallowed feature even when attempts has an entry for it. Otherwise it
         * returns the stored value or 1.0; for example, attempts {a: 2.5} gives 2.5 for a and 1.0
         * for an allowed b.
         */
        public double attemptsMultiplier(Identifier feature) {
            return effectiveMultiplier(allows(feature), attempts, feature);
        }
    }

    /**
     * Spawn settings: the same include/exclude filter as features, per-entity weight multipliers,
     * a switch for the original mob list, and extra spawn entries.
     */
    public record Spawning(
            boolean enabled,
            List<Identifier> include,
            List<Identifier> exclude,
            Map<Identifier, Double> weights,
            boolean originalMobs,
            List<SpawnAddition> additions
    ) {
        public static final Spawning DEFAULT = new Spawning(
                true,
                List.of(),
                List.of(),
                Map.of(),
                true,
                List.of()
        );

        public static final Codec<Spawning> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.BOOL.optionalFieldOf(
                                "enabled",
                                true
                        ).forGetter(Spawning::enabled),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "include",
                                List.of()
                        ).forGetter(Spawning::include),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "exclude",
                                List.of()
                        ).forGetter(Spawning::exclude),
                        WEIGHT_MAP_CODEC.optionalFieldOf(
                                "weights",
                                Map.of()
                        ).forGetter(Spawning::weights),
                        Codec.BOOL.optionalFieldOf(
                                "original_mobs",
                                true
                        ).forGetter(Spawning::originalMobs),
                        SpawnAddition.CODEC.listOf().optionalFieldOf(
                                "additions",
                                List.of()
                        ).forGetter(Spawning::additions)
                ).apply(
                        instance,
                        Spawning::new
                )
        );

        /**
         * additions is copied with its order and duplicates kept, unlike include and exclude,
         * which are sorted and deduplicated; a null element makes List.copyOf throw.
         */
        public Spawning {
            include = immutableIdentifiers(include, "include");
            exclude = immutableIdentifiers(exclude, "exclude");
            weights = immutableMultipliers(
                    weights,
                    "weights",
                    Double.MAX_VALUE
            );
            additions = List.copyOf(Objects.requireNonNull(
                    additions,
                    "additions"
            ));
        }

        public boolean allows(Identifier entity) {
            return allowsIdentifier(enabled, include, exclude, entity);
        }

        /**
         * Converts the type to its registry key with EntityType.getKey and applies the identifier
         * filter, so both overloads give the same answer for the same entity.
         */
        public boolean allows(EntityType<?> entityType) {
            return allows(EntityType.getKey(Objects.requireNonNull(
                    entityType,
                    "entityType"
            )));
        }

        /**
         * A disallowed entity gets weight 0 whatever weights holds for it; an allowed entity with
         * no entry keeps 1.0.
         */
        public double weightMultiplier(Identifier entity) {
            return effectiveMultiplier(allows(entity), weights, entity);
        }

        public double weightMultiplier(EntityType<?> entityType) {
            Objects.requireNonNull(entityType, "entityType");
            return weightMultiplier(EntityType.getKey(entityType));
        }

        /**
         * Turning the whole section off also turns off original mobs, even when original_mobs is
         * true.
         */
        public boolean usesOriginalMobs() {
            return enabled && originalMobs;
        }
    }

    /**
     * One extra spawn entry. The constructor requires a non-MISC category equal to the entity
     * type's own category, a positive weight and counts, and minCount no greater than maxCount.
     */
    public record SpawnAddition(
            MobCategory category,
            EntityType<?> entityType,
            int weight,
            int minCount,
            int maxCount
    ) {
        /**
         * Wire shape with no cross-field checks. Decoding fills it first so that decode can turn
         * rule violations into DataResult errors instead of constructor exceptions.
         */
        private record Encoded(
                MobCategory category,
                EntityType<?> entityType,
                int weight,
                int minCount,
                int maxCount
        ) {
            /**
             * All five keys are required; weight and both counts must be at least 1, which covers
             * the constructor's requirePositive checks before decode runs.
             */
            private static final Codec<Encoded> CODEC = RecordCodecBuilder.create(
                    instance -> instance.group(
                            MobCategory.CODEC.fieldOf("category").forGetter(Encoded::category),
                            EntityType.CODEC.fieldOf("entity_type")
                                    .forGetter(Encoded::entityType),
                            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight")
                                    .forGetter(Encoded::weight),
                            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("min_count")
                                    .forGetter(Encoded::minCount),
                            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("max_count")
                                    .forGetter(Encoded::maxCount)
                    ).apply(instance, Encoded::new)
            );
        }

        /**
         * Decoding goes through decode for the cross-field checks. Encoding copies the fields back
         * unchanged and cannot fail, because any existing SpawnAddition has already passed the
         * constructor.
         */
        public static final Codec<SpawnAddition> CODEC = Encoded.CODEC.comapFlatMap(
                SpawnAddition::decode,
                addition -> new Encoded(
                        addition.category,
                        addition.entityType,
                        addition.weight,
                        addition.minCount,
                        addition.maxCount
                )
        );

        public SpawnAddition {
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(entityType, "entityType");
            // MISC is rejected before the category comparison, so a MISC entity type fails here
            // even though its category would match.
            if (category == MobCategory.MISC) {
                throw new IllegalArgumentException("Spawn additions do not support the misc category");
            }
            // Example: category MONSTER with an entity type whose own category is CREATURE throws.
            if (category != entityType.getCategory()) {
                throw new IllegalArgumentException(
                        "Spawn addition category " + category
                                + " does not match entity type category " + entityType.getCategory()
                );
            }
            requirePositive(weight, "weight");
            requirePositive(minCount, "minCount");
            requirePositive(maxCount, "maxCount");
            // Equal counts pass; for example, min 2 and max 2 is accepted.
            if (minCount > maxCount) {
                throw new IllegalArgumentException("minCount must not exceed maxCount");
            }
        }

        public Identifier entityId() {
            return EntityType.getKey(entityType);
        }

        /**
         * Repeats the constructor's cross-field checks in the same order but returns errors
         * instead of throwing, so the constructor call at the end does not throw for input that
         * passed the codec's range checks.
         */
        private static DataResult<SpawnAddition> decode(Encoded encoded) {
            if (encoded.category == MobCategory.MISC) {
                return DataResult.error(() -> "Spawn additions do not support category misc");
            }
            if (encoded.category != encoded.entityType.getCategory()) {
                return DataResult.error(() -> "Spawn addition category " + encoded.category
                        + " does not match entity type " + EntityType.getKey(encoded.entityType)
                        + " category " + encoded.entityType.getCategory());
            }
            if (encoded.minCount > encoded.maxCount) {
                return DataResult.error(() -> "Spawn addition min_count must not exceed max_count: "
                        + encoded.minCount + " > " + encoded.maxCount);
            }
            return DataResult.success(new SpawnAddition(
                    encoded.category,
                    encoded.entityType,
                    encoded.weight,
                    encoded.minCount,
                    encoded.maxCount
            ));
        }
    }

    public record Structures(
            boolean enabled,
            List<Identifier> include,
            List<Identifier> exclude
    ) {
        public static final Structures DEFAULT = new Structures(
                true,
                List.of(),
                List.of()
        );

        public static final Codec<Structures> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.BOOL.optionalFieldOf(
                                "enabled",
                                true
                        ).forGetter(Structures::enabled),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "include",
                                List.of()
                        ).forGetter(Structures::include),
                        IDENTIFIER_LIST_CODEC.optionalFieldOf(
                                "exclude",
                                List.of()
                        ).forGetter(Structures::exclude)
                ).apply(
                        instance,
                        Structures::new
                )
        );

        public Structures {
            include = immutableIdentifiers(include, "include");
            exclude = immutableIdentifiers(exclude, "exclude");
        }

        public boolean allows(Identifier structure) {
            return allowsIdentifier(enabled, include, exclude, structure);
        }
    }

    /**
     * Copies through a TreeSet, which sorts by string form and drops duplicates; for example, [b,
     * a, b] becomes [a, b] and an empty list stays empty. A null list or null entry throws
     * NullPointerException naming the field.
     */
    private static List<Identifier> immutableIdentifiers(
            List<Identifier> identifiers,
            String field
    ) {
        Objects.requireNonNull(identifiers, field);
        TreeSet<Identifier> sorted = new TreeSet<>(IDENTIFIER_ORDER);
        for (Identifier identifier : identifiers) {
            sorted.add(Objects.requireNonNull(identifier, field + " entry"));
        }
        return List.copyOf(sorted);
    }

    /**
     * Sorts the entries by key and checks each value against [0, maximum]. The LinkedHashMap keeps
     * that sorted order behind an unmodifiable view. A null key or value throws
     * NullPointerException, and an out-of-range value throws IllegalArgumentException naming the
     * key.
     */
    private static Map<Identifier, Double> immutableMultipliers(
            Map<Identifier, Double> multipliers,
            String field,
            double maximum
    ) {
        Objects.requireNonNull(multipliers, field);
        List<Map.Entry<Identifier, Double>> entries = new ArrayList<>(multipliers.entrySet());
        entries.sort(Map.Entry.comparingByKey(IDENTIFIER_ORDER));
        Map<Identifier, Double> sorted = new LinkedHashMap<>(entries.size());
        for (Map.Entry<Identifier, Double> entry : entries) {
            Identifier identifier = Objects.requireNonNull(entry.getKey(), field + " key");
            Double multiplier = Objects.requireNonNull(entry.getValue(), field + " value");
            requireInRange(multiplier, 0.0D, maximum, field + "[" + identifier + "]");
            // Stores -0.0 as 0.0: -0.0 == 0.0 is true, so the ternary picks the positive zero, and
            // Double.equals, which tells the two apart, then treats both inputs alike.
            sorted.put(identifier, multiplier == 0.0D ? 0.0D : multiplier);
        }
        return Collections.unmodifiableMap(sorted);
    }

    /**
     * Same key sorting as immutableMultipliers, with no value check; holders are stored as given.
     */
    private static Map<Identifier, Holder<PlacedFeature>> immutableReplacements(
            Map<Identifier, Holder<PlacedFeature>> replacements
    ) {
        Objects.requireNonNull(replacements, "replacements");
        List<Map.Entry<Identifier, Holder<PlacedFeature>>> entries =
                new ArrayList<>(replacements.entrySet());
        entries.sort(Map.Entry.comparingByKey(IDENTIFIER_ORDER));
        Map<Identifier, Holder<PlacedFeature>> sorted =
                new LinkedHashMap<>(entries.size());
        for (Map.Entry<Identifier, Holder<PlacedFeature>> entry : entries) {
            sorted.put(
                    Objects.requireNonNull(entry.getKey(), "replacements key"),
                    Objects.requireNonNull(entry.getValue(), "replacements value")
            );
        }
        return Collections.unmodifiableMap(sorted);
    }

    /**
     * An empty include list admits everything, exclusion wins over inclusion, and enabled false
     * rejects every identifier. A null identifier throws even when the section is disabled,
     * because that check runs first.
     */
    private static boolean allowsIdentifier(
            boolean enabled,
            List<Identifier> include,
            List<Identifier> exclude,
            Identifier identifier
    ) {
        Objects.requireNonNull(identifier, "identifier");
        return enabled
                && (include.isEmpty() || include.contains(identifier))
                && !exclude.contains(identifier);
    }

    private static double effectiveMultiplier(
            boolean allowed,
            Map<Identifier, Double> multipliers,
            Identifier identifier
    ) {
        return allowed ? multipliers.getOrDefault(identifier, 1.0D) : 0.0D;
    }

    private static void requirePositive(int value, String field) {
        if (value <= 0) {
            throw new IllegalArgumentException(
                    field + " must be positive, got " + value
            );
        }
    }

    /**
     * NaN fails Double.isFinite, so it is rejected along with infinities, zero and negative
     * values.
     */
    private static void requirePositiveFinite(double value, String field) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(
                    field + " must be finite and greater than zero, got " + value
            );
        }
    }

    private static void requireInRange(
            double value,
            double minimum,
            double maximum,
            String field
    ) {
        // Non-finite values are rejected first, so NaN, which fails every comparison, cannot pass
        // the bounds checks.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    field + " must be in range [" + minimum + ", " + maximum
                            + "], got " + value
            );
        }
    }
}

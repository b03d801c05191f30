/*
 * Finds every mixin listed in the mod's mixin configs, collects the classes each one targets and
 * then tries to load each distinct target, gathering any failures into one exception. main drives
 * the whole run. targets reads a mixin's class file with ASM and pulls the names out of its
 * annotation. readJson and strings read the JSON resources, and resource turns a missing resource
 * into an IllegalStateException that names it. The same context class loader serves every resource
 * and every load.
 */
package dev.mc3.devtools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Loads the target class of every mixin listed in the mod's mixin configs (a failed mixin
 * transformation surfaces here too) and fails naming those that cannot load. Mixin classes are
 * read as bytes, never loaded, and targets are not initialised.
 */
public final class MixinLoadTestMain {
	/**
	 * targets looks for this descriptor only among the class's invisible (class-retained)
	 * annotations.
	 */
	private static final String MIXIN_ANNOTATION = "Lorg/spongepowered/asm/mixin/Mixin;";
	/**
	 * Config keys whose arrays list mixin class names relative to the config's package; strings
	 * skips any key that a config lacks.
	 */
	private static final String[] MIXIN_LISTS = {"mixins", "client"};

	private MixinLoadTestMain() {
	}

	public static void main(String[] args) throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Each entry of the mod's "mixins" array is read as a string resource path; with no such
		// key there are no configs and the run reports zero targets.
		List<String> configs = strings(readJson(loader, "fabric.mod.json"), "mixins");
		// A TreeSet merges targets shared by several mixins and makes the load order and the
		// failure list alphabetical.
		Set<String> targets = new TreeSet<>();
		// Counts mixins rather than targets, since one mixin may add several targets or none.
		int mixinCount = 0;
		for (String config : configs) {
			JsonObject json = readJson(loader, config);
			// A config without a "package" key makes this line throw.
			String mixinPackage = json.get("package").getAsString();
			for (String list : MIXIN_LISTS) {
				for (String mixin : strings(json, list)) {
					// For example, package "dev.mc3.mixin" and entry "client.Foo" give
					// "dev.mc3.mixin.client.Foo".
					targets.addAll(targets(loader, mixinPackage + "." + mixin));
					mixinCount++;
				}
			}
		}

		List<String> failed = new ArrayList<>();
		for (String target : targets) {
			try {
				// Passing false loads the class without running its static initialisers; each
				// failure is recorded so that every target is tried before anything is reported.
				Class.forName(target, false, loader);
			} catch (ClassNotFoundException | LinkageError | RuntimeException exception) {
				failed.add(target + " (" + exception + ")");
			}
		}
		// An exception escaping main ends the run as failed, listing all failures at once.
		if (!failed.isEmpty()) {
			throw new IllegalStateException("MC3 mixin load test: " + failed.size() + " of " + targets.size()
					+ " mixin targets failed to load: " + String.join(", ", failed));
		}
		System.out.println("MC3 mixin load test: " + targets.size() + " targets of " + mixinCount
				+ " mixins in " + configs.size() + " configs loaded");
	}

	/** The class names in a {@code @Mixin}'s {@code value} and {@code targets}. */
	private static List<String> targets(ClassLoader loader, String mixinClass) throws IOException {
		ClassNode node = new ClassNode();
		// A dotted name maps to a resource path, for example a.b.C to a/b/C.class; a missing class
		// file throws from resource and stops the whole run.
		try (InputStream in = resource(loader, mixinClass.replace('.', '/') + ".class")) {
			// SKIP_CODE leaves method bodies unparsed, since only class-level annotations are
			// needed.
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		List<String> targets = new ArrayList<>();
		// ASM leaves invisibleAnnotations null when a class has none.
		List<AnnotationNode> annotations = node.invisibleAnnotations == null ? List.of() : node.invisibleAnnotations;
		for (AnnotationNode annotation : annotations) {
			// values is null when the annotation sets no members.
			if (!MIXIN_ANNOTATION.equals(annotation.desc) || annotation.values == null) continue;
			// ASM stores members as alternating name and value entries, so i walks the names and i
			// + 1 holds each value.
			for (int i = 0; i < annotation.values.size(); i += 2) {
				String name = (String) annotation.values.get(i);
				if (!(annotation.values.get(i + 1) instanceof List<?> values)) continue;
				if (name.equals("value")) {
					// Class literals arrive as ASM Types; for example Lnet/x/Foo; gives net.x.Foo.
					for (Object value : values) targets.add(((Type) value).getClassName());
				} else if (name.equals("targets")) {
					// String targets are internal names, so a/b/C becomes a.b.C.
					for (Object value : values) targets.add(((String) value).replace('/', '.'));
				}
			}
		}
		return targets;
	}

	private static JsonObject readJson(ClassLoader loader, String name) throws IOException {
		try (Reader reader = new InputStreamReader(resource(loader, name), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	private static InputStream resource(ClassLoader loader, String name) {
		InputStream in = loader.getResourceAsStream(name);
		// getResourceAsStream returns null for a missing resource.
		if (in == null) throw new IllegalStateException("Missing resource " + name);
		return in;
	}

	private static List<String> strings(JsonObject json, String key) {
		List<String> result = new ArrayList<>();
		if (json.has(key)) {
			for (JsonElement element : json.getAsJsonArray(key)) result.add(element.getAsString());
		}
		return result;
	}
}

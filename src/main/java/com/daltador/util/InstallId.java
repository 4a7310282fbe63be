package com.daltador.util;

import com.daltador.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A random identifier for this install. It is generated once as a random UUID and stored
 * under the user's config directory; nothing in it is derived from the machine or the account.
 */
public final class InstallId {
	private static final Pattern SHAPE = Pattern.compile(
			"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	private static volatile String id;

	private InstallId() {
	}

	/** The identifier for this install, created and remembered on first use. */
	public static String get() {
		// Fast path without the lock. The field is volatile, so other threads see a fully loaded
		// id.
		String known = id;
		if (known != null) {
			return known;
		}
		synchronized (InstallId.class) {
			// Checked again under the lock, so concurrent first callers read and write the file
			// only once.
			if (id == null) {
				id = load();
			}
			return id;
		}
	}

	private static String load() {
		Path file = Platform.configDir().resolve("daltador").resolve("install-id");
		try {
			if (Files.isReadable(file)) {
				String stored = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
				// Only a lowercase UUID string is accepted. Anything else is replaced by a fresh
				// id.
				if (SHAPE.matcher(stored).matches()) {
					return stored;
				}
			}
		} catch (IOException ignored) {
			// Fall through to minting a fresh one.
		}
		String fresh = UUID.randomUUID().toString();
		try {
			Files.createDirectories(file.getParent());
			// If this write fails, the id lasts only for this process, and the next run mints
			// another.
			Files.write(file, fresh.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
			// Unwritable config directory: the fresh id is used without being stored.
		}
		return fresh;
	}
}

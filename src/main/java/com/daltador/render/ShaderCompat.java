package com.daltador.render;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Detects whether a shader pack is in use, via Iris's public API by reflection, so the mod runs with
 * or without Iris and never links it at compile time. The state is probed at most about twice a second.
 *
 * Some packs are also flagged as losing soft light; which packs those are is carried by
 * packLosesSoftLight(), read from the pack's name.
 */
final class ShaderCompat {
	private ShaderCompat() {
	}

	private static final long RECHECK_MS = 500L;
	private static final String API = "net.irisshaders.iris.api.v0.IrisApi";
	private static final String[] IRIS = {"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"};

	/** Pack names that lose soft light; entries match by prefix, so version suffixes need no listing. */
	private static final String[] LOSES_SOFT_LIGHT = {"photon", "bliss"};

	private static boolean looked;
	private static Object api;
	private static Method inUse;
	private static Method packName;
	private static long checkedAt;
	private static boolean packOn;
	private static boolean losesSoftLight;

	/** True while Iris is installed and a shader pack is applied. False also when Iris isn't installed. */
	static boolean packInUse() {
		refresh();
		return packOn;
	}

	/** True while Iris is installed at all, pack or no pack. */
	static boolean irisInstalled() {
		refresh();
		return api != null;
	}

	/** True while the applied shader pack is one of those that lose soft light. */
	static boolean packLosesSoftLight() {
		refresh();
		return packOn && losesSoftLight;
	}

	private static void refresh() {
		long now = System.currentTimeMillis();
		// checkedAt starts at 0, so the first call always probes; later calls reuse the cached
		// answers for RECHECK_MS.
		if (now - checkedAt < RECHECK_MS) {
			return;
		}
		// Stamped before probing, so a failing probe also waits RECHECK_MS before the next try.
		checkedAt = now;
		// Lookup runs once; a failure stays for the session, while the in-use state is re-read on
		// each probe.
		if (!looked) {
			looked = true;
			try {
				Class<?> iris = Class.forName(API);
				api = iris.getMethod("getInstance").invoke(null);
				inUse = iris.getMethod("isShaderPackInUse");
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				api = null; // not installed, or an API mismatch: pack support is off
			}
			packName = null;
			// Resolved apart from the API, so it may exist while api is null; packOn then stays
			// false and it goes unused.
			for (String cls : IRIS) {
				try {
					packName = Class.forName(cls).getMethod("getCurrentPackName");
					break;
				} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
					// Not under this name; try the next known Iris main class.
				}
			}
		}
		try {
			packOn = api != null && (Boolean) inUse.invoke(api);
		} catch (ReflectiveOperationException | RuntimeException e) {
			packOn = false;
		}
		// The pack is identified by its name prefix.
		losesSoftLight = false;
		if (packOn && packName != null) {
			try {
				Object name = packName.invoke(null);
				// Locale.ROOT lowercasing makes the prefix match case-blind and independent of the
				// JVM locale.
				String folder = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
				for (String family : LOSES_SOFT_LIGHT) {
					losesSoftLight |= folder.startsWith(family);
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				losesSoftLight = false;
			}
		}
	}
}

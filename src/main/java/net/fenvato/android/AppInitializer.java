/*
 * Prepares the activity before its layout is built. Text resources are filled in only when none
 * are set yet, and then the music manager gets the activity as its context.
 */
package net.fenvato.android;

/**
 * Setup that must exist before the first layout: the text resources that setupLayout reads and
 * the context of the music that the game view starts.
 */
final class AppInitializer {

	private AppInitializer() {
	}

	static void init(BaseMainActivity activity) {
		if (activity.resources == null) {
			activity.resources = TextResources.instance;
		}
		MusicManager.setContext(activity);
	}
}

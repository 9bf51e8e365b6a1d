/*
 * Keeps one process-wide list of stage listeners; coordinators report a stage through
 * callListener, which hands the stage and coordinator to each listener in the order it was added.
 */
package jeus.transaction.profile;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import jeus.transaction.Coordinator;

/**
 * Calls the listeners added at each stage a coordinator reaches.
 */
public final class ProfileManager {
	private static final ProfileManager instance = new ProfileManager();

	/**
	 * Copy-on-write, so a listener added during a callListener loop is not seen by that loop and
	 * never disturbs it.
	 */
	private final CopyOnWriteArrayList<BiConsumer<CoordinatorProfileStages, Coordinator>> listeners = new CopyOnWriteArrayList<BiConsumer<CoordinatorProfileStages, Coordinator>>();

	public static ProfileManager getInstance() {
		return instance;
	}

	public void addListener(BiConsumer<CoordinatorProfileStages, Coordinator> listener) {
		listeners.add(listener);
	}

	public void callListener(CoordinatorProfileStages stage, Coordinator coordinator) {
		for (BiConsumer<CoordinatorProfileStages, Coordinator> listener : listeners)
			listener.accept(stage, coordinator);
	}
}

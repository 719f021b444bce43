package com.lanvadex.airspeed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the registered actions; the subclass loads the model in init(). */
public abstract class ActionDispatcher {
	/** newest first, so that a handler made later takes over its name */
	static final List<ActionHandler> handlers = new CopyOnWriteArrayList<>();

	protected abstract void init() throws Exception;

	/** The start's way to init(), which stays protected as the subclass declares it. */
	public void start() throws Exception {
		init();
	}
}

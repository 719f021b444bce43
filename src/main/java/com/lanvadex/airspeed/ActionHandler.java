package com.lanvadex.airspeed;

/** An action. Making one registers it under its name, in place of any handler registered there before. */
public abstract class ActionHandler {

	protected ActionHandler() {
		// the name is asked for on dispatch, when a subclass's fields are set
		ActionDispatcher.handlers.add(0, this);
	}

	public abstract String getName();

	public abstract int getUpdate();

	public abstract long getAccess();

	public abstract String getModuleId();

	protected abstract void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception;
}

package standin;

import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the meeting core, which is not part of this service: the actions that the CAS events
 * are handed to, each only logging what it got. The servlet loads this class by the name web.xml gives.
 */
public class MeetingCoreStandIn extends ActionHandler {
	private static final Logger logger = LogManager.getLogger(MeetingCoreStandIn.class);

	static {
		for (String action : new String[] { "cas-client-api-url-received", "cas-recording-started", "cas-captioning-started",
				"process-cas-sip-event", "process-cas-recording-event" }) {
			new MeetingCoreStandIn(action);
		}
	}

	private final String name;

	protected MeetingCoreStandIn(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getUpdate() {
		return 0;
	}

	@Override
	public long getAccess() {
		return 0L;
	}

	@Override
	public String getModuleId() {
		return "MEETING";
	}

	@Override
	protected void execute(Context ctx, ActionRequest req, ActionResponse resp) {
		logger.info("meeting core got {}: {}", name, req);
	}
}

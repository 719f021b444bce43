/*
 * Runs each action request on a Context of its own and answers with a results document whose
 * status element holds ok or the failure's code. The action's rows follow only on ok. Startup
 * order matters: the model is loaded before its enum tables are read. The named handler classes
 * load last, so any handler made then is newer and is found first by dispatch.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.webrtc.CASActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Init;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers /api/xml?action=NAME&... with the action's rows, or with the status of its failure. Its
 * start loads the model and the enum tables, registers the actions, and loads the classes that the
 * init parameter "handlers" names, which register the actions of the meeting core.
 */
public class ActionServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger(ActionServlet.class);

	@Override
	public void init() throws ServletException {
		try {
			new Init().start();
			Init.initEnumTables();
			ConfigProperty.enumTablesDataMap.forEach((table, rows) -> logger.info("enum table {} loaded: {} rows", table, rows.size()));
			CASActionHandler.initialize();
			// Class.forName loads and initializes each class, and each name is trimmed, so "a, b"
			// works. A missing parameter or an unknown class fails the start as a
			// ServletException.
			for (String name : getInitParameter("handlers").split(",")) {
				Class.forName(name.trim());
			}
		} catch (Exception e) {
			throw new ServletException("start failed", e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getParameter("action");
		Map<String, String> parameters = new HashMap<>();
		// Only the first value of a repeated parameter is kept, so ?x=1&x=2 gives x=1. The action
		// name itself stays among the parameters.
		request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
		ActionResponse rows = new ActionResponse();
		String status = "ok";
		// The Context is named after the action, so a missing action parameter fails as invalid
		// "action null". Closing the Context releases any connection opened during dispatch.
		try (Context ctx = new Context(action)) {
			ctx.dispatch(action, new ActionRequest(parameters, ctx), rows);
		} catch (Exception e) {
			logger.error("action " + action + " failed", e);
			// Any other exception, a runtime one included, reports internal-error. The full
			// failure is logged either way.
			status = e instanceof StatusException ? ((StatusException) e).getCode() : "internal-error";
		}
		response.setContentType("text/xml;charset=utf-8");
		// Rows added before a failure are dropped, so a failed lookup answers with only
		// <results><status code="no-data"/></results>.
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<results><status code=\"" + status + "\"/>"
			+ ("ok".equals(status) ? rows.toXml() : "") + "</results>\n");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST is handled the same way, with its parameters read through getParameter.
		doGet(request, response);
	}
}

package com.lanvadex.airspeed;

import java.util.ArrayList;

/** The rows of a query, in its order. */
public class Rows extends ArrayList<Row> {
}

/*
 * An Info model with no fields of its own; getFields() gives null.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

public class AWSServerInfo extends Info {
}

/*
 * A model declaring no fields; its inherited getFields() returns null.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

public class AccountSharedSecret extends Info {
}

/*
 * Declares TeleProviderSetting, an Info subclass that adds no members.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

public class TeleProviderSetting extends Info {
}

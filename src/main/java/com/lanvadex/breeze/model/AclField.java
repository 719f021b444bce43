package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/**
 * Model for the PPS_ACL_FIELDS table: one value per ACL id (a sco or an account) and field, the
 * field being one of FieldName's ids.
 */
public class AclField extends Info {
	static private final Fields fields = new Fields("PPS_ACL_FIELDS");

	static public final String ID = fields.primaryKey("acl-id");
	static public final String FIELD_ID = fields.primaryKey("field-id");
	static public final String VALUE = fields.addString("value");

	protected Fields getFields() {
		return fields;
	}
}

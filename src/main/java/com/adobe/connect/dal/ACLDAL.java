package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;

/** Reads the ACL fields of scos and accounts. */
public class ACLDAL {

	/** NoData when the id has no such field */
	public static Row getAclFieldValueById(Context ctx, Id id, String fieldId) throws Exception {
		return ctx.prepareStatement("SELECT * FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID = ?", id, fieldId).getRow();
	}
}

/*
 * Defines the permission model as the PPS_PERMISSIONS table, with a primary key and a long column
 * whose values are named bit flags. Static initializers register the key, the column and each flag
 * with one shared Fields object in declaration order, and every Permission instance reports that
 * object through getFields. Each flag is a distinct power of two, so flags combine in one long by
 * OR-ing them: BIT_VIEW (4) with BIT_MODIFY (8) gives 12.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Permission extends Info {
	private static final Logger logger = LogManager.getLogger(Permission.class);
	
    /**
     * Must stay above every member that calls into it, because static initializers run top to
     * bottom; placed lower, it would still be null when ID and the others are set up.
     */
    static private final Fields fields = new Fields("PPS_PERMISSIONS");

    static public final String ID = fields.primaryKey("permission-id");
    /**
     * Declared as a long so that flags up to 2^59 fit in the column value.
     */
    static public final String GRANTED = fields.addLong("permission-bit-enum");

    /**
     * Attaches an enumeration to GRANTED. Each add below pairs a numeric value with a name and
     * returns the String kept in its BIT_ constant, so this must come before those adds for the
     * same ordering reason as fields.
     */
    static public final Enum ENUM_GRANTED = fields.addEnum(GRANTED);
        /**
         * Values start at 2 (2^1), so the value 1 has no name here.
         */
        static public final String BIT_SEE_IN_LIST = ENUM_GRANTED.add(2, "bit-see-in-list");
        static public final String BIT_VIEW = ENUM_GRANTED.add(4, "bit-view");
        static public final String BIT_MODIFY = ENUM_GRANTED.add(8, "bit-modify");
        static public final String BIT_RENAME = ENUM_GRANTED.add(16, "bit-rename");
        static public final String BIT_VIEW_PERMISSIONS = ENUM_GRANTED.add(32, "bit-view-permissions");
        static public final String BIT_SET_PERMISSIONS = ENUM_GRANTED.add(64, "bit-set-permissions");
        static public final String BIT_DELETE = ENUM_GRANTED.add(128, "bit-delete");
        static public final String BIT_CREATE = ENUM_GRANTED.add(256, "bit-create");
        static public final String BIT_TRACKING_EMAIL = ENUM_GRANTED.add(512, "bit-tracking-email");
        static public final String BIT_VIEW_REPORT = ENUM_GRANTED.add(1024, "bit-view-report");
        static public final String BIT_APPEND = ENUM_GRANTED.add(2048, "bit-append");
        static public final String BIT_DOWNLOAD = ENUM_GRANTED.add(4096, "bit-download");
        /**
         * 8192 (2^13) is not used; the flags jump from 4096 straight to 16384.
         */
        static public final String BIT_ADMINISTRATE_ACCOUNT = ENUM_GRANTED.add(16384, "bit-administrate-account");
        static public final String BIT_CREATE_USER = ENUM_GRANTED.add(32768, "bit-create-user");
        static public final String BIT_RESET_PASSWORD = ENUM_GRANTED.add(65536, "bit-reset-password");
        static public final String BIT_CHANGE_ROLE = ENUM_GRANTED.add(131072, "bit-change-role");
        static public final String BIT_ENROLL_SELF = ENUM_GRANTED.add(262144, "bit-enroll-self");
        static public final String BIT_AUTHOR = ENUM_GRANTED.add(524288, "bit-author");
        static public final String BIT_STEALTH = ENUM_GRANTED.add(1048576, "bit-stealth");
        static public final String BIT_OVERRIDE_BIT = ENUM_GRANTED.add(2097152, "bit-override-bit");
        static public final String BIT_HOST = ENUM_GRANTED.add(4194304, "bit-host");
        static public final String BIT_VIEW_ACCOUNT = ENUM_GRANTED.add(8388608, "bit-view-account");
        static public final String BIT_REGISTER = ENUM_GRANTED.add(16777216, "bit-register");
        static public final String BIT_PRESENT = ENUM_GRANTED.add(33554432, "bit-present");
        static public final String BIT_LEARNER = ENUM_GRANTED.add(67108864, "bit-learner");
        static public final String BIT_VIEW_PRINCIPAL = ENUM_GRANTED.add(134217728, "bit-view-principal");
        /**
         * 268435456 (2^28) and 536870912 (2^29) have no name; after 2^27 the next flag is this
         * one, 2^30.
         */
        static public final String BIT_SYSTEM = ENUM_GRANTED.add(1073741824, "bit-system");
        /**
         * From 2^31 on, the literal needs the L suffix. Without it, 2147483648 is outside int's
         * range and does not compile.
         */
        static public final String BIT_READ_ANNOTATIONS = ENUM_GRANTED.add(2147483648L, "bit-read-annotations");
        static public final String BIT_WRITE_ANNOTATIONS = ENUM_GRANTED.add(4294967296L, "bit-write-annotations");
        static public final String BIT_MANAGE_ANNOTATIONS = ENUM_GRANTED.add(8589934592L, "bit-manage-annotations");
        static public final String BIT_PROMOTE_TO_ADMIN = ENUM_GRANTED.add(17179869184L, "bit-promote-to-admin");
        static public final String BIT_NO_KNOCKING_REQUIRED = ENUM_GRANTED.add(34359738368L, "bit-no-knocking-required");
        static public final String BIT_VIEW_USER_DATA = ENUM_GRANTED.add(68719476736L, "bit-view-user-data");
        static public final String BIT_ADD_USERS_GROUPS_WEBUI = ENUM_GRANTED.add(137438953472L, "bit-add-users-groups-webui");
        static public final String BIT_ADD_USERS_GROUPS_CSV = ENUM_GRANTED.add(274877906944L, "bit-add-users-groups-csv");
        static public final String BIT_SET_CONTENT_MEETING_PERMISSIONS = ENUM_GRANTED.add(549755813888L, "bit-set-content-meeting-permissions");
        static public final String BIT_USER_PROFILE_FIELDS = ENUM_GRANTED.add(1099511627776L, "bit-user-profile-fields");
        static public final String BIT_CHANGE_LOGIN_PW_POLICY = ENUM_GRANTED.add(2199023255552L, "bit-change-login-pw-policy");
        static public final String BIT_DELETE_USERS_GROUPS = ENUM_GRANTED.add(4398046511104L, "bit-delete-users-groups");
        static public final String BIT_MODIFY_CURRENT_USERS_GROUPS = ENUM_GRANTED.add(8796093022208L, "bit-modify-current-users-groups");
        static public final String BIT_CUSTOMIZATION = ENUM_GRANTED.add(17592186044416L, "bit-customization");
        static public final String BIT_COMPLIANCE = ENUM_GRANTED.add(35184372088832L, "bit-compliance");
        static public final String BIT_CHARGEBACKS = ENUM_GRANTED.add(70368744177664L, "bit-chargebacks");
        static public final String BIT_VIEW_SYSTEM_USAGE_REPORTS = ENUM_GRANTED.add(140737488355328L, "bit-view-system-usage-reports");
        static public final String BIT_QUOTA_THRESHOLD_NOTIICATIONS = ENUM_GRANTED.add(281474976710656L, "bit-quota-threshold-notifications");
        static public final String BIT_PENDING = ENUM_GRANTED.add(562949953421312L, "bit-pending");
        static public final String BIT_VIEW_HOSTED_PRINCIPALS = ENUM_GRANTED.add(1125899906842624L, "bit-view-hosted-principals");
        static public final String BIT_MODIFY_HOSTED_PRINCIPALS = ENUM_GRANTED.add(2251799813685248L, "bit-modify-hosted-principal");
        static public final String BIT_VIEW_ACCOUNT_TEMPLATE = ENUM_GRANTED.add(4503599627370496L, "bit-view-account-template");
        static public final String BIT_MODIFY_ACCOUNT_TEMPLATE = ENUM_GRANTED.add(9007199254740992L, "bit-modify-account-template");
        static public final String BIT_HOSTED_SUPER_ADMIN = ENUM_GRANTED.add(18014398509481984L, "bit-hosted-super-admin");
        static public final String BIT_FMS_ACCOUNTS = ENUM_GRANTED.add(36028797018963968L, "bit-fms-account");
        static public final String BIT_EVENT_SUPER_ADMIN = ENUM_GRANTED.add(72057594037927936L, "bit-event-super-admin");
        static public final String BIT_MANAGE_CQ_TEMPLATES = ENUM_GRANTED.add(144115188075855872L, "bit-manage-cq-templates");
        static public final String BIT_TAG_ACL = ENUM_GRANTED.add(288230376151711744L, "bit-tag-acl");
        /**
         * This is the highest flag, 2^59. A signed long still has room for 2^60 through 2^62
         * before reaching the sign bit.
         */
        static public final String BIT_VIEW_ANALYTIC_REPORT = ENUM_GRANTED.add(576460752303423488L, "bit-view-analytic-report");

    /**
     * Returns the static definitions, so every instance returns the same Fields object.
     */
    protected Fields getFields() {
        return fields;
    }
	
	public Permission() {
	}

	/**
	 * Init calls this form with true, and the flag is handed unchanged to Info.
	 */
	public Permission(boolean enumTable) {
	    super(enumTable);
	}
	
    /**
     * The body is empty, so no check runs and nothing is added to es, and every Permission passes
     * validation here.
     */
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }
}

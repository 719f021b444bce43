/*
 * Registers the database model classes and loads enum-table rows into a shared map. init
 * constructs one instance of each model class, and by Java rules that first use runs each class's
 * static initializers. initEnumTables then walks the enum tables known to Dictionary and stores
 * each table's rows in ConfigProperty.enumTablesDataMap, keyed by table name.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Initializes the database model fields.
 */
public class Init extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(Init.class);
	
	/**
	 * Only the constructor calls matter, since each object is discarded. Permission alone is built
	 * with true, and that value is forwarded to the Info constructor as its enumTable flag.
	 */
	protected void init() throws Exception {
		new AccessKey();
		new Account();
		new AccountFeature();
		new AccountPermission();
		new AccountSharedSecret();
		new AccountTOS();
		new Acl();
		new AclEntry();
		new AclField();
		new AclMultiField();
		new AclQuota();
		new AclQuotaHistory();
		new AclTeleProvider();
		new Action();
		new ActionPrincipalStatus();
		new Asset();
		new AssetHost();
		new AssetInteraction();
		new AWSServerInfo();
		new CQTemplate();
		new CurrentTranscript();
		new CurrentTranscriptInteraction();
		new EmailAliasGroup();
		new EventDetail();
		new Field();
		new FieldName();
		new GroupMember();
		new Host();
		new LearningPath();
		new Permission(true);
		new Preferences();
		new Principal();
		new ProductNotification();
		new RecordingConversionJob();
		new EncoderError();
		new EncoderJobErrorRecord();
		new CampaignMap();
		new ReportExportTemplates();
		new ReportExportTemplateColumns();
		new ResumeData();
		new Sco();
		new ScoActiveHost();
		new ScoAsset();
		new ScoReceipt();
		new ScoShortcut();
		new ServiceHost();
		new UserSession();
		new Tag();
		new TagGroup();
		new TeleDialInInfo();
		new TeleProfileConfNumber();
		new TeleProvider();
		new TeleProviderConfNumber();
		new TeleProviderField();
		new TeleProviderSetting();
		new TeleUserProfile();
		new Transcript();
		new TranscriptInteraction();
		new Tree();
		new User();
		new UserProductNotification();
		new IDPField();
		new IDPSocialProvider();
		new IDPSocialProviderDetails();
		new CloudStorProvider();
		new CloudStorRequest();
		new CloudStorProviderDetails();
		new IdentityTicket();
		new ScoActivityProgress();
		new Helpmap();
		new RefreshToken();
	}
	
    /**
     * Each table is loaded on its own, so a failure in one is logged inside initEnumTableData and
     * the loop moves on to the next.
     */
    public static void initEnumTables() {
    	Iterator<Info> enumItr = Dictionary.getEnumTables().iterator();
    	
    	while (enumItr.hasNext()) {
    		Info enumTable = enumItr.next();
    		initEnumTableData(enumTable);
    	}
    }
    
    private static void initEnumTableData(Info enumTable) {
    	Context ctx = null;
    	
    	try {
    		ctx = new Context("init-enum-table-data");
    		HashMap<Long, Row> tableMap = new HashMap<Long, Row>();
    		
			// Reads all columns of all rows from the table name given by the table's field
			// definitions, upper-cased.
			String sql = "SELECT * from " + ctx.getFields(enumTable).table.toUpperCase();
			Statement ps = ctx.prepareStatement(sql);
			Rows permRows = ps.getRows();
    		Iterator<Row> pItr = permRows.iterator();
    		while (pItr.hasNext()) {
    			Row permInfo = pItr.next();
    			// Rows are keyed by the database id read under the Permission.ID field name, so a
    			// duplicate id replaces the earlier row.
    			tableMap.put(permInfo.getId(Permission.ID).getDatabaseId(),permInfo);
    		}
    		// The map is stored only after every row is read. A table whose query throws gets no
    		// entry, an empty table maps to an empty HashMap, and a repeat call replaces the
    		// earlier map.
    		ConfigProperty.enumTablesDataMap.put(ctx.getFields(enumTable).table.toUpperCase(), tableMap);
    	} catch (Exception ex) {
    		// The exception is logged, not rethrown, so callers of initEnumTables never see it.
    		logger.error("error initializing enum table data " + ex);
    	} finally {
    		if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
					logger.error("Cannot close context.", e);
				}
				ctx = null;
			}
    	}
    }
}

/*
 * Defines the shared contract for a content provider of USIM phonebook contacts and groups: its
 * authority and content URIs, the path-segment strings behind those URIs, intent action strings,
 * and integer codes for load states, read results, sub-functions and record types. Callers build
 * queries from the URIs and pass the codes to the abstract methods, which report field lengths,
 * field and record counts and the USIM load state. The nested Contacts and Groups classes add
 * table URIs, MIME types and column names, and take _ID and _COUNT from BaseColumns. Every field
 * is implicitly public, static and final, so none can change at runtime.
 */
package com.almero.providers.skyusimcontacts;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public interface SkyUSimContacts {	
	// operator
    int OPERATOR_SKT = 0;
    int OPERATOR_KT  = 1;
    int OPERATOR_LGU = 2;
    /**
     * As an interface field, operator is a compile-time constant fixed at OPERATOR_SKT; choosing
     * another operator means changing this line and rebuilding.
     */
    int operator = OPERATOR_SKT;
    
    /**
     * Named load-state codes 0 through 3; setUSimLoadState and getUSimLoadState take and return a
     * plain int, so nothing in the types stops other values from being passed.
     */
    final int USIM_LOAD_NONE     = 0;
    final int USIM_LOAD_START    = 1;
    final int USIM_LOAD_PROGRESS = 2;   	
    final int USIM_LOAD_END      = 3;
    
    int FREE_RECORD_COUNT = 2;
    
    int USED_RECORD_COUNT = 1;
   
	final int MAX_RECORD_COUNT = 0;  
        
	final String AUTHORITY  = "com.almero.skyusimcontacts";
	/**
	 * Every URI below, including those in Contacts and Groups, is this base with one path
	 * appended, so changing AUTHORITY moves all of them; for example, CONTENT_URI is this base
	 * followed by the segment usim.
	 */
	final Uri    AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	
	final Uri INIT_DB_URI = Uri.withAppendedPath(AUTHORITY_URI, "usim_init_db");
	
	final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usim");
	
	@Deprecated
	final Uri CHECKLOAD_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimcheckload");	
	
	@Deprecated
	final Uri MAX_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimcount");
	@Deprecated
	final Uri NUM_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimnumcount");
	@Deprecated
	final Uri MAX_GRP_COUTN_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimcountgrp");
	@Deprecated
	final Uri NUM_GRP_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimnumgrpcount");
	final Uri SEARCHBOOK_DIALER_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimsearchbookdialer");
	final Uri SEARCHBOOK_RECENTCALL_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimsearchbookrecentcall");		
	
	final Uri GRP_URI     = Uri.withAppendedPath(AUTHORITY_URI, "usimgrp");	
	final Uri LOADGRP_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimloadgrp");	
	final Uri READALLGRP_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimreadallgrp");	
	
	@Deprecated
	final Uri FREE_COUTNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimfreecount");
	@Deprecated
	final Uri FREE_GRP_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimfreegrpcount");
	@Deprecated
	final Uri FREE_FIELD_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usimfreefieldcount");
	
	/**
	 * Each SKY_USIM_ string repeats the path segment of the matching URI above; for example,
	 * SKY_USIM_GRP and GRP_URI both use usimgrp, so a segment must be edited in both places to
	 * keep them equal.
	 */
	final String SKY_USIM_USIM        = "usim";
	final String SKY_USIM_CHECKLOAD   = "usimcheckload";
	
	final String SKY_USIM_MAX_COUNT       = "usimcount";
	final String SKY_USIM_NUM_COUNT       = "usimnumcount";
	final String SKY_USIM_MAX_GRP_COUTNT  = "usimcountgrp";
	final String SKY_USIM_FREE_COUTNT    = "usimfreecount";
	final String SKY_USIM_FREE_GRP_COUNT = "usimfreegrpcount";
	final String SKY_USIM_FREE_FIELD_COUNT = "usimfreefieldcount";
	
	final String SKY_USIM_NUM_GRP_COUNT = "usimnumgrpcount";
	final String SKY_USIM_SEARCHBOOK_DIALER = "usimsearchbookdialer";
	final String SKY_USIM_SEARCHBOOK_RECENTCALL = "usimsearchbookrecentcall";
	final String SKY_USIM_GRP = "usimgrp";
	final String SKY_USIM_LOADGRP = "usimloadgrp";
	final String SKY_USIM_READALLGRP = "usimreadallgrp";
	
    /**
     * These two values, 0 and 1, overlap numerically with other code sets here, such as TYPE_NAME
     * and TYPE_NUMBER, so a raw int cannot show which set it belongs to.
     */
    public static final int PBM_NUM_RECS_ADN        = 0;  
    public static final int PBM_NUM_RECS_ADN_GAS    = 1; 
    
	/**
	 * Read-result codes start at 10000, which keeps them apart from the small index and type codes
	 * in this interface; SUCCESS through ERROR run consecutively up to 10005.
	 */
	int PBM_READ_RECORD_SUCCESS   = 10000;
	int PBM_READ_RECORD_EMPTY     = 10001;
	int PBM_READ_RECORD_FAIL      = 10002;
	int PBM_READ_RECORD_NOT_READY = 10003;
	int PBM_READ_RECORD_READY     = 10004;
	int PBM_READ_RECORD_ERROR     = 10005;
   
    /**
     * Sub-function codes 0 to 9, named to match the subFn parameter of the methods below, which
     * take a plain int.
     */
    int SUBFN_DEFAULT = 0;        
    int SUBFN_ADN     = 1;
    int SUBFN_GENERIC = 2;
    int SUBFN_ANR     = 3;
    int SUBFN_EXT1    = 4;
    int SUBFN_EMAIL   = 5;
    int SUBFN_GAS     = 6;
    int SUBFN_ICI     = 7;
    int SUBFN_OCI     = 8;
    int SUBFN_FIND_NUM= 9;
    
    @Deprecated
    int getUSIMInfo(Context context, Uri usimUri);

    
    /**
     * Record-type codes 0 to 3, named to match the recordType parameter of getFieldLength and
     * getFieldCount.
     */
    int TYPE_NAME = 0;
    int TYPE_NUMBER = 1; 
    int TYPE_GROUPNAME = 2;
    int TYPE_EMAIL = 3;
  
		
	int getFieldLength(int recordType, int subFn);
	int getFieldCount(int recordType);	
	int getRecordCount(int subFn, int isNum);	

	void setUSimLoadState(int state);
    int getUSimLoadState();        


	@Deprecated
    int getPbrFieldLength(int subFn);
	@Deprecated
    int getPbrDefNumFieldLength();

    // [Start] Skyaction Related
     
    // Group Handling Related
    final static String USIM_LIST_GROUP_ACTION = "com.almero.app.contacts.action.USIM_LIST_GROUP_ACTION";
    /**
     * Intent action strings come in two namespaces: these use the contacts action prefix, while
     * the ACTION_ constants below use the skyusimcontacts prefix, so USIM_LOAD_ACTION and
     * ACTION_LOAD_USIM are different actions despite their similar names.
     */
    final static String USIM_EDIT_ACTION       = "com.almero.app.contacts.action.EDIT_USIM";
    final static String USIM_EDIT_GRP_ACTION   = "com.almero.app.contacts.action.EDIT_GRP_USIM";
    final static String USIM_INSERT_GRP_ACTION   = "com.almero.app.contacts.action.INSERT_GRP_USIM";
    
    final static String USIM_COPY_MOVE_ACTION = "com.almero.app.contacts.action.COPY_MOVE_USIM";

    // View Contact Related
    final static String USIM_VIEW_ACTION      = "com.almero.app.contacts.action.USIMVIEW";
    final static String USIM_SEND_DATA_ACTION = "com.almero.app.contacts.action.SEND_DATA_USIM";

    // Call Related
    final static String USIM_CALL_ACTION      = "com.almero.app.contacts.action.CALL_USIM";
    final static String USIM_LOAD_ACTION = "com.almero.app.contacts.action.LOAD_USIM";
    
    final static String USIM_INSERT_ACTION      = "com.almero.app.contacts.action.INSERT_USIM";

    // Grp Intent
    final static String ACTION_LOAD_USIM = "com.almero.app.skyusimcontacts.action.LOAD_USIM";     
    final static String ACTION_DELETE_USIM = "com.almero.app.skyusimcontacts.action.DELETE_USIM";     
    final static String ACTION_DELETE_USIM_GROUP = "com.almero.app.skyusimcontacts.action.DELETE_USIM_GROUP"; 
    final static String ACTION_VIEW_USAGE_INFO = "com.almero.app.skyusimcontacts.action.VIEW_USAGE_INFO";
        
    final static String ACTION_PBM_SIM_INIT_DONE = "com.almero.app.skyusimcontacts.action.PBM_SIM_INIT_DONE";
    
    final static String ACTION_EXPORT_COPY_TO_USIM  = "com.almero.app.skyusimcontacts.action.EXPORT_COPY_TO_USIM";
    final static String ACTION_EXPORT_MOVE_TO_USIM  = "com.almero.app.skyusimcontacts.action.EXPORT_MOVE_TO_USIM";
    final static String ACTION_IMPORT_COPY_TO_PHONE = "com.almero.app.skyusimcontacts.action.IMPORT_COPY_TO_PHONE";
    final static String ACTION_IMPORT_MOVE_TO_PHONE = "com.almero.app.skyusimcontacts.action.IMPORT_MOVE_TO_PHONE";
    
    /**
     * Contacts table: column names come from ContactsColumns and _ID and _COUNT from BaseColumns,
     * so a projection can mix both; the class holds only constants.
     */
    final class Contacts implements BaseColumns, ContactsColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usim_contacts");

		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(AUTHORITY_URI, "usim_contacts/filter"); // $NON-NLS-1$

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * people.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/usim_contacts"; // $NON-NLS-1$

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * person.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/usim_contacts"; // $NON-NLS-1$
	}
    
    /**
     * Renaming any of these string values changes the column name that every caller sends to the
     * provider.
     */
    interface ContactsColumns {
		public static final String RECORD_ID = "record_id"; // $NON-NLS-1$
		public static final String NAME      = "name"; // $NON-NLS-1$
		
		public static final String NUMBER          = "number"; // $NON-NLS-1$
		public static final String ADDNUMBER       = "addnumber"; // $NON-NLS-1$
		public static final String GROUP_ID        = "group_id"; // $NON-NLS-1$
		public static final String EMAIL           = "email"; // $NON-NLS-1$	
		public static final String PRIVATE_SETTINGS = "private_settings"; // $NON-NLS-1$
    }
    
    /**
     * Zero-based positions 0 to 5; the first five follow the order of NAME, NUMBER, ADDNUMBER,
     * GROUP_ID and EMAIL in ContactsColumns, skipping RECORD_ID, and GROUPNAME has no matching
     * column there.
     */
    public static final int PBM_NAME_INDEX 			= 0;
    public static final int PBM_NUMBER_INDEX 		= 1;
    public static final int PBM_ADDNUMBER_INDEX 	= 2;
    public static final int PBM_GROUPID_INDEX 		= 3;
    public static final int PBM_EMAIL_INDEX 		= 4;
    public static final int PBM_GROUPNAME_INDEX 	= 5;
    
    /**
     * Groups table, built like Contacts: a CONTENT_URI under usim_groups, directory and item MIME
     * types, and _ID and _COUNT from BaseColumns.
     */
    final class Groups implements BaseColumns, GroupsColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "usim_groups");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of
		 * groups.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/usim_groups"; // $NON-NLS-1$

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
		 * group.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/usim_groups"; // $NON-NLS-1$
	}
    
    /**
     * These reuse the same record_id and name strings as ContactsColumns, so both tables share
     * those column names.
     */
    interface GroupsColumns {
		public static final String RECORD_ID = "record_id"; // $NON-NLS-1$
		public static final String NAME      = "name"; // $NON-NLS-1$		
    }

  }

package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.TransitCheckApplication;
import app.util.Logger;
import app.util.XorCipher;

/**
 * @brief Handles storage and retrieval of configuration data
 * @category Database
 */
public class ConfigStore {
    /**
     * Every setting is a text row in the config table, with the key in column config and the value
     * in column data. The database is taken once when the store is built, so the application
     * instance must be ready first.
     */
    private final SQLiteDatabase m_db = TransitCheckApplication.getInstance().getWritableDatabase();

    /**
     * Returned by getCurrentLogLevel when no level is stored or the stored text is not a number.
     */
    private static final Integer DEFAULT_LOG_LEVEL = 3;

    /**
     * @brief Clears the config table
     * @return true if successful
     */
    public synchronized boolean clearAll() {
        // Passing "1" as the where clause deletes every row and still returns a row count, so
        // false means the table was already empty. Exceptions are not caught here and reach the
        // caller.
        boolean res = m_db.delete("config", "1", null) > 0;
        return res;
    }

    /**
     * @brief Deletes all rows of the config table
     * @return true if any row was deleted
     */
    public boolean clear(){
    	boolean res = false;
    	// Errors are recorded and swallowed, which leaves the result false.
    	try{
            res = m_db.delete("config", null, null) > 0;
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
    	return res;
    }

    /**
     * @brief Save current Configuration.
     * @param option Option name to save
     * @param value Value to save
     * @return true if successful
     */
    public boolean setOption(String option, String value){
    	boolean res = false;
    	
    	// Make sure we have the database
    	if( null != m_db && m_db.isOpen() && !m_db.isReadOnly() ){
    		// With a usable database, only a thrown exception leaves res false.
    		try{
		        ContentValues val = new ContentValues();
		        
		        val.put( "config", option );
		        val.put( "data", value );

				// An existing row makes the insert fail, so it gets updated instead
				if( -1 == m_db.insertWithOnConflict( "config", null, val, SQLiteDatabase.CONFLICT_IGNORE ) ){
					// Option and value are bound as arguments, so quotes inside the value need no
					// escaping.
					m_db.execSQL( "update config set data=? where config=?", new Object[]{ value, option } );
				}
		        
		        // Everything went well
		        res = true;
    		}catch( Exception e ){
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatalDetail("Config", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
            }
    	}else{
    		res = true;
    	}

        // Log the result of this call
        Logger.logStoreResultText( "Config setOption", res, option );
    	
    	return res;
    }


    /**
     * @brief Set command URL
     * @param val Command URL to save
     * @return True if successful
     */
    public Boolean setCommandUrl( String val ){
        boolean res = saveWithUpdate( "command_url", val );

        // Log the result of this call
        Logger.logStoreResultText( "Config command_url", res, val );

        return res;
    }

    /**
     * @brief Set base URL
     * @param val Base URL to save
     * @return True if successful
     */
    public Boolean setBaseUrl( String val ){
        boolean res = saveWithUpdate( "base_url", val );

        // Log the result of this call
        Logger.logStoreResultText( "Config base_url", res, val );

        return res;
    }

    /**
     * @brief Set whether or not USB/NFC reader is enabled
     * @param val Enabled state to save
     * @return True if successful
     */
    public Boolean setUsbNfcReaderEnabled( Boolean val ){
        // val must not be null, because toString would throw before anything is stored. Booleans
        // are kept as the text true or false.
        boolean res = saveWithUpdate( "usb_nfc_reader_enabled", val.toString() );

        // Log the result of this call
        Logger.logStoreResultText( "Config usb_nfc_reader_enabled", res, val.toString() );

        return res;
    }

    /**
     * @brief Set entity
     * @param val Entity to save
     * @return True if successful
     */
    public Boolean setEntity( String val ){
        // The value goes through XorCipher.encrypt before it is stored, and getEntity runs decrypt
        // on the way out, so both sides must use the same cipher.
        boolean res = saveWithUpdate( "entity", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config entity", res, val );

        return res;
    }

    /**
     * @brief Set entity description
     * @param val Entity description to save
     * @return True if successful
     */
    public Boolean setEntityDesc( String val ){
        boolean res = saveWithUpdate( "entity_desc", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config entity_desc", res, val );

        return res;
    }

    /**
     * @brief Set entity key
     * @param val Entity key to save
     * @return True if successful
     */
    public Boolean setEntityKey( String val ){
        boolean res = saveWithUpdate( "entity_key", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config entity_key", res, "" );

        return res;
    }

    /**
     * @brief Set last delta timestamp
     * @param nVal Timestamp to save
     * @return True if successful
     */
    public Boolean setLastDeltaTs( Long nVal ){
        // nVal must not be null. This setter writes no store-result log line.
        return saveWithUpdate( "last_delta_ts", nVal.toString() );
    }

    /**
     * @brief Save current Gps Enabled.
     * @param val Value to save
     * @return true if successful
     */
    public Boolean setGpsEnabled( Boolean val ){
        boolean res = saveWithUpdate( "gps_enabled", val.toString() );

        // Log the result of this call
        Logger.logStoreResultText( "Config gps_enabled", res, val.toString() );

        return res;
    }

    /**
     * @brief Save current Gps Running.
     * @param val Value to save
     * @return true if successful
     */
    public Boolean setGpsRunning( Boolean val ){
        boolean res = saveWithUpdate( "gps_running", val.toString() );

        // Log the result of this call
        Logger.logStoreResultText( "Config gps_running", res, val.toString() );

        return res;
    }

    /**
     * @brief Save gps interval.
     * @param val Value to save
     * @return true if successful
     */
    public Boolean setGpsInterval( Integer val ){
        boolean res = saveWithUpdate( "gps_interval", val.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config gps_interval", res, val );

        return res;
    }

    /**
     * @brief Save current init key.
     * @param val Value to save
     * @return true if successful
     */
    public Boolean setInitKey( String val ){
        // Encrypted like the entity values; getInitKey decrypts it only when something is stored.
        boolean res = saveWithUpdate( "init_key", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config init_key", res, "" );

        return res;
    }

    /**
     * @brief Save current Init Running.
     * @param val Value to save
     * @return true if successful
     */
    public Boolean setInitRunning( Boolean val ){
        boolean res = saveWithUpdate( "init_running", val.toString() );

        // Log the result of this call
        Logger.logStoreResultText( "Config init_running", res, val.toString() );

        return res;
    }

    /**
     * @brief Save current Last Init.
     * @param nVal Value to save
     * @return true if successful
     */
    public Boolean setLastInit( Long nVal ){
        boolean res = saveWithUpdate( "last_init", nVal.toString() );

        // Log the result of this call
        Logger.logStoreResultText( "Config last_init", res, nVal.toString() );

        return res;
    }

    /**
     * @brief Save last inspection ID
     * @param nVal Inspection ID to save
     * @return true if successful
     */
    public Boolean setLastInsp( Integer nVal ){
        // Integers are stored as their decimal text, so 42 becomes "42"; a null argument throws
        // before the save.
        boolean res = saveWithUpdate( "last_insp", nVal.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config last_insp", res, nVal );

        return res;
    }

    /**
     * @brief Save last inspect type
     * @param nVal Type to save
     * @return true if successful
     */
    public Boolean setLastInspType( Integer nVal ){
        boolean res = saveWithUpdate( "last_insp_type", nVal.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config last_insp_type", res, nVal );

        return res;
    }

    /**
     * @brief Save last inspect vehicle
     * @param nVal vehicle to save
     * @return true if successful
     */
    public Boolean setLastInspVehicle( Integer nVal ){
        boolean res = saveWithUpdate( "last_insp_vehicle", nVal.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config last_insp_vehicle", res, nVal );

        return res;
    }

    /**
     * @brief Save last inspect result
     * @param newLastInspResult Status to save
     * @return true if successful
     */
    public Boolean setLastInspResult( Integer newLastInspResult ){
        boolean res = saveWithUpdate( "last_insp_result", newLastInspResult.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config last_insp_result", res, newLastInspResult );

        return res;
    }

    /**
     * @brief Save current log level.
     * @param newLogLevel Log level number
     * @return true if successful
     */
    public Boolean setCurrentLogLevel( Integer newLogLevel ){
        // getCurrentLogLevel reads this back and falls back to 3 when it is missing or not
        // numeric.
        boolean res = saveWithUpdate( "current_log_level", newLogLevel.toString() );

        // Log the result of this call
        Logger.logStoreResult( "Config current_log_level", res, newLogLevel );

        return res;
    }

    /**
     * @brief Set permissions
     * @param newPermissions Enabled state to save
     * @return true if successful
     */
    public Boolean setPermissions(Boolean newPermissions){
        boolean res = saveWithUpdate("permissions", newPermissions.toString());

        return res;
    }

    /**
     * @brief Set setup complete
     * @param s Enabled state to save
     * @return true if successful
     */
    public Boolean setSetupComplete(Boolean s){
        boolean res = saveWithUpdate("setup_complete", s.toString());

        Log.d("setup_complete", String.valueOf(res));
        return res;
    }

    /**
     * @brief Set Staff
     * @param s Enabled Staff state to save
     * @return true if successful
     */
    public Boolean setStaff(Boolean s){
        boolean res = saveWithUpdate("staff", s.toString());

        return res;
    }

    /**
     * @brief Set Templates
     * @param t Enabled Templates state to save
     * @return true if successful
     */
    public Boolean setTemplates(Boolean t){
        boolean res = saveWithUpdate("templates", t.toString());

        return res;
    }


    /**
     * @brief Set Vehicles
     * @param v Enabled Vehicles state to save
     * @return true if successful
     */
    public Boolean setVehicles(Boolean v){
        boolean res = saveWithUpdate("vehicles", v.toString());

        return res;
    }

    /**
     * @brief Set device
     * @param val Device to save
     * @return True if successful
     */
    public Boolean setDevice( String val ){
        boolean res = saveWithUpdate( "device", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config device", res, val );

        return res;
    }

    /**
     * @brief Set primary logo URL
     * @param val URL to save
     * @return True if successful
     */
    public Boolean setPrimaryLogoUrl( String val ){
        // Encrypted before storing, so the getter reads the URL back through decrypt.
        boolean res = saveWithUpdate( "primary_logo_url", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config primary_logo_url", res, val );

        return res;
    }

    /**
     * @brief Set secondary logo URL
     * @param val Secondary logo URL to save
     * @return True if successful
     */
    public Boolean setSecondaryLogoUrl( String val ){
        boolean res = saveWithUpdate( "secondary_logo_url", XorCipher.encrypt( val ) );

        // Log the result of this call
        Logger.logStoreResultText( "Config secondary_logo_url", res, val );

        return res;
    }

    /**
     * @brief Save previous version
     * @param p Version number to save
     */
    public void setPreviousVersion( Integer p){
        // Make sure we have the database
        if( null != m_db && m_db.isOpen() && !m_db.isReadOnly() ){
            // Nothing is returned; a failure is only recorded and logged.
            try{
                ContentValues val = new ContentValues();

                val.put( "config", "previous_version" );
                // Here the number is put as an Integer rather than as text, unlike the values
                // passed to saveWithUpdate.
                val.put( "data", p );

                if( -1 == m_db.insertWithOnConflict( "config", null, val, SQLiteDatabase.CONFLICT_IGNORE ) ){
                    StringBuilder sb = new StringBuilder();
                    sb.append( "update config set data=" );
                    sb.append( p.toString() );
                    sb.append( " where config='" );
                    sb.append( "previous_version" );
                    sb.append( "'" );
                    m_db.execSQL( sb.toString() );
                }
            }catch( Exception e ){
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatalDetail("Config previous_version", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
            }
        }
    }

    /**
     * @brief Save option and value in db
     * @param option Option to save
     * @param value Value to save
     * @return true if successful
     */
    private synchronized boolean saveWithUpdate( String option, String value ){
        boolean res = false;

        try{
            ContentValues val = new ContentValues();
            val.put( "config", option );
            val.put( "data", value );

            // An existing row makes the insert fail, so it gets updated instead
            if( -1 == m_db.insertWithOnConflict( "config", null, val, SQLiteDatabase.CONFLICT_IGNORE ) ){
                m_db.execSQL( "update config set data=? where config=?", new Object[]{ value, option } );
            }

            // Everything went well
            res = true;
        }catch( Exception e ){
            Logger.logFatalDetail("Config", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Log the result of this call
        StringBuilder sb = new StringBuilder();
        sb.append( option );
        sb.append( " " );
        sb.append( value );
        Logger.logStoreResultText( "Config saveWithUpdate returned", res, sb.toString() );

        return res;
    }

    /**
     * @brief Gets a value from the db
     * @param option Option to select
     * @return Stored value from database, empty if none, null on error
     */
    public synchronized String getValue( String option ){
        String sRet = "";
        String sql = "select data as val from config where config=?";
        Cursor c = null;
        try{
            if( m_db != null && m_db.isOpen() ){
                c = m_db.rawQuery( sql, new String[]{ option } );
                if( null != c && !c.isClosed() && c.getCount() > 0 ){
                    c.moveToFirst();
                    // The column is looked up by the alias in the select above; renaming one
                    // without the other gives index -1, and the read then fails into the null
                    // result.
                    int index = c.getColumnIndex( "val" );
                    sRet = c.getString( index );
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            // Null here lets callers tell a failed query apart from a missing key, which yields an
            // empty string.
            sRet = null;
            Logger.logFatalDetail( "Config", e.getMessage(), Logger.formatStackTrace( e.getStackTrace() ) );
        }finally{
            if( null != c && !c.isClosed() ){
                c.close();
            }
        }

        return sRet;
    }

    /**
     * @brief Get command URL
     * @return Command URL saved in DB if any
     */
    public synchronized String getCommandUrl2(){
        String sRet = "";
        try{
            // getValue catches its own exceptions, so a query failure arrives here as a null
            // result rather than through this catch.
            sRet = getValue( "command_url" );
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config getCommandUrl() command_url", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Get base URL
     * @return Base URL
     */
    public synchronized String getBaseUrl(){
        String sRet = null;
        try{
            sRet = getValue( "base_url" );
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config base_url", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Is USB/NFC reader enabled?
     * @return True if USB/NFC reader is enabled
     */
    public synchronized Boolean getUsbNfcReaderEnabled(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "usb_nfc_reader_enabled" );
            if( null != sVal && !sVal.isEmpty() ){
                // Boolean.valueOf is true only for the text true in any case; any other stored
                // text reads as false, and so does a missing key.
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config usb_nfc_reader_enabled", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get entity
     * @return Entity saved in DB if any
     */
    public synchronized String getEntity(){
        String sRet = null;
        try{
            // Unlike getEntityDesc, the stored text reaches decrypt with no null or empty check,
            // so what comes back for a missing key depends on XorCipher.decrypt.
            sRet = XorCipher.decrypt( getValue( "entity" ) );
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config entity", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Get entity description
     * @return Entity description saved in DB if any
     */
    public synchronized String getEntityDesc(){
        String sRet = null;
        try{
            String sVal = getValue( "entity_desc" );
            if( null != sVal && !sVal.isEmpty() ){
                // Decrypted only when something is stored; a missing key returns null rather than
                // an empty string.
                sRet = XorCipher.decrypt( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config entity_desc", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Get entity key
     * @return Entity key saved in DB if any
     */
    public synchronized String getEntityKey(){
        String sRet = null;
        try{
            sRet = XorCipher.decrypt( getValue( "entity_key" ) );
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config entity_key", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Is gps enabled?
     * @return True if gps is enabled
     */
    public synchronized Boolean getGpsEnabled(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "gps_enabled" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config gps_enabled", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Is gps running?
     * @return True if gps is running
     */
    public synchronized Boolean getGpsRunning(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "gps_running" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config gps_running", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get init key
     * @return Init key saved in DB if any
     */
    public synchronized String getInitKey(){
        String sRet = null;
        try{
            String sVal = getValue( "init_key" );
            if( null != sVal && !sVal.isEmpty() ){
                sRet = XorCipher.decrypt( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config init_key", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Is init running?
     * @return True if init is running
     */
    public synchronized Boolean getInitRunning(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "init_running" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config init_running", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get last delta timestamp
     * @return Stored timestamp, -1 if none
     */
    public synchronized Long getLastDeltaTs(){
        // -1 marks that no timestamp is stored. Text that does not parse as a long also leaves -1,
        // and that failure is only logged as a warning, with no Crashlytics report.
        Long nRet = -1L;
        try{
            String sVal = getValue( "last_delta_ts" );
            if( null != sVal && !sVal.isEmpty() ){
                nRet = Long.valueOf( sVal );
            }
        }catch( Exception e ){
            Logger.logWarningDetail( "Config", e.getMessage(), Logger.formatStackTrace( e.getStackTrace() ) );
        }
        return nRet;
    }

    /**
     * @brief Get gps interval
     * @return Stored gps interval, 5 if none
     */
    public synchronized Integer getGpsInterval(){
        // Used when no interval is stored or the stored text is not an integer, so "abc" gives 5.
        Integer nRet = 5;
        try{
            String sVal = getValue( "gps_interval" );
            if( null != sVal && !sVal.isEmpty() ){
                nRet = Integer.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config gps_interval", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return nRet;
    }

    /**
     * @brief Get staff
     * @return staff
     */
    public synchronized Boolean getStaff(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "staff" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config staff", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }


    /**
     * @brief Get permissions flag
     * @return Permission
     */
    public synchronized Boolean getPermissions(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "permissions" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config permissions", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Did setup complete?
     * @return setup complete
     */
    public synchronized Boolean getSetupComplete(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "setup_complete" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config setup_complete", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get vehicles
     * @return vehicles
     */
    public synchronized Boolean getVehicles(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "vehicles" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config vehicles", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get templates
     * @return templates
     */
    public synchronized Boolean getTemplates(){
        Boolean bRet = false;
        try{
            String sVal = getValue( "templates" );
            if( null != sVal && !sVal.isEmpty() ){
                bRet = Boolean.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config templates", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return bRet;
    }

    /**
     * @brief Get last init time
     * @return Time of last init
     */
    public synchronized Long getLastInit(){
        Long nRet = -1L;
        try{
            String sVal = getValue( "last_init" );
            if( null != sVal && !sVal.isEmpty() ){
                nRet = Long.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config last_init", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return nRet;
    }

    /**
     * @brief Gets last inspection ID
     * @return Last inspection ID
     */
    public synchronized String getLastInsp(){ return getValue("last_insp"); }

    /**
     * @brief Gets last inspection status
     * @return Last inspection status
     */
    public synchronized int getLastInspResult(){
        // An empty value (no row) gives -1. Anything else must parse as an int, because nothing
        // here catches NumberFormatException; the value is read twice, once to test it and once to
        // parse it.
        if( this.getValue("last_insp_result").isEmpty() ) return -1;
        return Integer.valueOf( this.getValue("last_insp_result") );
    }

    /**
     * @brief Get last inspect type
     * @return Last inspect type
     */
    public synchronized Integer getLastInspType(){
        // Null, not a default number, means no type is stored or the stored text failed to parse.
        Integer nRet = null;
        try{
            String sVal = getValue( "last_insp_type" );
            if( null != sVal && !sVal.isEmpty() ){
                nRet = Integer.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config last_insp_type", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return nRet;
    }

    /**
     * @brief Get last inspect vehicle
     * @return Last inspect vehicle, null if none
     */
    public synchronized Integer getLastInspVehicle(){
        // There is no try block here, so stored text that is not an integer throws
        // NumberFormatException to the caller.
        Integer nRet = null;
        String sVal = getValue( "last_insp_vehicle" );
        if( null != sVal && !sVal.isEmpty() ){
            nRet = Integer.valueOf( sVal );
        }
        return nRet;
    }

    /**
     * @brief Gets the current log level
     * @return Current log level
     */
    public Integer getCurrentLogLevel(){
        Integer nRet = DEFAULT_LOG_LEVEL;
        try{
            String sVal = getValue( "current_log_level" );
            if( null != sVal && !sVal.isEmpty() ){
                nRet = Integer.valueOf( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config current_log_level", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
            nRet = DEFAULT_LOG_LEVEL;
        }
        return nRet;
    }

    /**
     * @brief Is device configured
     * @return True if setup is complete and staff, vehicles, templates and permissions flags are all true
     */
    public synchronized Boolean isConfigured(){
        // The device counts as configured only when setup_complete, staff, vehicles, templates and
        // permissions all read true; a missing key counts as false. getSetupComplete returns false
        // rather than null, so the unboxing below cannot throw.
        Boolean bRet = getSetupComplete();

        try{
            boolean vehicles = false;
            String sVehiclesVal = getValue( "vehicles" );
            if( null != sVehiclesVal && !sVehiclesVal.isEmpty() ){
                // Same rule as the Boolean getters: only the text true, in any case, counts as
                // true.
                vehicles = Boolean.parseBoolean( sVehiclesVal );
            }
            boolean staff = false;
            String sStaffVal = getValue( "staff" );
            if( null != sStaffVal && !sStaffVal.isEmpty() ){
                staff = Boolean.parseBoolean( sStaffVal );
            }

            boolean templates = false;
            String sTemplates = getValue("templates");
            if(null != sTemplates && !sTemplates.isEmpty()){
                templates = Boolean.parseBoolean(sTemplates);
            }

            boolean permission = false;
            String sPermissions = getValue("permissions");
            if(null != sPermissions && !sPermissions.isEmpty()){
                permission = Boolean.parseBoolean(sPermissions);
            }

            return bRet && staff && vehicles && templates && permission;
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }

        // Reached only when one of the reads above threw.
        return false;
    }


    /**
     * @brief Get Device
     * @return Device saved in DB if any
     */
    public synchronized String getDevice(){
        String sRet = null;
        try{
            String sVal = getValue( "device" );
            if( null != sVal && !sVal.isEmpty() ){
                sRet = XorCipher.decrypt( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config device", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Get primary logo URL
     * @return Logo URL
     */
    public synchronized String getPrimaryLogoUrl(){
        String sRet = null;
        try{
            String sVal = getValue( "primary_logo_url" );
            if( null != sVal && !sVal.isEmpty() ){
                sRet = XorCipher.decrypt( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config primary_logo_url", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    /**
     * @brief Get secondary logo URL
     * @return Secondary logo URL
     */
    public synchronized String getSecondaryLogoUrl(){
        String sRet = null;
        try{
            String sVal = getValue( "secondary_logo_url" );
            if( null != sVal && !sVal.isEmpty() ){
                sRet = XorCipher.decrypt( sVal );
            }
        }catch( Exception e ){
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatalDetail("Config secondary_logo_url", e.getMessage(), Logger.formatStackTrace(e.getStackTrace()));
        }
        return sRet;
    }

    // Names the callers use for the members above
    public String getDeviceId(){ return getDevice(); }
    public String getEntityId(){ return getEntity(); }
    public Long getLastDeltaTime(){ return getLastDeltaTs(); }
    public Boolean setLastDeltaTime( long nVal ){ return setLastDeltaTs( nVal ); }
    public String getServerUrl(){ return getBaseUrl(); }
    public String getPortalUrl(){ return getCommandUrl2(); }
    public String getApiUrl(){ return getCommandUrl2(); }
    public Long getSyncTime(){ return getLastInit(); }
    public Boolean isSetupComplete(){ return getSetupComplete(); }
    public Boolean isUsbReaderEnabled(){ return getUsbNfcReaderEnabled(); }
    public Boolean isAutoLoginEnabled(){ return isConfigured(); }
    public Integer getLastVehicleId(){ return getLastInspVehicle(); }
    public Boolean setInspectionResult( Integer nVal ){ return setLastInspResult( nVal ); }
    public Boolean setInspectionId( Integer nVal ){ return setLastInsp( nVal ); }
    public Boolean setVehicleId( Integer nVal ){ return setLastInspVehicle( nVal ); }
    public Boolean setInspectionType( Integer nVal ){ return setLastInspType( nVal ); }

    /**
     * @brief Path the commands of this device are fetched under: the device id, empty if none
     */
    public String getUrlSuffix(){
        String sVal = getDevice();
        return null != sVal ? sVal : "";
    }
}

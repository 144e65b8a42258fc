/*
 * Holds shared state and settings access for the app's core. Its getters and setters read and
 * write named entries in AppHelper.configStore, and some of the section or key names are decoded
 * with XorCipher.decrypt at call time. Methods that use getContext or the AppHelper labels need
 * init to have run first. init stores the Context through setContext, hands this object to the
 * process, permission and group helpers, and fills AppHelper's and CloudClient's static labels and
 * host from string resources. The cloud methods build a file in the app's files directory, pass it
 * to CloudClient, and report failure as a returned message rather than an exception.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorleza.android.timeboss.R;

import app.process.ProcessBase;
import app.process.ProcessDetector;
import app.process.ProcessDetectorLollipop;
import app.process.ProcessDetectorOld;
import app.rules.AppHelper;
import app.rules.CloudClient;
import app.rules.FileLogger;
import app.rules.IniFile;
import app.rules.XorCipher;
import app.rules.UsageSection;
import app.rules.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base for the app's core: owns the permission, process and group helpers and reads and
 * writes settings through AppHelper.configStore. A subclass must assign fileLogger before
 * setContext runs, because setContext calls fileLogger.init and this class never assigns it.
 */
public class MainBase {
	
	public static String cloudServerKey = "41-12-FF-51-2-A0-CB-82-60-5E-D1-FF-C8-2E-EE-2D-CE-A9-DF-4E-5E-EA-86-F0-56-65-94-2B-BE-BC-E2-3A-90-85-7D-75-C9-AB-E0-6E-FD-21-80-1B-4B-ED-65-BE-7B-B5";
	public static String cloudTokenKey = "53-68-4A-BF-5D-F3-FF-AD-13-9A-F7-3A-F0-68-6C-D5-B4-40-C6-A0-F1-89-50-29-2C-92-7C-16-38-20-6-82-DF-E-7B";
	public static String cloudPasswordKey = "54-61-4D-BF-CB-BC-AC-3C-75-38-9C-3C-71-EB-EB-7D-EA-36-2F-7B-9F-A6-8D-30";
	public static String cloudSecretKey = "4C-BD-57-C1-67-D8-CB-59-CE-50-90-76-A4";
	/**
	 * Level tag that the showDesktop paths pass to logMessage; errorLevel, userLevel and
	 * userLevel2 are the other level values.
	 */
	public static String terminateTag="TERMINATE";
	public static String errorLevel="E";
	public static String userLevel="U";
	public static String userLevel2="U2";

	// Encoded values, decoded with XorCipher.decrypt() where used
	private static String storeSection = "43-E1-39-E7-1D-34";
	/**
	 * storeSection and storeKey together name the config entry that holds the server key, and that
	 * key is itself stored encoded; see getStoredServerKey and setStoredKey.
	 */
	private static String storeKey = "50-92-B0-BB-E3-AE-D1-DF";
	/**
	 * Value that getStoredServerKey falls back to when nothing is stored, and that clearStoredKey
	 * writes back; it goes through decrypt like any stored value.
	 */
	public static String defaultKey= "31-33-24";
	private static String cloudPasswordName="4E-85-83-CC";
	private static String licenseKey="54-51-E7-25-1E-34-60-A4";
	private static String passwordHashKey="4B-89";
	/**
	 * getPeriod decodes this and parses it as an int day count.
	 */
	public static String periodKey="30-C8-59";
	public static int dataVersion=4;
	/**
	 * These three decoded key names under AndroidConfig hold the dates that resetDates sets
	 * together; their getters return Utils.minDate when no date is stored.
	 */
	private static String lastLaunchDateKey ="54-61-4D-BF-CB-D9-D1-B4";
	private static String lastCheckDateKey ="54-61-4D-BF-CB-D9-D1-B4-DE";
	private static String lastSyncDateKey ="54-61-4D-BF-CB-D9-D1-B4-A2-53";
	public static String cloudUserKey ="54-61-4D-BF-CB-BC-AC-3C-75-38-9C-3C-7F-51-7A-7E-34-A6-88-9B";
	

	
	protected Context context;
	/**
	 * Assigned by subclasses (MainS uses a CacheLogger) and initialized in setContext with the
	 * file name time_boss.log.
	 */
	protected FileLogger fileLogger;
	/**
	 * Bound to time_boss_debug_log.txt once setContext has run.
	 */
	private final FileLogger debugLogger=new FileLogger();
	/**
	 * Time this object was constructed; setContext and MainS.init write it into their log lines.
	 */
	final Date createDate=new Date();
	
	private final PermissionHelper permissionHelper=new PermissionHelper();
	private final ProcessKiller appManager=new ProcessKiller();
	private final GroupManager groupManager=new GroupManager();
	private final ProcessBase processBase=new ProcessBase();
	/**
	 * Returned directly by getPrizesByCode; this class never fills it.
	 */
	private final HashMap<String,UsageSection> prizesByCode=new HashMap<String,UsageSection> ();
	
	/**
	 * Maps the Common_Comments preference to a View visibility: true gives VISIBLE and false gives
	 * GONE. When the preference was never set, the preference_default_show_comments resource
	 * supplies the default.
	 */
	public static int getCommentsVisibility(Context context) {
		boolean defaultVisibility=context.getResources().getBoolean(R.bool.preference_default_show_comments);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean visible = sharedPreferences.getBoolean("Common_Comments", defaultVisibility);
		int visibility = visible ? View.VISIBLE : View.GONE;
		return visibility;
	}
	/**
	 * These three maps are returned as-is by their getters, so every caller shares and changes the
	 * same instances.
	 */
	private final HashMap<String,String> pendingChanges=new HashMap<String,String> ();
	private final HashMap<String,String> cacheValues=new HashMap<String,String> ();
	private final HashMap<String,String> cacheNames=new HashMap<String,String> ();
	/**
	 * A name containing any of these characters fails isValidProgramName, so 'game[1]' or 'a,b' is
	 * rejected.
	 */
	String[] forbiddenChars={"[","]","*",","};
	/**
	 * Chosen once, when the object is built, from the running SDK level: Lollipop (API 21) and
	 * later get ProcessDetectorLollipop, earlier levels get ProcessDetectorOld.
	 */
	private ProcessDetector processDetector = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?new ProcessDetectorLollipop():new ProcessDetectorOld();
	
	/**
	 * When no value is stored, the result of AndroidUtils.isAndroid2_2() is used as the default.
	 */
	public static boolean isIconHiddenOnDesktop(){
		return AppHelper.configStore.getBoolean("AndroidConfig", "IconHiddenOnDesktop", AndroidUtils.isAndroid2_2());
	}
	public static void setIconHiddenOnDesktop(boolean value){
		AppHelper.configStore.putBoolean("AndroidConfig", "IconHiddenOnDesktop", value);
	}
	
	/**
	 * Protected so that only subclasses create instances; MainS calls it from its private
	 * singleton constructor.
	 */
	protected MainBase(){
	}
	
	/**
	 * A null or empty model becomes 'Device', and tab characters become spaces, so a model with a
	 * tab between 'Pixel' and '7' yields 'Pixel 7'.
	 */
	private String normalizeMobileName(String deviceModel){
		if (Utils.isEmpty(deviceModel)) return "Device";
		if(deviceModel.contains("\t")) return deviceModel.replace("\t"," ");
		return deviceModel;
	}
	/**
	 * Decodes the section and key names, reads the stored encoded value (or defaultKey if none is
	 * stored), then decodes that value, so callers get plain text. setStoredKey writes the
	 * matching encoded form.
	 */
	public String getStoredServerKey(){
		String file = XorCipher.decrypt(storeSection);
		String name =XorCipher.decrypt(storeKey);

		String val= AppHelper.configStore.getString(file,name,defaultKey);
		return XorCipher.decrypt(val);
	}
	/**
	 * Returns the stored text unchanged, or an empty string when none is stored; only the section
	 * and key names are decoded.
	 */
	public String getPasswordHash(){
		String hash = AppHelper.configStore.getString(XorCipher.decrypt(storeSection), XorCipher.decrypt(passwordHashKey),"");
		return hash;
	}
	/**
	 * The cloud password is stored and returned as plain config text, unlike the server key; the
	 * result is an empty string when none is stored.
	 */
	public String getCloudPassword(){
		String password = AppHelper.configStore.getString(XorCipher.decrypt(storeSection), XorCipher.decrypt(cloudPasswordName),"");
		return password;
	}
	public boolean isUseSSL() {
		return AppHelper.configStore.getBoolean("Config", "UseSSL", false);
	}
	/**
	 * Decoded from the embedded constant on each call; nothing is read from config.
	 */
	public String getLicenseKey(){
		return XorCipher.decrypt(licenseKey);
	}
	public int getCurrentCommentsVisibility() {
		return getCommentsVisibility(context);
	}
	/**
	 * Falls back to the current time when Config/StartDate is absent, so resetStartDate then
	 * counts from now.
	 */
	public Date getStartDate(){
		return AppHelper.configStore.getDate("Config", "StartDate", new Date());
	}
	public int getPictureType() {
		return AppHelper.configStore.getInt("AndroidConfig", "TypeOfPictureForTerminationAndWarning", 0);
	}
	public boolean isSynWebEnabled() {
		return AppHelper.configStore.getBoolean("Config", "Se.SynWeb.Enable", false);
	}
	/**
	 * Matches the six built-in starred group names ignoring case, so '*forbidden*' counts.
	 * isForbiddenGroup and isWhitelistGroup test subsets of the same names.
	 */
	public boolean isSpecialGroupName(String listRuleRealName){
		if(Utils.isEmpty(listRuleRealName)) return false;
		return(listRuleRealName.equalsIgnoreCase("*Forbidden*")||listRuleRealName.equalsIgnoreCase("*Limited*")||listRuleRealName.equalsIgnoreCase("*Allowed*")||listRuleRealName.equalsIgnoreCase("*Forbidden system apps*")||listRuleRealName.equalsIgnoreCase("*AllAppsInWL*")||listRuleRealName.equalsIgnoreCase("*AllWebsitesInWL*"));
	}	
	public boolean isForbiddenGroup(String listRuleRealName){
		if(Utils.isEmpty(listRuleRealName)) return false;
		return(listRuleRealName.equalsIgnoreCase("*Forbidden*")||listRuleRealName.equalsIgnoreCase("*Forbidden system apps*"));
	}	
	public boolean isWhitelistGroup(String listRuleRealName){
		if(Utils.isEmpty(listRuleRealName)) return false;
		return(listRuleRealName.equalsIgnoreCase("*AllWebsitesInWL*")||listRuleRealName.equalsIgnoreCase("*AllAppsInWL*"));
	}	
	/**
	 * Compares against the localized labels that init stores in AppHelper, not the starred names
	 * used by isSpecialGroupName.
	 */
	public boolean isCustomUserGroup(String listRuleRealName){
		return(isValidProgramName(listRuleRealName)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.forbiddenStatusLabel)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.limitedLabel)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.allowedLabel)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.otherAppsLabel)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.otherWebsitesLabel)
				&&!listRuleRealName.equalsIgnoreCase(AppHelper.forbiddenSystemAppsLabel)
				);
	}	
	
	/**
	 * Null or empty names are invalid, and so are names containing any entry of forbiddenChars.
	 */
	public boolean isValidProgramName(String programName){
		if(Utils.isEmpty(programName)) return false;
		
		return !Utils.containsAny(programName, forbiddenChars);
	}
	/**
	 * The password is trimmed and compared ignoring case. It is accepted if it equals the
	 * stored server key, the cloud password or the license key. Null or blank gives false.
	 */
	public boolean checkPassword(String password){
		if(Utils.isEmpty(password)) return false;
		password=password.trim();
		// Checked again after trimming, so an all-space input such as '   ' is rejected instead of
		// being compared.
		if(Utils.isEmpty(password)) return false;
		
		boolean matches=password.equalsIgnoreCase(getStoredServerKey());
		
		if(!matches) matches=password.equalsIgnoreCase(getCloudPassword());
		
		if(!matches) matches=password.equalsIgnoreCase(getLicenseKey());
		return matches;
	}
		
	/**
	 * Defaults to true when the flag was never written, so a fresh install reads as stopped
	 * manually.
	 */
	public boolean isServiceStoppedManually() {
		return AppHelper.configStore.getBoolean("AndroidConfig", "ServiceStoppedManually",true);
	}
	public  boolean isSystemSettingsAllowed() {
		return AppHelper.configStore.getBoolean("AndroidConfig", "SystemSettingsPackageAllowed",false);
	}
	/**
	 * The normalized device model becomes the default, and a stored AndroidConfig/MobileName value
	 * overrides it. AppHelper.deviceLabel ends up holding that final name.
	 */
	public void initDeviceName() {
		AppHelper.deviceLabel = Utils.getDeviceModel();
		String deviceLabelNew = normalizeMobileName(AppHelper.deviceLabel);
		AppHelper.deviceLabel = deviceLabelNew;
		deviceLabelNew = AppHelper.configStore.getString("AndroidConfig", "MobileName",deviceLabelNew);
		AppHelper.deviceLabel = deviceLabelNew;				
	}
	
	
	/**
	 * CloudClient.useHttps is a shared static, so it is switched for this one request and restored
	 * in finally, whether the call returns or throws. An exception's message is returned in place
	 * of the server result, so the caller gets a string either way.
	 */
	public String submitRandomCode(final String host, final boolean  useHttps){
		String result="";
		boolean savedUseHttps=CloudClient.useHttps;
		try {
			CloudClient.useHttps=useHttps;
			result =CloudClient.submitRandomCode(host);
		} catch (Exception e) {
			result=e.getMessage();
		}finally{
			CloudClient.useHttps=savedUseHttps;
		}
		return result;
	}
	public void setBadProgramNames(String value) {
		AppHelper.configStore.putString("AndroidConfig", "BadProgramNames", value);		
	}
	public void setSynWebEnabled(boolean value) {
		AppHelper.configStore.putBoolean("Config", "Se.SynWeb.Enable", value);
		
	}
	
	/**
	 * setContext must come first, because it stores the Context that every getString below reads
	 * and it initializes the loggers. Each helper then gets this object as its host or logger. The
	 * labels are static fields on AppHelper and CloudClient, so a later init with another Context
	 * overwrites them for all code that reads them.
	 */
	public void init(Context context){
		setContext(context);
		processBase.init(this);
		processDetector.setHost(this);
		permissionHelper.setHost(this);
		appManager.setLogger(this);
		groupManager.setLogger(this);
		
		AppHelper.minuteShortUnit		= getContext().getString(R.string.CS_MIN);
		AppHelper.hourShortUnit			= getContext().getString(R.string.CS_HRS);
		AppHelper.minuteUnit				= getContext().getString(R.string.CS_MIN_LONG);
		AppHelper.hourUnit				= getContext().getString(R.string.CS_HRS_LONG);
		
		
		AppHelper.remainLabel					= getContext().getString(R.string.CS_HINT_REMAINING);
		AppHelper.remainBeforeBreakLabel		= getContext().getString(R.string.CS_HINT_REMAINING_NON_STOP);
		AppHelper.waitTillLabel				= getContext().getString(R.string.CS_HINT_REMAINING_NON_STOP_IN_BREAK);
		AppHelper.computerLabel				= getContext().getString(R.string.CS_TLO_TIME_LIMIT_TYPE_MAIN);
		AppHelper.browsersLabel			= getContext().getString(R.string.CS_TLO_TIME_LIMIT_TYPE_BROWSER);
		AppHelper.messengersLabel				= getContext().getString(R.string.CS_TLO_TIME_LIMIT_TYPE_MESSANGER);
		AppHelper.programsLabel			= getContext().getString(R.string.CS_TLO_TIME_LIMIT_TYPE_PROGRAM);
		AppHelper.internetSitesLabel			= getContext().getString(R.string.CS_TLO_TIME_LIMIT_TYPE_URL);
		AppHelper.timeOverMessage				= getContext().getString(R.string.CS_LOG_INFO2_TIME_IS_OVER);
		AppHelper.whitelistMessage				= getContext().getString(R.string.CS_LOG_INFO2_STOPPED_IN_WHITELIST);
		
		AppHelper.forcedBreakMessage			= getContext().getString(R.string.CS_LOG_INFO1_NON_STOP_LIMIT);
		AppHelper.breakTimeMessage				= getContext().getString(R.string.CS_LOG_INFO1_NON_STOP_BREAK_TIME);
		AppHelper.bossPasswordMessage			= getContext().getString(R.string.CS_LOG_INFO1_BOSS_PASSWORD_PROTECTION);
		AppHelper.inappropriateSiteMessage	= getContext().getString(R.string.CS_LOG_INFO1_INTERNET_BAD_SITE);
		
		
AppHelper.groupPrefix				= getContext().getString(R.string.CS_Group );
AppHelper.kidLabel					= getContext().getString(R.string.CS_DEFAULT_FULL_USER_NAME);
AppHelper.timeRunningOutMessage= getContext().getString(R.string.CS_DEFAULT_WARNING_TEXT );

AppHelper.screenSaverLabel			= getContext().getString(R.string.CS_SCREEN_SAVER );	
// These group labels are the ones isCustomUserGroup compares against.
AppHelper.forbiddenStatusLabel		= getContext().getString(R.string.CS_TLO_NAME_GROUP_FORBIDDEN );		
AppHelper.limitedLabel			= getContext().getString(R.string.CS_TLO_NAME_GROUP_LIMITED );	
AppHelper.allowedLabel				= getContext().getString(R.string.CS_TLO_NAME_GROUP_ALLOWED );
AppHelper.forbiddenSystemAppsLabel	= getContext().getString(R.string.CS_TLO_NAME_GROUP_FORBIDDEN_IN_WL );
AppHelper.otherWebsitesLabel		= getContext().getString(R.string.CS_TLO_NAME_GROUP_ALL_OTHER_WEBSITES_WL );
AppHelper.otherAppsLabel			= getContext().getString(R.string.CS_TLO_NAME_GROUP_ALL_OTHER_APPS_WL );
AppHelper.cloudSyncMessage		= getContext().getString(R.string.CS_LOG_INFO1_SYN_CLOUD );	
AppHelper.uninstalledLabel			= getContext().getString(R.string.CS_UNINSTALLED_APP_NAME );	
AppHelper.uninstalledStatusLabel	= getContext().getString(R.string.CS_UNINSTALLED_PACKAGE_NAME);
AppHelper.forbiddenLabel			= getContext().getString(R.string.CS_HINT_FORBIDDEN);
AppHelper.waitUntilLabel				= getContext().getString(R.string.CS_HINT_WAIT_UNTIL);
AppHelper.safeWebsiteUrl				= getContext().getString(R.string.CS_DEFAULT_HOME_URL);
AppHelper.defaultBadWords			= getContext().getString(R.string.CS_DEFAULT_BAD_WORDS);
AppHelper.defaultGoodWords			= getContext().getString(R.string.CS_DEFAULT_GOOD_WORDS);
AppHelper.badContentMessage			= getContext().getString(R.string.CS_DEFAULT_BAD_TEXT_INFO);
AppHelper.badWebsiteMessage			= getContext().getString(R.string.CS_DEFAULT_BAD_URL_INFO);
AppHelper.uninstallProtectionMessage	= getContext().getString(R.string.CS_LOG_INFO2_UNINSTALL_PROTECTION);
//CloudClient
CloudClient.cloudHost = getContext().getString(R.string.CS_CLOUD_HOST);
// CloudClient.cloudHost, set on the line above, is what getCloudHost returns when no
// Config/Se.SynWeb.Host is stored.
CloudClient.cloudHostAlias = getContext().getString(R.string.CS_CLOUD_HOST_USER_FRENDLY_NAME);
	}
	
	/**
	 * Both loggers are bound to the given Context, each with its own file name, before anything is
	 * logged.
	 */
	public void setContext(Context context) {
		this.context = context;		
		debugLogger.init(context,"time_boss_debug_log.txt");
		fileLogger.init(context,"time_boss.log");
		logInfo("************** MainBase.setContextForLog() createDate:"+createDate.toString());
	}
	public void setCurrentUser(String value){
		AppHelper.configStore.putString("AndroidConfig","CurrentUser", value);
	}
		


	
	public Context getContext(){
		return context;
	}
	/**
	 * Takes the decoded day count from getPeriod and moves all three tracked dates to the start
	 * date plus that many days.
	 */
	public void resetStartDate(){
		int period = getPeriod();
        resetDates(period);
	}
	public ProcessDetector getProcessDetector() {
		return processDetector;
	}
		
	public void setLastLaunchDate(Date date){
		AppHelper.configStore.putDate("AndroidConfig",XorCipher.decrypt(lastLaunchDateKey), date);
	}
	public HashMap<String,String> getPendingChanges(){
		return pendingChanges;
	}
	public void setLastCheckDate(Date date){
		AppHelper.configStore.putDate("AndroidConfig",XorCipher.decrypt(lastCheckDateKey), date);
	}
	public HashMap<String,String> getCacheValues(){
		return cacheValues;
	}
	public void setLastSyncDate(Date date){
		AppHelper.configStore.putDate("AndroidConfig",XorCipher.decrypt(lastSyncDateKey), date);
	}
	public HashMap<String,String> getCacheNames(){
		return cacheNames;
	}
	public FileLogger getFileLogger(){
		return fileLogger;
	}
	
	/**
	 * With start date S and period p, the launch, check and sync dates all become Utils.addDays(S,
	 * p); for example, a start on day D with p = 7 gives day D+7 for all three.
	 */
	void resetDates(int period){
        Date starrt = getStartDate();
        Date kCheck= Utils.addDays(starrt, period);
        
        setLastLaunchDate(kCheck);
        setLastCheckDate(kCheck);
        setLastSyncDate(kCheck);		
	}
	public FileLogger getDebugLogger(){
		return debugLogger;
	}
	/**
	 * Null or empty keys are ignored rather than clearing the entry; clearStoredKey does that. The
	 * key is trimmed and encoded before it is stored, which matches the decode in
	 * getStoredServerKey.
	 */
	public void setStoredKey(String key){
		if(Utils.isEmpty(key)) return;

		AppHelper.configStore.putString(XorCipher.decrypt(storeSection),XorCipher.decrypt(storeKey), XorCipher.encrypt(key.trim()));
	}
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}
	/**
	 * Writes defaultKey, the same value getStoredServerKey falls back to, so the entry then reads
	 * as if nothing had been stored.
	 */
	public void clearStoredKey(){
		AppHelper.configStore.putString(XorCipher.decrypt(storeSection),XorCipher.decrypt(storeKey), defaultKey);
	}
	/**
	 * The hash is stored as given, in the same section as the server key.
	 */
	public void setPasswordHash(String hash){
		AppHelper.configStore.putString(XorCipher.decrypt(storeSection),XorCipher.decrypt(passwordHashKey), hash);
	}
	public HashMap<String,UsageSection> getPrizesByCode(){
		return prizesByCode;
	}
	public void setCloudPassword(String password){
		AppHelper.configStore.putString(XorCipher.decrypt(storeSection),XorCipher.decrypt(cloudPasswordName), password);
	}
	public ProcessKiller getAppManager() {
		return appManager;
	}
	public void setUseSSL(boolean value) {
		AppHelper.configStore.putBoolean("Config", "UseSSL", value);
	}
	public ProcessBase getProcessBase() {
		return processBase;
	}
	public void setServiceStoppedManually(boolean value) {
		AppHelper.configStore.putBoolean("AndroidConfig", "ServiceStoppedManually",value);	
	}
	public GroupManager getGroupManager() {
		return groupManager;
	}
	public void setSystemSettingsAllowed(boolean value) {
		AppHelper.configStore.putBoolean("AndroidConfig", "SystemSettingsPackageAllowed",value);					
	}

	/**
	 * Sets CloudClient.useHttps from config and leaves it set, unlike submitRandomCode. Any earlier
	 * file is deleted first so the download starts fresh. On success this returns the decrypted
	 * lines. On failure it returns a one-element list holding the error text, so the result's
	 * shape does not show which case happened.
	 */
	public List<String> fetchCloudList(){
		final String host = getCloudHost();
		CloudClient.useHttps=isUseSSL();

		try{
			// The same file name string is passed to downloadData below as the remote name.
			File file = new File(getContext().getFilesDir(), "tb_data_cloud_00" + ".dat");
			if(file.exists()) file.delete();
			
			String error = CloudClient.downloadData(host, getId(), "tb_data_cloud_00" + ".dat", file);
			// An empty error string from downloadData means success, and only then is the file
			// read back through readEncryptedLines with XorCipher.blockSize.
			if(Utils.isEmpty(error)) 	return XorCipher.readEncryptedLines(file,XorCipher.blockSize);

			List<String> cloudList = new ArrayList<String>(1);
			cloudList.add(error);
			return cloudList;

		}catch(Exception ex){
			List<String> cloudList = new ArrayList<String>(1);
			cloudList.add(ex.getMessage());
			return cloudList;
		}
	}
	public void setPictureType(int value) {
		AppHelper.configStore.putInt("AndroidConfig", "TypeOfPictureForTerminationAndWarning", value);
	}
	/**
	 * The fallback comes from the CSA_DEFAULT_BAD_PROGRAM_NAME resource, which needs the Context
	 * that init stores.
	 */
	public String getBadProgramNames() {
			return AppHelper.configStore.getString("AndroidConfig", "BadProgramNames",getContext().getString(R.string.CSA_DEFAULT_BAD_PROGRAM_NAME) );
	}
	
	/**
	 * Lollipop and later use a home intent that also carries CATEGORY_DEFAULT; earlier versions
	 * add FLAG_ACTIVITY_RESET_TASK_IF_NEEDED instead.
	 */
	public void showDesktop(){
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			showDesktopNew();
		}else{
			showDesktopOld();
		}
	
	}


	/**
	 * Replaces the list's contents. The stored text is split on commas or semicolons, and each
	 * piece is lowercased and trimmed; blanks and repeats are dropped. For example 'Game,
	 * game;;Chat' yields [game, chat].
	 */
	public void fillBadProgramNames(List<String> names){
		names.clear();
		String text=getBadProgramNames();
		String[] masStrings = text.split("[,;]");
		for(String name : masStrings){
			name=name.toLowerCase().trim();
			if(Utils.isEmpty(name)) continue;
			if(names.contains(name)) continue;
			names.add(name);
		}		
	}
	
	/**
	 * Errors are caught and logged with terminateTag rather than thrown, so a failed launch of the
	 * home screen does not reach the caller.
	 */
	void showDesktopNew(){
		try {
			logMessage("MainBase.showDesktopNew() 0",MainBase.terminateTag);
		    Intent i = new Intent(Intent.ACTION_MAIN);
		    i.addCategory(Intent.CATEGORY_HOME);
		    i.addCategory(Intent.CATEGORY_DEFAULT);
		    // the context may be the service's, which needs a new task
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    getContext().startActivity(i);
			logMessage("MainBase.showDesktopNew() 1",MainBase.terminateTag);
		} catch (Throwable e) {
			logMessage("MainBase.showDesktopNew() Error: "+e.getMessage(),MainBase.terminateTag);
			e.printStackTrace();
		}
	
	}	
	/**
	 * A configured host takes precedence; otherwise the result is CloudClient.cloudHost, which
	 * init fills from resources.
	 */
	public String getCloudHost(){
		return AppHelper.configStore.getString("Config", "Se.SynWeb.Host", CloudClient.cloudHost);
	}
	/**
	 * A failure only prints a stack trace; nothing is logged or rethrown.
	 */
	void showDesktopOld(){
		try {
		    Intent i = new Intent(Intent.ACTION_MAIN);
		    i.addCategory(Intent.CATEGORY_HOME);

		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    getContext().startActivity(i);
		} catch (Throwable e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Empty when unset; fetchCloudList and uploadConfig pass it as the id argument to CloudClient.
	 */
	public String getId() {
		return AppHelper.configStore.getString("Config", "Id","");
	}
	/**
	 * Routes through logMessage with a null level, so an override of logMessage also sees every
	 * info line.
	 */
	public void logInfo(String value){
		logMessage(value,null);
	}
	public void logMessage(String value,String level){
		//Nothing to do
	}
	public String getCurrentUser() {
		return readCurrentUser(AppHelper.configStore);
	}
	/**
	 * Takes the store as a parameter so any IniFile can be read, not only AppHelper.configStore;
	 * the result is an empty string when unset.
	 */
	public String readCurrentUser(IniFile iniFile) {
		return iniFile.getString("AndroidConfig","CurrentUser","");
	}
	/**
	 * Serializes the whole config store with toLines and writes it encrypted to tb_data_pc_00.dat
	 * after deleting any older copy. It then uploads the file under '00' and returns the upload
	 * result, or an exception's message. Like fetchCloudList, it leaves CloudClient.useHttps set
	 * from config.
	 */
	public String uploadConfig(){
		
		final String host = getCloudHost();
		CloudClient.useHttps=isUseSSL();
		try{
			File file = new File(getContext().getFilesDir(), "tb_data_pc_00" + ".dat");
			if(file.exists()) file.delete();
	
	
				List<String> data = AppHelper.configStore.toLines();
	
				XorCipher.writeEncryptedLines(file, data,XorCipher.blockSize);
	

			return CloudClient.uploadData(host, getId(), "00", file);
		}catch(Exception ex){
			return 	 ex.getMessage();
		}
	}
	/**
	 * If the decoded text is not a whole number, NumberFormatException propagates to the caller,
	 * including resetStartDate.
	 */
	public int getPeriod() {
		String encValue = MainBase.periodKey;
		String periodEnc=XorCipher.decrypt(encValue);
		int period=Integer.parseInt(periodEnc);
		return period;
	}
	/**
	 * Labels longer than 20 characters are replaced by 'Device', as empty ones are; a name of
	 * exactly 20 characters is kept.
	 */
	public String getDeviceName() {
		if (Utils.isEmpty(AppHelper.deviceLabel)) return "Device";
		if(AppHelper.deviceLabel.length()<=20) return AppHelper.deviceLabel;
		return  "Device";
	}
	/**
	 * Returns Utils.minDate when no date is stored; the two getters below do the same.
	 */
	public Date getLastLaunchDate(){
		return AppHelper.configStore.getDate("AndroidConfig",XorCipher.decrypt(lastLaunchDateKey), Utils.minDate);
	}
	public Date getLastCheckDate(){
		return AppHelper.configStore.getDate("AndroidConfig",XorCipher.decrypt(lastCheckDateKey), Utils.minDate);
	}		
	
	public Date getLastSyncDate(){
		return AppHelper.configStore.getDate("AndroidConfig",XorCipher.decrypt(lastSyncDateKey), Utils.minDate);
	}		
	public String getAppName() {
		return getContext().getString(R.string.app_name_parental_control);
	}	

}

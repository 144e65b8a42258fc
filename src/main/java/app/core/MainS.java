/*
 * Provides the app's single MainBase subclass instance, created eagerly and reached through
 * getInstance. Its constructor installs a CacheLogger as the file logger so that setContext can
 * initialize it. init adds the wiring for the config file and the new-app monitor on top of the
 * base setup, and initialize then names the device and loads the config.
 */
package app.core;

import android.content.Context;

import app.rules.CloudClient;

import java.io.File;

public class MainS extends MainBase{
	

	private static MainS instance = new MainS();
	
	private final PeriodicDbBase configFile=new PeriodicDbBase();
	private final NewApps newAppsMonitor=new NewApps();
	public TloPrincipalOnServer profileMonitor=null;

	private MainS(){
		super();
		// Must happen before setContext, which MainBase.init calls and which initializes
		// fileLogger.
		fileLogger=new CacheLogger();
	}
	
	public static MainS getInstance(){
		return instance;
	}

	@Override
	public void init(Context context){
		super.init(context);
		logInfo("************** MainS.setContext() createDate:"+createDate.toString());
		configFile.setHost(this);
		newAppsMonitor.setMain(this);
	}

	@Override
	public void logInfo(String info){

		super.logInfo(info);
	}
	@Override
	public void logMessage(String text, String messageLevel) {
		super.logMessage( text, messageLevel);
	}	

	public PeriodicDbBase getConfigFile() {
		return configFile;
	}

	/**
	 * The device name is set before the config loads. Returns the result of initAndLoad.
	 */
	public boolean initialize(){
		logInfo("MainS.Init()");
		
		initDeviceName();
		
		return configFile.initAndLoad();	
	}

	public NewApps getNewAppsMonitor() {
		return newAppsMonitor;
	}
	
	/**
	 * Writes the CacheLogger's cached entries to tb_log_pc_00.dat, replacing any older copy, and
	 * uploads that file under '00'. Errors come back as a message string.
	 */
	public String uploadLog(){
		final String host = getCloudHost();
		
		try{
			File file = new File(getContext().getFilesDir(), "tb_log_pc_00" + ".dat");

			if(file.exists()) file.delete();
			((CacheLogger) getFileLogger()).getCache().writeTo(file);
			// The cast on the line above relies on the constructor having installed a CacheLogger.
			CloudClient.useHttps=getInstance().isUseSSL();
			String error = CloudClient.uploadData(host, getId(), "00", file);
			return error;
		}catch(Exception ex){
			return 	 ex.getMessage();
		}
	}


}

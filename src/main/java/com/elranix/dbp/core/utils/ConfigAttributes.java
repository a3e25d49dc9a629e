/*
 * Holds deployment settings that Spring injects from property placeholders: server limits, file
 * and report storage, the MQTT broker, dock and key schedules, the key server and the datasource.
 * Numeric settings are kept as raw strings and converted with Integer.parseInt on every getter
 * call, so a non-numeric value shows up as a NumberFormatException when first read rather than at
 * injection. The active timeout alone is not injected; callers set it through one of two setters,
 * and it is always stored in seconds.
 */
package com.elranix.dbp.core.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 
 * configAttributes class contains the parameterized configuration properties
 *
 */

public class ConfigAttributes {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Kept as text; getServerMaxUsers parses it on each call, so "50" gives 50 while " 50" or an
	 * empty value throws NumberFormatException.
	 */
	@Value("${server.max.users}")
	private String serverMaxUsers;

	/**
	 * The #{null} default leaves this null when the property is absent, so getSessionTimeout can
	 * return null and callers must check before unboxing.
	 */
	@Value("${server.session.timeout:#{null}}")
	private Integer sessionTimeout;

	// Stored in seconds
	private Integer activeTimeout;

	/**
	 * The file.* and report.* groups hold matching settings: a preference, a public address, a
	 * local host and directory, and a remote host, directory, username and password.
	 */
	@Value("${file.preference}")
	private String filePreference;

	@Value("${file.public.address}")
	private String filePublicAddress;

	@Value("${file.local.host}")
	private String fileLocalHost;

	@Value("${file.local.directory}")
	private String fileLocalDirectory;

	@Value("${file.remote.host}")
	private String fileRemoteHost;

	@Value("${file.remote.directory}")
	private String fileRemoteDirectory;

	@Value("${file.remote.username}")
	private String fileRemoteUsername;

	@Value("${file.remote.password}")
	private String fileRemotePassword;

	// *********** MQTT Attributes ********************

	// MQTT Broker URL
	@Value("${broker.url}")
	private String brokerUrl;

	// Backup directory for the broker
	@Value("${broker.backup.directory}")
	private String brokerBackupDirectory;

	// Maximum number of broker jobs
	@Value("${broker.max.jobs}")
	private String brokerMaxJobs;

	@Value("${dock.interface.used}")
	private String dockInterface;

	/**
	 * Both schedule intervals are parsed to int on each call by their getters, with the same
	 * NumberFormatException risk as the other numeric settings.
	 */
	@Value("${dock.schedule.interval}")
	private String dockScheduleInterval;

	@Value("${key.schedule.interval}")
	private String keyScheduleInterval;

	// ********* Key Server Values ****************
	@Value("${key.server.url}")
	private String keyServerUrl;

	@Value("${key.server.username}")
	private String keyServerUsername;

	@Value("${key.server.password}")
	private String keyServerPassword;

	@Value("${schedule.cleanup.interval}")
	private String scheduleCleanupInterval;

	@Value("${report.template.directory}")
	private String reportTemplateDirectory;

	@Value("${report.file.directory}")
	private String reportFileDirectory;

	@Value("${report.preference}")
	private String reportPreference;

	@Value("${report.public.address}")
	private String reportPublicAddress;
	@Value("${report.local.host}")
	private String reportLocalHost;

	@Value("${report.local.directory}")
	private String reportLocalDirectory;

	@Value("${report.remote.host}")
	private String reportRemoteHost;

	@Value("${report.remote.directory}")
	private String reportRemoteDirectory;

	@Value("${report.remote.username}")
	private String reportRemoteUsername;

	@Value("${report.remote.password}")
	private String reportRemotePassword;

	@Value("${spring.datasource.username}")
	private String springDatasourceUsername;

	@Value("${spring.datasource.url}")
	private String springDatasourceURL;

	@Value("${spring.datasource.password}")
	private String springDatasourcePassword;

	/**
	 * Defaults to true when the property is missing, so the value is true unless it is explicitly
	 * set to false.
	 */
	@Value("${dock.remote.shell.enabled:true}")
	private Boolean dockRemoteShellEnabled;


	public int getServerMaxUsers() {
		return Integer.parseInt(serverMaxUsers);
	}

	public String getFilePreference() {
		return filePreference;
	}

	public String getFilePublicAddress() {
		return filePublicAddress;
	}

	public String getFileLocalHost() {
		return fileLocalHost;
	}

	public String getFileLocalDirectory() {
		return fileLocalDirectory;
	}

	public String getFileRemoteHost() {
		return fileRemoteHost;
	}

	public String getFileRemoteDirectory() {
		return fileRemoteDirectory;
	}

	public String getFileRemoteUsername() {
		return fileRemoteUsername;
	}

	public String getFileRemotePassword() {
		return fileRemotePassword;
	}

	public String getBrokerUrl() {
		return brokerUrl;
	}
	public String getBrokerBackupDirectory() {
		return brokerBackupDirectory;
	}

	/**
	 * Parsed on each call; a value beyond int range, such as 3000000000, also throws
	 * NumberFormatException.
	 */
	public int getBrokerMaxJobs() {
		return Integer.parseInt(brokerMaxJobs);
	}

	public String getDockInterface() {
		return dockInterface;
	}

	public int getDockScheduleInterval() {
		return Integer.parseInt(dockScheduleInterval);
	}

	public int getKeyScheduleInterval() {
		return Integer.parseInt(keyScheduleInterval);
	}

	public String getKeyServerUrl() {
		return keyServerUrl;
	}

	public String getKeyServerUsername() {
		return keyServerUsername;
	}

	public String getKeyServerPassword() {
		return keyServerPassword;
	}

	public int getScheduleCleanupInterval() {
		return Integer.parseInt(scheduleCleanupInterval);
	}


	public String getReportTemplateDirectory() {
		return reportTemplateDirectory;
	}

	public String getReportFileDirectory() {
		return reportFileDirectory;
	}

	public String getReportPreference() {
		return reportPreference;
	}

	public String getReportPublicAddress() {
		return reportPublicAddress;
	}

	public String getReportLocalHost() {
		return reportLocalHost;
	}

	public String getReportLocalDirectory() {
		return reportLocalDirectory;
	}

	public String getReportRemoteHost() {
		return reportRemoteHost;
	}

	public String getReportRemoteDirectory() {
		return reportRemoteDirectory;
	}

	public String getReportRemoteUsername() {
		return reportRemoteUsername;
	}

	public String getReportRemotePassword() {
		return reportRemotePassword;
	}


	public String getSpringDatasourceURL() {
		return springDatasourceURL;
	}

	public String getSpringDatasourceUsername() {
		return springDatasourceUsername;
	}


	public String getSpringDatasourcePassword() {
		return springDatasourcePassword;
	}


	public Integer getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Returns seconds whichever setter stored it, and null until one of them has been called; it
	 * matches getActiveTimeoutSeconds.
	 */
	public Integer getActiveTimeout() {
		return activeTimeout;
	}

	/**
	 * Stores the value unchanged because seconds is the internal unit; a null argument is accepted
	 * and makes both getters return null.
	 */
	public void setActiveTimeoutFromSeconds(Integer activeTimeout) {
		this.activeTimeout = activeTimeout;
	}

	/**
	 * Converts to seconds before storing, so 5 minutes becomes 300. A null argument throws
	 * NullPointerException on unboxing, and inputs above 35791394 overflow int and wrap negative.
	 */
	public void setActiveTimeoutFromMinutes(Integer activeTimeout) {
		// One minute is 60 seconds, minute * 60 = seconds
		this.activeTimeout = activeTimeout * 60;
	}	

	public Integer getActiveTimeoutSeconds() {
		return activeTimeout;
	}

	public Boolean getDockRemoteShellEnabled() {
		return dockRemoteShellEnabled;
	}
}

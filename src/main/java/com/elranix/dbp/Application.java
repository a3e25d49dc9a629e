/*
 * Starts the Spring Boot context, takes repositories and shared beans from it, and wires them into
 * long-running MQTT listener threads and periodic schedule jobs. The session timeout is settled
 * first: a value from the config file wins, otherwise the database setting, otherwise 10 minutes.
 * The dock and key handlers coordinate through the same dockJobIdMap and the two read-write locks
 * taken from the context, not through copies. Startup runs in stages: the dock communications
 * thread, a 10 second pause, the key and test threads, another 10 second pause, then three
 * fixed-delay tasks on one pool of three threads.
 */
package com.elranix.dbp;

import com.elranix.dbp.communication.dock.DockComsHandler;
import com.elranix.dbp.communication.dock.DockScheduleHandler;
import com.elranix.dbp.communication.key.KeyComsHandler;
import com.elranix.dbp.communication.key.KeyScheduleHandler;
import com.elranix.dbp.communication.test.TestHandler;
import com.elranix.dbp.communication.utils.ScheduleCleaner;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.dbo.SystemSettingsDbo;
import com.elranix.dbp.persistence.repository.CertificateRepository;
import com.elranix.dbp.persistence.repository.DockKeyRepository;
import com.elranix.dbp.persistence.repository.DockPackageRepository;
import com.elranix.dbp.persistence.repository.DockRepository;
import com.elranix.dbp.persistence.repository.DockScheduleItemRepository;
import com.elranix.dbp.persistence.repository.DockScheduleRepository;
import com.elranix.dbp.persistence.repository.DockTaskItemRepository;
import com.elranix.dbp.persistence.repository.DockTaskRepository;
import com.elranix.dbp.persistence.repository.JobRepository;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.PackageRepository;
import com.elranix.dbp.persistence.repository.SystemSettingsRepository;
import com.elranix.dbp.service.DockScheduleService;
import com.elranix.dbp.servlet.DBPSessionListener;
import com.elranix.dbp.websocket.WebsocketService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Bootstraps the Spring context, and EntityScan points entity discovery at the dbo package so the
 * repositories fetched in main can map their entities.
 */
@SpringBootApplication
@EntityScan( basePackages = "com.elranix.dbp.persistence.dbo" )
public class Application {

    private static final Log logger = LogFactory.getLog(Application.class);

    /**
     * Returns once the tasks are scheduled; the JVM stays up because the started threads and the
     * executor's default threads are non-daemon.
     */
    public static void main(String[] args) {

        /* Initialise configuration */
        SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
        // Every getBean call below needs this running context; a missing bean or a bean of another
        // type makes main throw before any listener starts.
        ConfigurableApplicationContext context = builder.run(args);
        // The configuration bean is looked up by the name "config" and cast, so it must be
        // registered under that exact name.
        ConfigAttributes configAttributes = (ConfigAttributes) context.getBean("config");

        /* Initialize DAOs */
        DockRepository dockDao = context.getBean(DockRepository.class);
        // The repositories are shared instances from the context and are handed to several
        // handlers, each running on its own thread.
        PackageRepository packageDao = context.getBean(PackageRepository.class);
        DockPackageRepository dockPackageDao = context.getBean(DockPackageRepository.class);
        DockScheduleRepository dockScheduleDao = context.getBean(DockScheduleRepository.class);
        DockScheduleItemRepository dockScheduleItemDao = context.getBean(DockScheduleItemRepository.class);
        DockTaskRepository dockTaskDao = context.getBean(DockTaskRepository.class);
        DockTaskItemRepository dockTaskItemDao = context.getBean(DockTaskItemRepository.class);
        DockKeyRepository dockKeyDao = context.getBean(DockKeyRepository.class);
        KeyRepository keyDao = context.getBean(KeyRepository.class);
        KeyScheduleRepository keyScheduleDao = context.getBean(KeyScheduleRepository.class);
        KeyScheduleItemRepository keyScheduleItemDao = context.getBean(KeyScheduleItemRepository.class);
        KeyTaskRepository keyTaskDao = context.getBean(KeyTaskRepository.class);
        KeyTaskItemRepository keyTaskItemDao = context.getBean(KeyTaskItemRepository.class);
        JobRepository jobRepository = context.getBean(JobRepository.class);
        // The certificate repository goes to both the dock communications handler and the dock
        // schedule handler.
        CertificateRepository certDao = context.getBean(CertificateRepository.class);
        // Only the dock communications handler receives the websocket service.
        WebsocketService websocketService = context.getBean(WebsocketService.class);
    
        // Built by hand rather than taken from the context, and in this method it is passed only
        // to the key communications handler.
        DockScheduleService dockScheduleService = new DockScheduleService(configAttributes, dockDao, dockScheduleDao,
                    dockScheduleItemDao, dockTaskDao, dockTaskItemDao);

        /* get session timeout from config file or database */
        if (configAttributes.getSessionTimeout() == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Using session timeout settings from the database.");
            }

            // The settings repository is fetched only on this branch, where the config file gives
            // no timeout.
            SystemSettingsRepository repoSystemSettings = context.getBean(SystemSettingsRepository.class);
            SystemSettingsDbo systemSettings = repoSystemSettings.findSystemSettings();

            if (systemSettings != null) {
                // The database value is passed to the minutes-based setter.
                configAttributes.setActiveTimeoutFromMinutes(systemSettings.getTimeout());
            }
            else {
                logger.warn("No system settings found in database...use default 10 minute session timeout.");
                // With no settings row the timeout falls back to 10 minutes rather than staying
                // unset.
                configAttributes.setActiveTimeoutFromMinutes(10);
            }

        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Using session timeout settings from the application config file.");
            }
            // The config-file value goes to the seconds-based setter, while the database value
            // uses the minutes-based one.
            configAttributes.setActiveTimeoutFromSeconds(configAttributes.getSessionTimeout());

        }

        // The listener is taken out of its registration wrapper, so the instance the servlet
        // container uses receives the resolved timeout.
        ServletListenerRegistrationBean<DBPSessionListener> listenerBean = (ServletListenerRegistrationBean<DBPSessionListener>) context.getBean("dbpSessionListenerWrapper");
        DBPSessionListener sessionListener = listenerBean.getListener();
        sessionListener.setConfig(configAttributes);

        /* Hashmap of jobs */
        @SuppressWarnings("unchecked")
        ConcurrentHashMap<String, List<String>> dockJobIdMap = (ConcurrentHashMap<String, List<String>>) context.getBean("dockJobIdMap");

        /* Lock of dockJobId hash map */
        ReadWriteLock dockJobLock = (ReadWriteLock) context.getBean("dockJobLock");
        // dockJobLock reaches the dock communications, dock schedule, key schedule and cleaner
        // tasks; keyJobLock reaches the key communications, key schedule and cleaner tasks.
        ReadWriteLock keyJobLock = (ReadWriteLock) context.getBean("keyJobLock");
         
        /* Initialize MQTT clients to listen dock commands and docks status */
        Runnable runDocks = new DockComsHandler(configAttributes, dockDao, packageDao, dockPackageDao, dockTaskDao, 
                dockTaskItemDao, dockScheduleItemDao, dockJobIdMap, dockJobLock, certDao, dockScheduleDao,
                jobRepository, websocketService);
        // The dock handler's run method loops, reconnecting both of its MQTT clients whenever they
        // drop and rechecking every 300 seconds, so this thread does not end on its own.
        new Thread(runDocks).start();
        /* Take some time before starting the key client. */
        try {
            // The dock clients get a head start before the key client connects to the broker.
            TimeUnit.SECONDS.sleep(10);
        }
        catch(InterruptedException e) {
             // An interrupt only cuts the pause short; startup carries on regardless.
             System.out.print(e);
        }
         
        /* Initialize MQTT client to listen key commands */ 
        Runnable runKeys = new KeyComsHandler(configAttributes, packageDao, dockDao, dockPackageDao,
                dockKeyDao, keyDao, keyTaskDao, keyTaskItemDao, keyScheduleDao, keyScheduleItemDao, 
                keyJobLock, dockScheduleService);
        // Started right after the key handler, the test handler gets no pause of its own.
        new Thread(runKeys).start();
        /* Initialize MQTT client to listen test messages */
        new Thread(new TestHandler(configAttributes)).start();
        /* Take some time before starting the schedulers. */
        try {
            // The pause keeps the schedulers from running until the listeners have had time to
            // connect.
            TimeUnit.SECONDS.sleep(10);
        }
        catch(InterruptedException e) {
             System.out.print(e);
        }
        
        /**
         * Initialise scheduler for dock schedules
         */
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
        Runnable runDockSchedule = new DockScheduleHandler(configAttributes, dockDao, packageDao, dockScheduleDao,
                dockScheduleItemDao, dockTaskItemDao, dockJobIdMap, dockJobLock, certDao);
        // The first dock schedule run comes 1 minute after this call; each later run starts the
        // configured number of minutes after the previous one ends. If a run throws an exception,
        // the executor cancels every later run of that task.
        executorService.scheduleWithFixedDelay(runDockSchedule, 1, configAttributes.getDockScheduleInterval(), TimeUnit.MINUTES);
        
        /**
         * Initialise scheduler for key schedules
         */
        Runnable runKeySchedule = new KeyScheduleHandler(configAttributes, dockDao, dockPackageDao, packageDao,
                dockScheduleDao, dockScheduleItemDao, dockTaskDao, dockTaskItemDao, dockKeyDao, keyDao,
                keyScheduleDao, keyScheduleItemDao, keyTaskItemDao, dockJobIdMap, dockJobLock, keyJobLock);
        // Key schedules start a minute after dock schedules.
        executorService.scheduleWithFixedDelay(runKeySchedule, 2, configAttributes.getKeyScheduleInterval(), TimeUnit.MINUTES);
                 
        /**
         * Initialise scheduler to clean schedules and schedule items.
         */
        Runnable runScheduleClean = new ScheduleCleaner(configAttributes, dockDao,
                dockScheduleDao, dockScheduleItemDao, dockTaskItemDao,
                keyDao, keyScheduleDao, keyScheduleItemDao, keyTaskItemDao,
                dockJobIdMap, dockJobLock, keyJobLock);
        // A zero initial delay makes the cleaner run at once, ahead of the first dock (1 minute)
        // and key (2 minute) schedule runs.
        executorService.scheduleWithFixedDelay(runScheduleClean, 0, configAttributes.getScheduleCleanupInterval(), TimeUnit.MINUTES);
    }
}

/*
 * Declares the Spring beans shared across the application: login success and failure handlers, the
 * custom authentication provider, an object mapper, configuration attributes, report helpers and
 * the multipart resolver. It also declares a concurrent job map and two read-write locks for
 * coordinating job state. Because the class is a @Configuration, calls between its @Bean methods
 * return the container's single instance rather than new objects.
 */
package com.elranix.dbp.core.config;

import com.elranix.dbp.core.auth.CustomAuthenticationProvider;
import com.elranix.dbp.core.auth.SavedAuthenticationSuccessHandler;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.core.utils.SimpleReportExporter;
import com.elranix.dbp.core.utils.SimpleReportFiller;
import com.elranix.dbp.servlet.DBPSessionListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpSessionListener;

import org.modelmapper.ModelMapper;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

@Configuration
public class BeanConfig {
	
	@Bean
	public SavedAuthenticationSuccessHandler authenticationSuccessHandler() {
		return new SavedAuthenticationSuccessHandler();
	}
	
	@Bean
	public SimpleUrlAuthenticationFailureHandler authenticationFailureHandler() {
		return new SimpleUrlAuthenticationFailureHandler();
	}
	
	@Bean
	public CustomAuthenticationProvider customAuthenticationProvider() {
		return new CustomAuthenticationProvider();
	}
	
	@Bean
	public ModelMapper modelMapper() {
		return new ModelMapper();
	}

	@Bean(name = "config")
	public ConfigAttributes configAttributes() {
		return new ConfigAttributes();
	}
	
	 /**
	  * Declared static so this bean factory post-processor can be created without first
	  * instantiating BeanConfig. That lets it resolve ${...} placeholders for the other beans.
	  */
	 @Bean
	 public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		 return new PropertySourcesPlaceholderConfigurer();
	 }
	 
	 @Bean 
	 public StandardServletMultipartResolver standardServletMultipartResolver() {
		return new StandardServletMultipartResolver();
	 }
	 
	 @Bean(name = "dockJobIdMap")
	 public ConcurrentHashMap<String, List<String>> dockJobIdMap() {
		 // Sizing comes from the shared config bean: the initial capacity is getBrokerMaxJobs, the
		 // load factor is 1.0, and getServerMaxUsers is the concurrency level, which raises the
		 // starting capacity when it is larger. For example, 100 jobs and 10 users size the map
		 // for 100 entries, while 5 jobs and 20 users size it for 20.
		 ConcurrentHashMap<String, List<String>> jobIdMap = new ConcurrentHashMap<String, List<String>>(
				 this.configAttributes().getBrokerMaxJobs(), 
				 (float) 1.0,
				 this.configAttributes().getServerMaxUsers());
		 
		 return jobIdMap;
	 }
	 
	/**
	 * This and keyJobLock are two distinct lock beans, and injecting by name picks which one a
	 * caller gets. Only callers holding the same named bean exclude each other.
	 */
	@Bean(name="dockJobLock")
	public ReadWriteLock dockJobLock() {
		return new ReentrantReadWriteLock();
	}
	
	@Bean(name="keyJobLock")
	public ReadWriteLock keyJobLock() {
		return new ReentrantReadWriteLock();
	}
	
	@Bean
	public SimpleReportFiller reportFiller() {
		return new SimpleReportFiller();
	}

    @Bean 
    public SimpleReportExporter reportExporter() {
    	return new SimpleReportExporter();
    }
	
	@Bean(name="dbpSessionListenerWrapper")
	public ServletListenerRegistrationBean sessionListenerBean() {
		// Registers DBPSessionListener with the servlet container under the name
		// dbpSessionListener, with order 1 among listener registrations.
		ServletListenerRegistrationBean<HttpSessionListener> result = new ServletListenerRegistrationBean<HttpSessionListener>();
		DBPSessionListener sessionListnener = new DBPSessionListener();
		result.setListener(sessionListnener);
		result.setName("dbpSessionListener");
		result.setOrder(1);
		return result;
	}

}

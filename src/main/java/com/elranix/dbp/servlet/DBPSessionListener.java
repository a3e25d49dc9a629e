/*
 * Sets each new HTTP session's inactivity timeout from the configured active-timeout seconds, and
 * logs that value to debug and to standard output; a destroyed session is only logged. setConfig
 * must be called before the first session is created, because sessionCreated reads config without
 * a null check.
 */
package com.elranix.dbp.servlet;

import com.elranix.dbp.core.utils.ConfigAttributes;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBPSessionListener implements HttpSessionListener{

  protected final Log logger = LogFactory.getLog(getClass());

  ConfigAttributes config;

  public ConfigAttributes getConfig() {
    return config;
  }

  public void setConfig(ConfigAttributes config) {
    this.config = config;
  }

    @Override
    public void sessionCreated(HttpSessionEvent hse) {
    if (logger.isDebugEnabled()) {
      logger.debug("Session timeout in ["+config.getActiveTimeoutSeconds()+"] seconds.");
    }
    System.out.println("Session timeout in ["+config.getActiveTimeoutSeconds()+"] seconds.");
    // Per the servlet API, a value of zero or less means the session never times out.
    hse.getSession().setMaxInactiveInterval((config.getActiveTimeoutSeconds()));
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent hse) {
        if (logger.isDebugEnabled()) {
            logger.debug("Destroying this session: " + hse.getSession());
        }
    }

}

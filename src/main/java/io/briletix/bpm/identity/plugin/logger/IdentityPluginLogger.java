/*
 * Engine logger for the identity plugin with one info-level method per event. Each method logs a
 * fixed three-digit message id and fills the single placeholder with its argument, where there is
 * one.
 */
package io.briletix.bpm.identity.plugin.logger;

import java.util.List;

import org.camunda.bpm.engine.impl.ProcessEngineLogger;
import org.camunda.commons.logging.BaseLogger;
import org.springframework.security.core.Authentication;

public class IdentityPluginLogger extends ProcessEngineLogger {
  /**
   * Component name handed to the logger factory below.
   */
  private static final String PACKAGE = "io.briletix.bpm.identity.plugin.logger";

  /**
   * Single shared instance, built once; the project and component codes given here are combined
   * with each message id.
   */
  public static final IdentityPluginLogger INSTANCE = BaseLogger.createLogger(
          IdentityPluginLogger.class,
          "ENGINE",
          PACKAGE,
          "28"
  );

  public void initServlet(String servletClassName){
    logInfo("001", "Initializing Servlet {}.", servletClassName);
  }

  public void destroyServlet(String servletClassName){
    logInfo("002", "Destroying Servlet {}.", servletClassName);
  }

  public void doFilterServlet(String servletClassName){
    logInfo("003", "Filtering Servlet {}.", servletClassName);
  }

  public void logProcessEngine(String processEngineName){
    logInfo("004", "Recovered Process Engine {}.", processEngineName);
  }

  public void logUsername(String username){
    logInfo("005", "Extracted Username {}.", username);
  }

  public void logClearAuthentication(){
    logInfo("006", "Clear Authentication.");
  }

  public void logUserGroups(List<String> userGroups){
    logInfo("007", "Get User Groups {}.", userGroups);
  }

  /**
   * Logs the whole Authentication object through its string form, so what appears depends on that
   * class.
   */
  public void logAuthentication(Authentication authentication){
    logInfo("008", "Authentication {}.", authentication);
  }

  public void logAuthenticationName(String authenticationName){
    logInfo("009", "Authentication Name {}.", authenticationName);
  }
}

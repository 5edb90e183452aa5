/*
 * Servlet filter that turns an auth token into webapp authentications for the "default" process
 * engine. The token comes from the X-AUTH-TOKEN header, or from a cookie when the header is
 * absent. When the token yields a username and has not expired, the authentications are bound to
 * the current thread and stored in the HTTP session before the rest of the chain runs. The thread
 * binding is cleared afterwards in every case. A request without a usable token goes on without
 * new authentications.
 */
package io.briletix.bpm.identity.plugin.filter;

import cronapi.TokenUtils;

import io.briletix.bpm.identity.plugin.logger.IdentityPluginLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.util.EngineUtil;
import org.camunda.bpm.webapp.impl.security.auth.Authentication;
import org.camunda.bpm.webapp.impl.security.auth.AuthenticationService;
import org.camunda.bpm.webapp.impl.security.auth.Authentications;

public class CronAuthenticationTokenFilter implements Filter {

  private static final IdentityPluginLogger LOG = IdentityPluginLogger.INSTANCE;

  /**
   * Only this engine is looked up, whatever engine the request targets.
   */
  private static final String ENGINE_NAME = "default";

  /**
   * Set in init; doFilter depends on init having run first.
   */
  private AuthenticationService authenticationService;

  public void init(final FilterConfig filterConfig) {
    LOG.initServlet(getClass().getSimpleName());
    authenticationService = new AuthenticationService();
  }

  @Override
  public void doFilter(final ServletRequest request,
                       final ServletResponse response,
                       final FilterChain chain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;

    String authToken = httpRequest.getHeader("X-AUTH-TOKEN");
    // A blank header counts as missing, so the cookie is tried instead.
    if (authToken == null || authToken.isBlank()){
      authToken = TokenUtils.getTokenFromCookie(httpRequest.getCookies());
    }
    String username = TokenUtils.getUsernameFromToken(authToken);

    // Both checks are needed, because a name read from the token does not show that the token is
    // still valid.
    if (username != null && !TokenUtils.isTokenExpired(authToken)) {
      ProcessEngine processEngine = EngineUtil.lookupProcessEngine(ENGINE_NAME);
      Authentications authentications = createAuthentications(processEngine, username);

      // Set for the current thread until the chain returns and stored in the HTTP session;
      // getSession() creates one if none exists.
      Authentications.setCurrent(authentications);
      Authentications.updateSession(httpRequest.getSession(), authentications);
    }

    // The finally block clears the binding even when a later filter throws, so a reused thread
    // does not carry this user into the next request.
    try {
      chain.doFilter(request, response);
    } finally {
      Authentications.clearCurrent();
    }
  }


  @Override
  public void destroy() {
    LOG.destroyServlet(getClass().getSimpleName());
  }

  private Authentications createAuthentications(final ProcessEngine processEngine,
                                                final String username) {
    Authentications authentications = new Authentications();
    // Builds the one authentication for this engine and user, and the returned set holds only that
    // entry.
    Authentication authentication = authenticationService.createAuthenticate(processEngine, username, null, null);

    authentications.addAuthentication(authentication);

    return authentications;
  }

}

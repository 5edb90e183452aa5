/*
 * Authenticates engine REST requests from the Spring Security context of the current thread, not
 * from the request itself. A missing authentication or an empty name gives an unsuccessful result.
 * Otherwise the name becomes the user id and each granted authority string becomes a group id.
 */
package io.briletix.bpm.identity.plugin.filter;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationResult;
import org.camunda.bpm.engine.rest.security.auth.impl.ContainerBasedAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class CronWebAuthenticationProvider extends ContainerBasedAuthenticationProvider {


  /**
   * Extracts the authenticated user and groups from the Spring Security context
   */
  @Override
  public AuthenticationResult extractAuthenticatedUser(final HttpServletRequest request, final ProcessEngine engine) {
    // The request argument is never read, so the user comes only from the Spring context.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication == null) {
      return AuthenticationResult.unsuccessful();
    }

    String name = authentication.getName();
    if (name == null || name.isEmpty()){
      return AuthenticationResult.unsuccessful();
    }

    // The true flag marks the result as successful for this name.
    AuthenticationResult authenticationResult = new AuthenticationResult(name, true);
    authenticationResult.setGroups(getUserGroups(authentication));

    return authenticationResult;
  }

  /**
   * Return group list as List<String>
   */
  private List<String> getUserGroups(Authentication authentication) {
    // Authorities map one to one onto group ids, so their order and any duplicates carry over.
    return authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .collect(Collectors.toList());
  }
}

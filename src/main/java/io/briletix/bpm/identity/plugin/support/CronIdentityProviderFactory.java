/*
 * Session factory registered under the read-only identity provider type; each session the engine
 * opens is a new CronIdentityProvider.
 */
package io.briletix.bpm.identity.plugin.support;

import org.camunda.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;

public class CronIdentityProviderFactory implements SessionFactory {

  @Override
  public Class<?> getSessionType() {
    return ReadOnlyIdentityProvider.class;
  }

  @Override
  public Session openSession() {
    return new CronIdentityProvider();
  }

}

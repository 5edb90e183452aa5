/*
 * Registers, before the engine initialises, the session factory whose sessions answer the engine's
 * identity lookups.
 */
package io.briletix.bpm.identity.plugin;

import io.briletix.bpm.identity.plugin.support.CronIdentityProviderFactory;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class CronIdentityProviderPlugin extends AbstractProcessEnginePlugin {

    @Override
    public void preInit(final ProcessEngineConfigurationImpl processEngineConfiguration) {
        // Done in preInit, so the factory is already in place when the engine builds its sessions.
        processEngineConfiguration.setIdentityProviderSessionFactory(new CronIdentityProviderFactory());
    }

}

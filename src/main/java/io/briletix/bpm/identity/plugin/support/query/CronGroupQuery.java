/*
 * Adapts the engine's group query so that group lookups are answered by a custom provider. Count
 * and list calls hand this query object, with whatever criteria were set on it, to the stored
 * provider instead of reading engine tables.
 */
package io.briletix.bpm.identity.plugin.support.query;

import io.briletix.bpm.identity.plugin.support.CronIdentityProvider;

import java.util.List;

import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.impl.GroupQueryImpl;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

public class CronGroupQuery extends GroupQueryImpl {

    /**
     * Provider that receives this query as its search criteria on every count and list call.
     */
    private CronIdentityProvider identityProvider;

    public CronGroupQuery(CronIdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    public CronGroupQuery(CommandExecutor commandExecutor, CronIdentityProvider identityProvider) {
        super(commandExecutor);
        this.identityProvider = identityProvider;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        return identityProvider.findGroupCountByQueryCriteria(this);
    }

    @Override
    public List<Group> executeList(CommandContext commandContext, Page page) {
        // Only this query reaches the provider; the page argument is not forwarded.
        return identityProvider.findGroupByQueryCriteria(this);
    }
    
}

/*
 * Adapts the engine's user query so that counting and listing users are answered by the stored
 * provider. The provider receives this query object with its criteria, just as the group query in
 * this package does.
 */
package io.briletix.bpm.identity.plugin.support.query;

import io.briletix.bpm.identity.plugin.support.CronIdentityProvider;

import java.util.List;

import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.UserQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

public class CronUserQuery extends UserQueryImpl {

    private CronIdentityProvider identityProvider;

    public CronUserQuery(CronIdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    public CronUserQuery(CommandExecutor commandExecutor, CronIdentityProvider identityProvider) {
        super(commandExecutor);
        this.identityProvider = identityProvider;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        return identityProvider.findUserCountByQueryCriteria(this);
    }

    @Override
    public List<User> executeList(CommandContext commandContext, Page page) {
        // The page argument is not forwarded; only this query reaches the provider.
        return identityProvider.findUserByQueryCriteria(this);
    }
}

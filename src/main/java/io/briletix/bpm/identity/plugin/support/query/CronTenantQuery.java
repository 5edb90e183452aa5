/*
 * Tenant query that always reports no tenants. Whatever criteria are set, the count is zero and
 * the list is empty, and neither method uses the command context.
 */
package io.briletix.bpm.identity.plugin.support.query;

import java.util.Collections;
import java.util.List;

import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.TenantQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

public class CronTenantQuery extends TenantQueryImpl {

    public CronTenantQuery() {
        super();
    }

    public CronTenantQuery(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        return 0;
    }

    @Override
    public List<Tenant> executeList(CommandContext commandContext, Page page) {
        // Returns the shared immutable empty list, so callers must not add to the result.
        return Collections.emptyList();
    }
}

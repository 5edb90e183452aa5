/*
 * Read-only identity provider that answers the engine's user, group and tenant lookups from the
 * framework's user and role services. Query objects call back into findUserByQueryCriteria and
 * findGroupByQueryCriteria. These load one user's data or the full list, then filter it in memory
 * by the other criterion, using roles as group ids. Counts are the sizes of those lists, so each
 * count loads the full result. Passwords are checked through the framework, native queries throw,
 * and tenants are backed by no data.
 */
package io.briletix.bpm.identity.plugin.support;

import briletix.framework.api.ApiManager;

import io.briletix.bpm.identity.plugin.support.query.CronGroupQuery;
import io.briletix.bpm.identity.plugin.support.query.CronTenantQuery;
import io.briletix.bpm.identity.plugin.support.query.CronUserQuery;
import io.briletix.bpm.identity.plugin.support.service.GroupService;
import io.briletix.bpm.identity.plugin.support.service.UserService;
import io.briletix.bpm.identity.plugin.support.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.GroupQuery;
import org.camunda.bpm.engine.identity.NativeUserQuery;
import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.identity.TenantQuery;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.identity.UserQuery;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.IdentityProviderException;
import org.camunda.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;

public class CronIdentityProvider implements ReadOnlyIdentityProvider {

  /**
   * A lookup of this id builds a bare user object locally instead of asking the framework.
   */
  private static final String ANONYMOUS_USER = "anonymousUser";

  @Override
  public User findUserById(String userId) {
    // Uses the command context of the running command, so this must be called within one.
    return createUserQuery(Context.getCommandContext())
            .userId(userId)
            .singleResult();
  }

  @Override
  public UserQuery createUserQuery() {
    // The no-argument form passes the transaction-requiring executor, so the query can run on its
    // own; the context form below runs inside the caller's command.
    return new CronUserQuery(getCommandExecutor(), this);
  }

  @Override
  public UserQuery createUserQuery(CommandContext commandContext) {
    return new CronUserQuery(this);
  }

  @Override
  public NativeUserQuery createNativeUserQuery() {
    throw new BadUserRequestException(
            "Native user queries are not supported for Briletix identity service provider."
    );
  }

  public long findUserCountByQueryCriteria(CronUserQuery query) {
    // Loads and converts every matching user only to count them.
    return findUserByQueryCriteria(query).size();
  }

  /**
   * A failing lookup is thrown on as an IdentityProviderException.
   */
  public List<User> findUserByQueryCriteria(CronUserQuery query) {
    try {
      List<briletix.framework.api.User> users;

      // An id takes precedence and yields at most one user, which the group filter below may still
      // drop.
      if (StringUtils.isNotEmpty(query.getId())){
        users = getSingleUser(query.getId());
      } else {
        users = UserService.getInstance().listUsers();
      }

      if (StringUtils.isNotEmpty(query.getGroupId())){
        // Makes one role lookup per user; for example, filtering three listed users by group admin
        // costs three framework calls.
        users = users.stream()
                .filter(user -> ApiManager.byUser(user.getUsername()).getRoles().contains(query.getGroupId()))
                .collect(Collectors.toList());
      }


      return Utils.transformUsers(users);
    } catch (Exception e) {
      throw new IdentityProviderException("Could not query the users", e);
    }
  }

  @Override
  public boolean checkPassword(String username, String password) {
    // Null or empty credentials are rejected before the framework is reached.
    if (checkCredentialsIsEmpty(username, password)){
      return false;
    }

    ApiManager apiManager = ApiManager.byUserAndPassword(username, password);

    try {
      briletix.framework.api.User user = apiManager.getUser();

      // Any exception while fetching or comparing is ignored, and the check then fails.
      return user != null && apiManager.passwordMatches(password, user.getPassword());
    } catch (Exception ignored) { }

    return false;
  }

  @Override
  public Group findGroupById(String groupId) {
    return createGroupQuery(Context.getCommandContext())
            .groupId(groupId)
            .singleResult();
  }

  @Override
  public GroupQuery createGroupQuery() {
    return new CronGroupQuery(getCommandExecutor(), this);
  }

  @Override
  public GroupQuery createGroupQuery(CommandContext commandContext) {
    return new CronGroupQuery(this);
  }

  public long findGroupCountByQueryCriteria(CronGroupQuery query) {
    return findGroupByQueryCriteria(query).size();
  }

  public List<Group> findGroupByQueryCriteria(CronGroupQuery query) {
    try {
      Collection<String> roles;

      if (StringUtils.isNotEmpty(query.getUserId())){
        // The id filter below removes entries in place, so either collection obtained here must
        // allow removal.
        roles = ApiManager.byUser(query.getUserId()).getRoles();
      } else {
        roles = GroupService.getInstance().listRoles();
      }

      if (StringUtils.isNotEmpty(query.getId())){
        // Keeps only the exact id; for example, roles [admin, user] with id admin leave [admin].
        roles.removeIf(role -> !role.equals(query.getId()));
      }

      return Utils.transformGroups(roles);
    } catch (Exception e) {
      throw new IdentityProviderException("Could not query the groups", e);
    }
  }

  @Override
  public Tenant findTenantById(String id) {
    // Always null, so no tenant is ever found by id.
    return null;
  }

  @Override
  public TenantQuery createTenantQuery() {
    return new CronTenantQuery(getCommandExecutor());
  }

  @Override
  public TenantQuery createTenantQuery(CommandContext commandContext) {
    return new CronTenantQuery();
  }

  @Override
  public void flush() { }

  @Override
  public void close() { }

  private CommandExecutor getCommandExecutor() {
    // Reached through the current context, so an engine configuration must be active when a query
    // is created this way.
    return Context.getProcessEngineConfiguration().getCommandExecutorTxRequired();
  }

  private boolean checkCredentialsIsEmpty(String userId, String password){
    return userId == null || userId.isEmpty() || password == null || password.isEmpty();
  }

  private List<briletix.framework.api.User> getSingleUser(final String username) throws Exception{
    briletix.framework.api.User user;
    if (ANONYMOUS_USER.equals(username)){
      user = new briletix.framework.api.User(username);
    } else {
      user =  ApiManager.byUser(username).getUser();
    }

    // A framework miss gives an empty list instead of a list holding null.
    if (user == null){
      return Collections.emptyList();
    }

    return Collections.singletonList(user);
  }
}

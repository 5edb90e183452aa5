/*
 * Builds one in-memory engine for the whole class, with the plug-in as its only engine plugin. The
 * tests then run the identity service's user, group, tenant and password queries against it and
 * check the ids, names, types and counts that come back. All tests share that engine, so any test
 * that changes shared state (the onGetRoles event or the app.data system property) puts it back
 * afterwards. Lists are compared with equals, so each expected list also fixes the order in which
 * the plug-in must return its results.
 */
package io.briletix.bpm.identity.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briletix.framework.api.EventsManager;

import cronapi.database.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.identity.IdentityProviderException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The identity jobs through an in-memory engine that loads the plug-in, on the users and roles of
 * src/test/resources/data.json.
 */
class CronIdentityProviderPluginTest {

    /**
     * Shared by every test: built once in startEngine and closed once in closeEngine.
     */
    private static ProcessEngine engine;

    private static IdentityService identityService;

    @BeforeAll
    static void startEngine() {
        ProcessEngineConfigurationImpl configuration = new StandaloneInMemProcessEngineConfiguration();
        // Plugins must be set before buildProcessEngine, since the engine applies them while it is
        // being built.
        configuration.setProcessEnginePlugins(List.of(new CronIdentityProviderPlugin()));
        engine = configuration.buildProcessEngine();
        identityService = engine.getIdentityService();
    }

    @AfterAll
    static void closeEngine() {
        engine.close();
    }

    @AfterEach
    void removeRolesEvent() {
        // A null handler removes the event (see EventsManager.register), so a handler that one
        // test registers does not leak into the next test.
        EventsManager.register("onGetRoles", null);
    }

    @Test
    void listsAllUsersWithTheLoginForAMissingOrEmptyName() {
        List<User> users = identityService.createUserQuery().list();

        assertEquals(List.of("alice", "bob", "carol"), ids(users));
        // Only alice has a display name of her own; bob and carol are expected to get their logins
        // as first names, the fallback for a missing or empty name.
        assertEquals(List.of("Alice Smith", "bob", "carol"),
                users.stream().map(User::getFirstName).collect(Collectors.toList()));
        // count goes through its own path, separate from list, so it is checked on its own against
        // the three users.
        assertEquals(3, identityService.createUserQuery().count());
    }

    @Test
    void reportsAFailingUserLookupInsteadOfFindingNone() {
        String data = System.getProperty("app.data");
        // Pointing app.data at a file that does not exist makes DataSource.filter throw
        // UncheckedIOException; the plug-in must turn that into IdentityProviderException rather
        // than an empty result.
        System.setProperty("app.data", data + ".missing");
        try {
            assertThrows(IdentityProviderException.class, () -> identityService.createUserQuery().list());
        } finally {
            // Restored in finally, so the later tests, which share the JVM's system properties,
            // still read the real file.
            System.setProperty("app.data", data);
        }
    }

    @Test
    void findsOneUserById() {
        assertEquals("Alice Smith", identityService.createUserQuery().userId("alice").singleResult().getFirstName());
        // anonymousUser is the id under which a request without credentials reaches the REST API
        // in the example host, so it must resolve to a user.
        assertEquals("anonymousUser", identityService.createUserQuery().userId("anonymousUser").singleResult().getId());
        assertNull(identityService.createUserQuery().userId("nobody").singleResult());
        // Calls findUserById on the read-only identity provider directly, inside a command,
        // because that provider is reached through the command context rather than through
        // IdentityService.
        User user = ((ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration())
                .getCommandExecutorTxRequired()
                .execute(context -> context.getReadOnlyIdentityProvider().findUserById("bob"));
        assertEquals("bob", user.getId());
    }

    @Test
    void listsTheUsersOfAGroup() {
        assertEquals(List.of("alice", "bob"), ids(identityService.createUserQuery().memberOfGroup("Sales").list()));
        // Group ids are case-sensitive: "administrators" is a group of its own, with one member,
        // apart from "Administrators".
        assertEquals(1, identityService.createUserQuery().memberOfGroup("administrators").count());
    }

    @Test
    void refusesNativeUserQueries() {
        // Creating the query is expected to fail at once, before any SQL is given.
        assertThrows(BadUserRequestException.class, () -> identityService.createNativeUserQuery());
    }

    @Test
    void listsTheApplicationRolesAsGroupsTypedByTheAdminRole() {
        List<Group> groups = identityService.createGroupQuery().list();

        // Three roles come back as three groups in this order. Only "Administrators" is typed
        // SYSTEM, and the other two are typed WORKFLOW.
        assertEquals(List.of("Administrators", "Sales", "administrators"), groupIds(groups));
        assertEquals(List.of("SYSTEM", "WORKFLOW", "WORKFLOW"),
                groups.stream().map(Group::getType).collect(Collectors.toList()));
        assertEquals(3, identityService.createGroupQuery().count());
    }

    @Test
    void findsTheGroupsOfAUserAndOneGroupById() {
        assertEquals(List.of("Administrators", "Sales"), groupIds(identityService.createGroupQuery().groupMember("alice").list()));
        // Adding groupId to groupMember narrows alice's two groups down to the one with that id.
        assertEquals(List.of("Sales"), groupIds(identityService.createGroupQuery().groupMember("alice").groupId("Sales").list()));
        assertEquals("Sales", identityService.createGroupQuery().groupId("Sales").singleResult().getName());
        assertNull(identityService.createGroupQuery().groupId("Nobody").singleResult());
    }

    @Test
    void takesTheRolesFromTheOnGetRolesEventWhereOneIsRegistered() {
        // Duplicate role names from the event are dropped and the first-seen order is kept: Ops,
        // Audit, Ops yields Ops, Audit.
        EventsManager.register("onGetRoles", () -> Arrays.asList("Ops", "Audit", "Ops"));
        assertEquals(List.of("Ops", "Audit"), groupIds(identityService.createGroupQuery().list()));

        EventsManager.register("onGetRoles", () -> {
            // Var.getObjectAsList reads a DataSource as the records of its page. This is the same
            // role entity as the default source, so the groups match the default list.
            DataSource roles = new DataSource("app.entity.Role");
            roles.filter(null);
            return roles;
        });
        assertEquals(List.of("Administrators", "Sales", "administrators"), groupIds(identityService.createGroupQuery().list()));

        // A single string from the event is taken as one role.
        EventsManager.register("onGetRoles", () -> "Ops");
        assertEquals(List.of("Ops"), groupIds(identityService.createGroupQuery().list()));

        // A null result becomes a Var of type NULL and yields no groups.
        EventsManager.register("onGetRoles", () -> null);
        assertEquals(0, identityService.createGroupQuery().count());
    }

    @Test
    void findsNoTenants() {
        assertEquals(0, identityService.createTenantQuery().count());
        assertTrue(identityService.createTenantQuery().list().isEmpty());
    }

    @Test
    void checksPasswords() {
        // Stored passwords are BCrypt hashes checked through ApiManager.passwordMatches, so only
        // the plain secret1 matches for alice.
        assertTrue(identityService.checkPassword("alice", "secret1"));
        assertFalse(identityService.checkPassword("alice", "secret2"));
        assertFalse(identityService.checkPassword("nobody", "secret1"));
        // An empty user id or an empty password must be refused, not looked up or matched.
        assertFalse(identityService.checkPassword("", "secret1"));
        assertFalse(identityService.checkPassword("alice", ""));
    }

    private static List<String> ids(List<User> users) {
        return users.stream().map(User::getId).collect(Collectors.toList());
    }

    private static List<String> groupIds(List<Group> groups) {
        return groups.stream().map(Group::getId).collect(Collectors.toList());
    }
}

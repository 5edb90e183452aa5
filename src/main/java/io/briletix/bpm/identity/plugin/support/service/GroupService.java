/*
 * Builds the list of role names that serve as groups. An application event named onGetRoles
 * supplies them when it is registered; otherwise the ids of the roles from the security utility
 * are used.
 */
package io.briletix.bpm.identity.plugin.support.service;

import cronapi.Var;
import cronapi.database.DataSource;
import cronapi.util.SecurityUtil;

import briletix.framework.api.EventsManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

public class GroupService {

    private static final String EVENT_NAME = "onGetRoles";

    private GroupService() {}

    /**
     * Each call builds a new instance, and the class holds no state.
     */
    public static GroupService getInstance() {
        return new GroupService();
    }

    public Collection<String> listRoles() {
        Collection<String> roles;
        if (EventsManager.hasEvent(EVENT_NAME)) {
            Var roleResult = EventsManager.executeEventOnTransaction(EVENT_NAME);
            // A null event result means no roles; it does not fall back to the security roles.
            if (roleResult.getType() == Var.Type.NULL) return Collections.emptyList();
            // The LinkedHashSet drops repeated names but keeps first-seen order, so A, B, A yields
            // A, B.
            roles = new LinkedHashSet<>();
            if (roleResult.getType() == Var.Type.LIST || roleResult.getObject() instanceof DataSource) {
                for(Object role : roleResult.getObjectAsList()) {
                    roles.add(Var.valueOf(role).getObjectAsString());
                }
            } else {
                // Any other single value becomes one role, taken from its string form.
                roles.add(roleResult.getObjectAsString());
            }
        } else {
            roles = SecurityUtil.getRoles().stream().map(role -> role.id).collect(Collectors.toList());
        }
        return roles;
    }
}

/*
 * Converts framework users and role names into engine identity objects. Users become user entities
 * keyed by username, and roles become group entities whose type sets the administrator role apart.
 */
package io.briletix.bpm.identity.plugin.support.util;

import briletix.framework.api.User;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.impl.persistence.entity.GroupEntity;
import org.camunda.bpm.engine.impl.persistence.entity.UserEntity;

public class Utils {

    private static final String ADMIN_ROLE_NAME = "Administrators";

    public static List<org.camunda.bpm.engine.identity.User> transformUsers(List<User> userList) {
        return userList
                .stream()
                .map(user -> {
                    // The username becomes the entity id and the display name goes into the first
                    // name; last name and email stay unset.
                    org.camunda.bpm.engine.identity.User userEntity = new UserEntity(user.getUsername());
                    userEntity.setFirstName(user.getName());
                    return userEntity;
                })
                .collect(Collectors.toList());
    }

    public static List<Group> transformGroups(Collection<String> groupList) {
        return groupList
                .stream()
                .map(group -> {
                    // The role string serves as both the group id and its name.
                    Group groupEntity = new GroupEntity(group);
                    groupEntity.setName(group);
                    groupEntity.setType(retrieveGroupType(group));
                    return groupEntity;
                })
                .collect(Collectors.toList());
    }

    public static String getAdminRoleName() {
        return ADMIN_ROLE_NAME;
    }

    private static String retrieveGroupType(String group) {
        // The comparison is case-sensitive and null-safe: Administrators gives SYSTEM, while
        // administrators or null gives WORKFLOW.
        return StringUtils.equals(getAdminRoleName(), group) ? "SYSTEM" : "WORKFLOW";
    }
}

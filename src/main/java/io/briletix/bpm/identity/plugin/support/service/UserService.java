/*
 * Reads users from the app.entity.User entity through a data source with no filter. Each row
 * becomes a framework user built from its name and login fields.
 */
package io.briletix.bpm.identity.plugin.support.service;

import cronapi.Var;
import cronapi.database.DataSource;

import briletix.framework.api.User;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.impl.identity.IdentityProviderException;

public class UserService {

    private static final String ENTITY_FULL_NAME = "app.entity.User";

    private UserService() {}

    public static UserService getInstance() {
        return new UserService();
    }

    public List<User> listUsers() {
        try {
            DataSource dataSource = new DataSource(ENTITY_FULL_NAME);
            dataSource.filter(null);
            // Only the content of the page returned by getPage is read. A result that is not a
            // list yields an empty user list.
            Var userResult = Var.valueOf(dataSource.getPage().getContent());
            List<User> users = new ArrayList<>();
            if (userResult.getType() == Var.Type.LIST) {
                for (Object user : userResult.getObjectAsList()) {
                    final Var resultObject = Var.valueOf(user);
                    if (resultObject != null) {
                        Var name = resultObject.getField("name");
                        Var username = resultObject.getField("login");

                        // An absent, null or empty name falls back to the login. For example,
                        // login jdoe with an empty name gives a user whose name and username are
                        // both jdoe.
                        if (name == null || name.getObject() == null || name.getObjectAsString().isEmpty()) {
                            name = username;
                        }
                        users.add(new User(name.getObjectAsString(), username.getObjectAsString()));
                    }
                }
            }
            return users;
        } catch (Exception e) {
            throw new IdentityProviderException("Could not list the users", e);
        }
    }
}

// Stand-in for the framework's ApiManager: one user's record from the "app.entity.User" entity
// (login, name, password as a BCrypt hash, roles).
package briletix.framework.api;

import cronapi.database.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class ApiManager {

    private final Map<?, ?> record;

    private ApiManager(String username) {
        DataSource dataSource = new DataSource("app.entity.User");
        dataSource.filter(null);
        record = dataSource.getPage().getContent().stream()
                .map(user -> (Map<?, ?>) user)
                .filter(user -> username != null && username.equals(user.get("login")))
                .findFirst()
                .orElse(null);
    }

    public static ApiManager byUser(String username) {
        return new ApiManager(username);
    }

    public static ApiManager byUserAndPassword(String username, String password) {
        return new ApiManager(username);
    }

    /**
     * Null for an unknown login.
     */
    public User getUser() {
        if (record == null) {
            return null;
        }
        return new User((String) record.get("name"), (String) record.get("login"), (String) record.get("password"));
    }

    /**
     * The user's roles in a collection of its own, empty for an unknown login.
     */
    public Collection<String> getRoles() {
        Collection<String> roles = new ArrayList<>();
        if (record != null && record.get("roles") != null) {
            roles.addAll((List<String>) record.get("roles"));
        }
        return roles;
    }

    public boolean passwordMatches(String raw, String encoded) {
        return new BCryptPasswordEncoder().matches(raw, encoded);
    }
}

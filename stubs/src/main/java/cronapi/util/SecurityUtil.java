// Stand-in for the framework's SecurityUtil: the application's roles, from the "app.entity.Role"
// entity's role names.
package cronapi.util;

import cronapi.database.DataSource;

import java.util.List;
import java.util.stream.Collectors;

public class SecurityUtil {

    public static class Role {
        public final String id;

        Role(String id) {
            this.id = id;
        }
    }

    public static List<Role> getRoles() {
        DataSource dataSource = new DataSource("app.entity.Role");
        dataSource.filter(null);
        return dataSource.getPage().getContent().stream()
                .map(role -> new Role((String) role))
                .collect(Collectors.toList());
    }
}

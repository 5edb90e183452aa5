// Stand-in for the framework's user: a login, a display name and a password hash.
package briletix.framework.api;

public class User {

    private final String name;

    private final String username;

    private String password;

    public User(String username) {
        this(username, username);
    }

    public User(String name, String username) {
        this.name = name;
        this.username = username;
    }

    User(String name, String username, String password) {
        this(name, username);
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}

/*
 * Stand-in for the finance site (not the real site): one user account of the stand-in server.
 */
package site;

public final class Account {
    public final long id;
    public final String login, password, role, fullName;

    public Account(long id, String login, String password, String role, String fullName) {
        this.id = id; this.login = login; this.password = password; this.role = role; this.fullName = fullName;
    }

    public boolean admin() { return "admin".equals(role); }
}

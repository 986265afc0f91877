/* Stand-in for the Smooch chat SDK (io.smooch.core.User): the one local chat user. */
package io.smooch.core;

public class User {
    private static final User currentUser = new User();
    private String firstName;
    private String email;

    public static User getCurrentUser() {
        return currentUser;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

/* Stand-in for the Smooch chat SDK (io.smooch.core.Settings), which no registry here serves. */
package io.smooch.core;

public class Settings {
    private final String appToken;
    private String userId;

    public Settings(String appToken) {
        this.appToken = appToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

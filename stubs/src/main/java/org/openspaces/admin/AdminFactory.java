/* Stand-in for the data space client API, which can't be had here: builds an admin; locators and groups are only logged, as the space runs in this JVM. */
package org.openspaces.admin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openspaces.admin.internal.admin.DefaultAdmin;

public class AdminFactory {
    private static final Logger log = LogManager.getLogger(AdminFactory.class);

    private String locators;
    private String groups;

    public AdminFactory addLocators(String locators) {
        this.locators = locators;
        return this;
    }

    public AdminFactory addGroups(String groups) {
        this.groups = groups;
        return this;
    }

    public DefaultAdmin create() {
        log.info("admin created for locators [{}], groups [{}]", locators, groups);
        return new DefaultAdmin();
    }
}

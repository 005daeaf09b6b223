package com.milavik.ecomm;

import com.milavik.ecomm.util.DSTJDBCContainerLocatorInterface;
import com.milavik.ecomm.util.DSTJDBCManagerContainer;

/**
 * Looks up the JDBC container from the framework resources. It returns null instead of throwing.
 */
public final class ECommJDBCContainerLocator implements DSTJDBCContainerLocatorInterface {
    public static final String Header = "%PID%";

    public ECommJDBCContainerLocator() {
    }

    public final DSTJDBCManagerContainer getContainer() {
        DSTJDBCManagerContainer dstJDBCManagerContainer = null;
        // Returns null when the framework resources are not available.
        try {
            dstJDBCManagerContainer = FrameworkResourcesManager.getFrameworkResources().getJDBCContainer();
        } catch (NoClassDefFoundError ex) {
            //Don't log this exception.
        } catch (Exception ex) {
            System.out.println("ECommJDBCContainerLocator.getContainer() Error");
            ex.printStackTrace(System.out);

            // Do not let the exception pass back to the application
        }
        return dstJDBCManagerContainer;
    }
}

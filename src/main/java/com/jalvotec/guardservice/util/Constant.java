/*
 * Holds string constants: a service class name and three action names for registering a guard,
 * feeding a dog and unregistering a guard.
 */
package com.jalvotec.guardservice.util;

public class Constant {

    public static final String GUARD_SERVICE_NAME = "com.jalvotec.guardservice.service.GuardService";

    public static final String REGISTER_GUARD_ACTION = "com.jalvotec.guardservice.REGISTER_GUARD";

    public static final String FEED_DOG_ACTION = "com.jalvotec.guardservice.FEED_DOG";

    public static final String UNREGISTER_GUARD_ACTION = "com.jalvotec.guardservice.UNREGISTER_GUARD";

}

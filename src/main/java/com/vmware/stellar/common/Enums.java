package com.vmware.stellar.common;

/**
 * Enumerations shared by the database connectors and the script plugins.
 */
public class Enums {

    /**
     * The database that a connector currently sends its statements to.
     */
    public enum EnumDbConnectionType {
        postgres, sqlite
    }

    /**
     * The lifecycle methods of a script plugin; value() is the name of the script function that
     * each one runs.
     */
    public enum EnumScriptPluginMethods {
        REGISTER(Constants.register),
        UNREGISTER(Constants.unregister),
        CLEANUP(Constants.cleanup),
        ONSTART(Constants.onStart),
        ONSTOP(Constants.onStop),
        EXECUTE(Constants.execute),
        DEFLATE(Constants.deflate);

        private final String msValue;

        EnumScriptPluginMethods(String value) {
            msValue = value;
        }

        /**
         * @return the name of the script function for this method
         */
        public String value() {
            return msValue;
        }
    }
}

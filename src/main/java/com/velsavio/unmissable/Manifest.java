package com.velsavio.unmissable;

public final class Manifest {
    public static final class permission {

        /**
         * Full permission name, prefixed with this class's package name com.velsavio.unmissable.
         */
        public static final String C2D_MESSAGE = "com.velsavio.unmissable.permission.C2D_MESSAGE";
    }
}

package com.norvavo.android.util;

/**
 * Names shared with the SDK service. MC holds what the library puts into its messages, SC what
 * the service answers with.
 */
public class Protocol {

    private Protocol() {
    }

    /**
     * Message content.
     */
    public static class MC {

        private MC() {
        }

        /**
         * Declared from the most to the least severe: ConditionFilters.isLevelAtLeast compares
         * ordinals, so a lower ordinal is a more severe level.
         */
        public enum LogLevel {
            FATAL("fatal"),
            ERROR("error"),
            WARNING("warning"),
            INFO("info"),
            VERBOSE("verbose");

            /**
             * The text written to messages and read from the session configuration.
             */
            public final String level;

            LogLevel(String level) {
                this.level = level;
            }

            /**
             * Matches the level text or the constant name, ignoring case. Null or unmatched text
             * gives VERBOSE, the least severe level, as Logger does for unknown priorities.
             */
            public static LogLevel fromString(String s) {
                if (s != null) {
                    for (LogLevel logLevel : values()) {
                        if (s.equalsIgnoreCase(logLevel.level) || s.equalsIgnoreCase(logLevel.name())) {
                            return logLevel;
                        }
                    }
                }
                return VERBOSE;
            }
        }

        /**
         * The kind of a message within its group, written by name.
         */
        public enum MessageType {
            DEBUG,
            CRASH,
            PROBLEM,
            FEEDBACK
        }

        /**
         * The group a message belongs to, written as its group text.
         */
        public enum MessageGroup {
            LOG("log"),
            CONDITION("condition"),
            ISSUE("issue");

            public final String group;

            MessageGroup(String group) {
                this.group = group;
            }
        }
    }

    /**
     * Service answers.
     */
    public static class SC {

        private SC() {
        }

        /**
         * Status of a packet upload answer.
         */
        public enum StatusType {
            OK,
            BAD_SESSION,
            INTERNAL_ERROR,
            UNKNOWN;

            /**
             * Matching ignores case. Null or any unmatched text gives UNKNOWN.
             */
            public static StatusType fromString(String s) {
                if (s != null) {
                    for (StatusType statusType : values()) {
                        if (s.equalsIgnoreCase(statusType.name())) {
                            return statusType;
                        }
                    }
                }
                return UNKNOWN;
            }
        }
    }
}

/*
 * Captures where a Throwable was raised as a file name, line number, qualified method name and
 * printed stack trace. It exports those four values either as a Tree or as a JSONObject under the
 * same keys. Instances come from fromThrowable, and fields default to empty strings and zero.
 */
package com.norvavo.android.common;

import com.norvavo.android.protocol.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;

/**
 * Represents properties of a Throwable object interesting for development or debugging purposes.
 */
public class DebugInfo {

    String stacktrace = "";
    String file = "";
    int line = 0;
    String function = "";

    DebugInfo() {
    }
    
    DebugInfo(String file, int line, String function, String stacktrace) {
        this.file = file;
        this.line = line;
        this.function = function;
        this.stacktrace = stacktrace;
    }

    public Tree toTree() {
        Tree di = new Tree();
        di.setValue("stacktrace", this.stacktrace);
        di.setValue("file", this.file);
        di.setValue("line", this.line);
        di.setValue("function", this.function);

        return di;
    }
    
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      JsonUtils.safePut(jsonObject, "stacktrace", stacktrace);
      JsonUtils.safePut(jsonObject, "file", file);
      JsonUtils.safePut(jsonObject, "line", line);
      JsonUtils.safePut(jsonObject, "function", function);
      return jsonObject;
    }

    public static DebugInfo fromThrowable(Throwable ex) {

        DebugInfo info;
        if (ex == null) {
            info = new DebugInfo();
        } else {

            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final PrintStream ps = new PrintStream(os);

            ex.printStackTrace(ps);
            if (ex.getStackTrace().length == 0) {
                // A throwable without frames, such as a preallocated error, names no place.
                return new DebugInfo("", 0, "", os.toString().replace("\t", "  "));
            }
            final StackTraceElement tip = ex.getStackTrace()[0];

            final String file = tip.getFileName();
            final int line = tip.getLineNumber();
            final String function = tip.getClassName() + "." + tip.getMethodName();

            info = new DebugInfo(file, line, function, os.toString().replace("\t", "  "));
        }
        return info;
    }
}

// Stand-in for the log level of the com.levelupstudio.logutils library (not served): most verbose first.
package com.levelupstudio.logutils;

public enum FLogLevel {
    V, D, I, W, E
}

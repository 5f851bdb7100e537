// Stand-in for the maker's logging library (com.levelupstudio.logutils), which isn't served: the log levels.
package com.levelupstudio.logutils;

public enum FLogLevel {
    V, D, I, W, E
}

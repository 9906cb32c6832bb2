// Stand-in for the host platform's validation error level, for running here.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}

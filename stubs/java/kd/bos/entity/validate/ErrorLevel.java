package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: the level of a validation message.
 */
public enum ErrorLevel {
    Error
}

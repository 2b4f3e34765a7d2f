package com.norritec.shared.logging;

/**
 * Marker interface for security logging.
 */
public interface SecurityLogger {
}

/*
 * Declares one accessor through which a log message reports its type string.
 */
package com.norritec.shared.logging;

public interface AggregatableMessage {

  public String getMessageType();
}

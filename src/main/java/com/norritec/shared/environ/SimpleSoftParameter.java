package com.norritec.shared.environ;

/*
   Represents a soft parameter by its name and whether it is required.
   */
public interface SimpleSoftParameter {

  /**
   * Whether this parameter must be supplied.
   */
  public boolean isRequired();

  public String getName();
}

package com.torsazo.ticwear.heartrate.viewmodel;

public enum ViewStatus {
  // init view, can start
  Init,

  // starting detection, can't start
  Starting,

  // monitoring heart rate, show heart rate
  Monitoring,

  // monitor progress get result failed, can restart
  Failed,

  // monitor progress finished or stopped, can restart
  End;

  /**
   * Failed and End both allow a new start, so a restart never has to pass back through Init.
   */
  public boolean canStart() {
    return this == Init || this == Failed || this == End;
  }

  public boolean isInit() {
    return this == Init;
  }

  public boolean isRunning() {
    return this == Starting || this == Monitoring;
  }
}

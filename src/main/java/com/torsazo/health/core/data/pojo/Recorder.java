/*
 * JSON bean holding a current step count and a step goal.
 */
package com.torsazo.health.core.data.pojo;

import com.torsazo.android.common.json.JsonBean;

public class Recorder implements JsonBean {
    public int current_step;
    public int goal;
}

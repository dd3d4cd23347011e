/*
 * Carries one update request to the health data service as a Parcelable. It holds the type code,
 * the sampling period, the latency, an enabled flag and the listener's callback binder. Builder
 * takes a DataType and a DataListener and turns them into the code and the shared
 * ListenerTransport at build time. writeToParcel and CREATOR move the fields in the same fixed
 * order.
 */
package com.torsazo.health.common.hds;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsazo.health.common.data.pojo.DataType;

/**
 * A request to start, change or stop updates of one data type for one listener. Sampling rate and
 * latency are the sensor's sampling period and maximum report latency in microseconds.
 */
public class RequestDataChange implements Parcelable {

    private final int dataType;
    private final int samplingRate;
    private final int latency;
    private final boolean enabled;
    private final IBinder listener;

    private RequestDataChange(int dataType, int samplingRate, int latency, boolean enabled, IBinder listener) {
        this.dataType = dataType;
        this.samplingRate = samplingRate;
        this.latency = latency;
        this.enabled = enabled;
        this.listener = listener;
    }

    /** The {@link DataType#getTypeCode()} of the requested data. */
    public int getDataType() {
        return dataType;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public int getLatency() {
        return latency;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public IBinder getListener() {
        return listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataType);
        dest.writeInt(samplingRate);
        dest.writeInt(latency);
        // The flag is written as an int, 1 or 0, and createFromParcel reads any nonzero value as
        // true.
        dest.writeInt(enabled ? 1 : 0);
        // The binder is written as a strong binder, so the service side gets a live reference it
        // can call back.
        dest.writeStrongBinder(listener);
    }

    public static final Creator<RequestDataChange> CREATOR = new Creator<RequestDataChange>() {
        @Override
        public RequestDataChange createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order of
            // writeToParcel.
            return new RequestDataChange(in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0,
                    in.readStrongBinder());
        }

        @Override
        public RequestDataChange[] newArray(int size) {
            return new RequestDataChange[size];
        }
    };

    /**
     * Fields left unset stay zero, false or null.
     */
    public static class Builder {
        private DataType dataType;
        private int samplingRate;
        private int latency;
        private boolean enabled;
        private DataListener listener;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setSamplingRate(int samplingRate) {
            this.samplingRate = samplingRate;
            return this;
        }

        public Builder setLatency(int latency) {
            this.latency = latency;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setListener(DataListener listener) {
            this.listener = listener;
            return this;
        }

        public RequestDataChange build() {
            // dataType must be set first, or getTypeCode throws NullPointerException. The listener
            // goes through ListenerTransport.of, so two builds with the same listener carry the
            // same binder.
            return new RequestDataChange(dataType.getTypeCode(), samplingRate, latency, enabled,
                    ListenerTransport.of(listener));
        }
    }
}

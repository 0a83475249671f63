/*
 * Callbacks for pool image, status, battery, dismiss state, visibility level and failure messages,
 * plus start, update and end calls for a delay progress.
 */
package com.melrarex.android.melrarex.ui.homepage;

import android.support.annotation.NonNull;

public interface CoralObserver {

    void onPoolImageChange(@NonNull String image);

    void onPoolStatusChange(@NonNull PoolStatus status);

    void onBatteryDataChange(@NonNull String batteryStatus);

    void onDismissDataChange(@NonNull String dismissState);

    void onFailure(@NonNull String responseMessage);

    void onVisibilityStatusChange(int visibility);

    void onDelayProgressStart();

    void onDelayProgressUpdate(int progress);

    void onDelayProgressEnd();
}

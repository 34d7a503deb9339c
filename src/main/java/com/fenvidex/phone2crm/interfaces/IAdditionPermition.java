/*
 * Declares a boolean check taking a context and an integer permission type.
 */
package com.fenvidex.phone2crm.interfaces;

import android.content.Context;

public interface IAdditionPermition {
    boolean isLaunchPermitionIntent(final Context context, final int permType);
}

/*
 * Wires a BlueToothDeviceAdapater.ViewHolder to its row. The constructor finds the type, name and
 * address text views by id in the inflated row and stores them on the holder, and unbind clears
 * them again.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public final class BlueToothDeviceAdapater$ViewHolder_ViewBinding implements Unbinder {
  private BlueToothDeviceAdapater.ViewHolder target;

  public BlueToothDeviceAdapater$ViewHolder_ViewBinding(BlueToothDeviceAdapater.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception that names the field when the id is missing or
    // the view has a different class.
    target.tvDeviceType = Utils.findRequiredViewAsType(source, R.id.tv_device_type, "field 'tvDeviceType'", TextView.class);
    target.tvDeviceName = Utils.findRequiredViewAsType(source, R.id.tv_device_name, "field 'tvDeviceName'", TextView.class);
    target.tvDeviceAddress = Utils.findRequiredViewAsType(source, R.id.tv_device_address, "field 'tvDeviceAddress'", TextView.class);
  }

  @Override
  public void unbind() {
    BlueToothDeviceAdapater.ViewHolder target = this.target;
    // target doubles as the bound flag, so a second unbind finds it null and throws rather than
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDeviceType = null;
    target.tvDeviceName = null;
    target.tvDeviceAddress = null;
  }
}

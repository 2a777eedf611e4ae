/*
 * Shows BluetoothDevice objects as list rows with a type label, the device name and the address.
 * getView reuses a recycled row when there is one and finds its ViewHolder in the row's tag, then
 * fills the three text views from the device at that position.
 */
package com.evremex.health.main.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evremex.health.R;

import java.util.List;

public class BlueToothDeviceAdapater extends ArrayAdapter<BluetoothDevice> {

    public BlueToothDeviceAdapater(Context context, List<BluetoothDevice> objects) {
        // The layout resource given to super is 0 because getView inflates its own row and never
        // relies on ArrayAdapter's default row building.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated and its holder attached as the tag only when nothing is recycled; a
        // recycled row already carries the holder this branch set earlier.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(2131492975, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = getItem(position);
        Context context = parent.getContext();

        // The first string is the fallback label, so a type that is neither classic nor LE, such
        // as dual-mode or unknown, keeps it.
        String type = context.getString(2131820639);
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            type = context.getString(2131820638);
        } else if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            type = context.getString(2131820637);
        }

        holder.tvDeviceType.setText(type);
        holder.tvDeviceName.setText(device.getName());
        holder.tvDeviceAddress.setText(device.getAddress());

        return convertView;
    }

    static final class ViewHolder {
        @BindView(R.id.tv_device_type)
        TextView tvDeviceType;
        @BindView(R.id.tv_device_name)
        TextView tvDeviceName;
        @BindView(R.id.tv_device_address)
        TextView tvDeviceAddress;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}

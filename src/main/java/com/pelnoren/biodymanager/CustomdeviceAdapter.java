/*
 * ArrayAdapter for device rows. It keeps a list of device strings and inflates R.layout.row for
 * each requested view. Count, item and id are overridden with fixed values. getView looks up the
 * name, MAC and accept/refuse views but neither fills them nor attaches listeners.
 */
package com.pelnoren.biodymanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomdeviceAdapter extends ArrayAdapter<String> {

    /**
     * Starts empty; the three-argument constructor replaces it with the caller's list by
     * reference.
     */
    private List<String> devicesList = new ArrayList<String>();
    private int layout;
    Context context;

    public CustomdeviceAdapter(@NonNull Context context, int resource) {
        super(context, resource);

        this.context = context;
        this.layout = resource;

    }

    public CustomdeviceAdapter(@NonNull Context context, int resource, ArrayList<String> devicesList) {
        super(context, resource);

        this.context = context;
        this.layout = resource;
        this.devicesList = devicesList;

    }

    /**
     * Returns 0 whatever devicesList holds, and the super adapter receives no items either.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getItem(int pos) {
        // Returns null for every position; getItemId below likewise returns 0 for all.
        return null;
    }

    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates only when no recycled row is offered; otherwise the passed view is returned as
        // it is.
        if (convertView == null) {
            convertView=inflater.inflate(R.layout.row, parent, false);
        }

        TextView deviceName = (TextView) convertView.findViewById(R.id.device_name);
        TextView deviceMac = (TextView) convertView.findViewById(R.id.device_mac);

        Button acceptButton = (Button) convertView.findViewById(R.id.accept_new_device);
        Button refuseButton = (Button) convertView.findViewById(R.id.refuse_new_device);

        return convertView;
    }
}

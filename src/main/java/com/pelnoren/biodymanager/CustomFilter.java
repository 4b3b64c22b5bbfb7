package com.pelnoren.biodymanager;

import android.widget.Filter;

import com.pelnoren.common.data.Patient;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filters the patient cards by the search text: a patient is kept when the first or the last name
 * contains the text, ignoring case. An empty text shows every patient again.
 */
public class CustomFilter extends Filter {

    CardAdapter adapter;
    ArrayList<Patient> filterList;

    /**
     * filterList is the full list and is only read, never changed; the result is always a new
     * list handed to the adapter.
     */
    public CustomFilter(ArrayList<Patient> filterList, CardAdapter adapter) {
        this.adapter = adapter;
        this.filterList = filterList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<Patient> filteredPatients = new ArrayList<>();
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());

        for (Patient patient : filterList) {
            if (text.length() == 0 || contains(patient.getFirstName(), text) || contains(patient.getLastName(), text)) {
                filteredPatients.add(patient);
            }
        }
        results.count = filteredPatients.size();
        results.values = filteredPatients;
        return results;
    }

    private static boolean contains(String name, String text) {
        return name != null && name.toLowerCase(Locale.getDefault()).contains(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.patients = (ArrayList<Patient>) results.values;
        adapter.notifyDataSetChanged();
    }
}

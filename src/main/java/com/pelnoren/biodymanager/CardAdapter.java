/*
 * Shows patients as cards and opens the weighing screen for the one tapped. onCreateViewHolder
 * inflates list_card_view, and onBindViewHolder fills the names and birth date from the patient at
 * that position. It also attaches a click handler that saves that patient's id, full name and
 * birth date to preferences before starting WeightActivity. getFilter lazily creates a single
 * CustomFilter over the same patient list.
 */
package com.pelnoren.biodymanager;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelnoren.common.data.Patient;
import com.pelnoren.common.helpers.PreferencesHelper;

import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> implements Filterable {

    /**
     * Held by reference, not copied; binding and getItemCount read it directly, so list changes
     * appear only after the adapter is notified.
     */
    public ArrayList<Patient> patients;
    /**
     * Set in getFilter to the same list object as patients.
     */
    public ArrayList<Patient> filterList;
    //CustomFilter for filtering data
    CustomFilter filter;

    String idPatient;
    Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView firstName;
        private TextView lastName;
        private TextView birthDate;
        private TextView idPatient;

        public ViewHolder(View itemView) {
            super(itemView);
            firstName = itemView.findViewById(R.id.textViewName);
            lastName = itemView.findViewById(R.id.textViewLastName);
            birthDate = itemView.findViewById(R.id.textViewBirthdate);

        }

    }

    public CardAdapter(ArrayList<Patient> patients) {

        this.patients = patients;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_view,parent,false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        holder.firstName.setText(patients.get(position).getFirstName());
        holder.lastName.setText(patients.get(position).getLastName());
        holder.birthDate.setText(patients.get(position).getBirthDate());

        // Values are captured as finals per bind, so the listener saves the patient bound to this
        // card, and a rebind replaces the listener. String.valueOf turns a null name into the text
        // "null". Example: first name Ana and last name Ruiz are saved as patientName "Ana Ruiz".
        final String idPatient=String.valueOf(patients.get(position).getId());
        final String patientFirstName=String.valueOf(patients.get(position).getFirstName());
        // context is an adapter-wide field, so the click handler uses the context stored by the
        // most recent bind; all three assignments take it from views of the same card.
        context=holder.firstName.getContext();
        final String patientLastName = String.valueOf(patients.get(position).getLastName());
        context=holder.lastName.getContext();
        final String patientBirthDate=String.valueOf(patients.get(position).getBirthDate());
        context=holder.birthDate.getContext();

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent below carries no extras; the selection is passed only through these
                // preferences, which are written before the activity starts.
                PreferencesHelper.save(context,"idPatient", idPatient);
                PreferencesHelper.save(context,"patientName", patientFirstName+ " "+ patientLastName);
                PreferencesHelper.save(context, "patientBirthDate", patientBirthDate);

                Intent i = new Intent(context, WeightActivity.class);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the whole patients list; a null list throws here.
        return patients.size();
    }



    @Override
    public Filter getFilter() {
        // Created once; later calls return the same filter even if the patients field has since
        // been reassigned.
        if(filter==null) {
            filterList = patients;
            filter = new CustomFilter(filterList, this);
        }
        return filter;
    }



}

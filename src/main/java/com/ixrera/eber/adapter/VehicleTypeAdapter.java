/*
 * Shows the vehicle types of a city as a RecyclerView list, each row with an image, a name and a
 * price. Price text comes from fare estimates given through setEstimates. If that list is empty,
 * the price falls back to the vehicle's price per distance unit, followed by " / KM". The selected
 * vehicle is highlighted only when there is more than one. setEstimates must run before the first
 * bind, because bindVehicle reads estimates.size().
 */
package com.ixrera.eber.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixrera.R;
import com.ixrera.eber.MainDrawerActivity;
import com.ixrera.eber.components.MyFontTextView;
import com.ixrera.eber.models.CityType;
import com.ixrera.eber.models.FareItem;
import com.ixrera.eber.utils.Logger;

import java.util.ArrayList;

public class VehicleTypeAdapter extends RecyclerView.Adapter {

    private MainDrawerActivity activity;
    private ArrayList<CityType> vehicles;
    private ArrayList<FareItem> estimates;
    private String selectedType;
    /**
     * Icon sizes in pixels, read from dimension resources in the constructor.
     */
    private int maxIconSize, minIconSize;
    private boolean showPrices;
    /**
     * Prefix put before every price text this adapter shows.
     */
    private String currencyPrefix = "RM ";

    public VehicleTypeAdapter(MainDrawerActivity activity, ArrayList<CityType> vehicles) {
        this.activity = activity;
        this.vehicles = vehicles;
        maxIconSize = (int) activity.getResources().getDimension(R.dimen.vehicle_type_list_size_max);
        minIconSize = (int) activity.getResources().getDimension(R.dimen.vehicle_type_list_size_min);
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches inflateViewHolder, which is the only source of holders here.
        bindVehicle((VehicleViewHolder) holder, position);
    }

    public void bindVehicle(VehicleViewHolder holder, int position) {
        Logger.log("VEHICLE_IMAGE", vehicles.get(position).getTypeImageUrl());
        Glide.with(activity).load(vehicles.get(position).getTypeImageUrl()).centerCrop().error(R.drawable.ellipse).into(holder.vehicleImage);
        holder.vehicleNameView.setText(vehicles.get(position).getTypeName());

        if (holder instanceof VehicleViewHolder) {
            Glide.with(activity).load(vehicles.get(position).getTypeImageUrl()).into(holder.vehicleImage);
            holder.vehicleNameView.setText(vehicles.get(position).getTypeName());


            // Estimates are indexed by the same position as vehicles, so a non-empty estimates
            // list needs at least as many entries as there are vehicles.
            if(estimates.size() > 0) {
                String mEstimatePrice = getEstimatedPrice(position);
                holder.priceView.setText(currencyPrefix + mEstimatePrice);

            } else {
                holder.priceView.setText(currencyPrefix + vehicles.get(position).getPricePerUnitDistance() + " / KM");

            }

            // With a single vehicle the row stays white even when that vehicle is selected.
            if (vehicles.get(position).isSelected && vehicles.size() > 1) {
                holder.itemLayout.setBackgroundResource(R.color.new_app_theme_color);
                holder.vehicleNameView.setTextColor(activity.getResources().getColor(R.color.color_white));
            } else {
                holder.itemLayout.setBackgroundResource(R.color.color_white);
                holder.vehicleNameView.setTextColor(activity.getResources().getColor(R.color.color_black));
            }
        }
    }

    /**
     * Only stores the values. Rows show the new estimates once they are bound again.
     */
    public void setEstimates(ArrayList<FareItem> pEstimates, boolean showPrices, String selectedType) {
        this.estimates = pEstimates;
        this.showPrices = showPrices;
        this.selectedType = selectedType;
    }

    public VehicleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle, parent, false);

        return new VehicleViewHolder(view);
    }

    /**
     * Returns the fare of estimates[pSelected] if any vehicle's type name equals that estimate's
     * car type, and "0" if none does. For example, if estimates[2] has car type "Sedan" and some
     * vehicle is named "Sedan", the result is that estimate's fare. The loop only checks for a
     * matching name; the fare always comes from the estimate at pSelected.
     */
    public String getEstimatedPrice(int pSelected) {
        String mStringDefault = "0";

        for (int i = 0; i < vehicles.size(); i++) {
            if (vehicles.get(i).getTypeName().equals(estimates.get(pSelected).getCarType())) {
                mStringDefault = estimates.get(pSelected).getEstimatedFare();

                Log.d("estimatedpricelll", mStringDefault);
            }
        }

        return mStringDefault;
    }

    /**
     * Caches the row's image, name, price and background views, looked up once when the row is
     * inflated.
     */
    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        ImageView vehicleImage;
        MyFontTextView vehicleNameView, priceView;
        ConstraintLayout itemLayout;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            vehicleImage = itemView.findViewById(R.id.ivVehicle);
            vehicleNameView = itemView.findViewById(R.id.tvVehicleTypeFancy);
            priceView = itemView.findViewById(R.id.tvPriceKM);
            itemLayout = itemView.findViewById(R.id.clVehicleList);
        }
    }
}

/*
 * Lists the user's cars and handles two actions on each row: a tap selects the car, and the delete
 * icon asks for confirmation before sending a delete request. The clicked flag and currentCar are
 * shared by binding, the tap handler and selectedResult. A tap sets the flag, shows the spinner on
 * that row and sends the select. On success the callback saves the driver id and the car's colour,
 * mark and number in preferences, updates the car name and number views in the activity, and swaps
 * the content for CustomsWithMapFragment. A rejected or failed select clears the flag and rebinds
 * the rows. The context must be a StartActivity, because both callbacks cast it to one.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.CustomsWithMapFragment;
import kz.tormebex.R;
import kz.tormebex.SelectCarFragment;
import kz.tormebex.StartActivity;
import kz.tormebex.models.Car;
import kz.tormebex.models.ColorModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarsAdapter extends RecyclerView.Adapter<CarsAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Kept by reference and never changed here. After a delete the screen is replaced instead of a
     * row being removed from this list.
     */
    private List<Car> carsList;
    /**
     * Set by a tap and cleared only in the rejected or failed branches of selectedResult. While it
     * is true, further taps are ignored and binding leaves currentCar alone.
     */
    private boolean clicked = false;
    /**
     * This is the car read by selectedResult. A bind overwrites it only while no select is in
     * flight, and the tap handler assigns it just before sending the request, so rows bound before
     * the answer don't replace the tapped car.
     */
    private Car currentCar;
    /**
     * Assigned in onCreateViewHolder, so it is set before any row is bound or any click handler
     * can use it.
     */
    private taxiAPI taxiAPI;

    public CarsAdapter(Context context, List<Car> carsList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.carsList = carsList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.car_item, parent, false);
        Holder viewHolder = new Holder(view);
        taxiAPI = AppController.getApi();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        final Car car = carsList.get(i);
        if (!clicked) this.currentCar = car;
        // Only the row of the car whose select is in flight shows the check mark and spinner; a
        // reused holder gets back the delete icon.
        boolean selecting = clicked && car == currentCar;
        holder.delete.setVisibility(selecting ? View.GONE : View.VISIBLE);
        holder.checked.setVisibility(selecting ? View.VISIBLE : View.GONE);
        holder.loading.setVisibility(selecting ? View.VISIBLE : View.GONE);

        // The row name is set only when a colour's English name equals the car's colour. If no
        // colour matches, the name view keeps whatever text it had.
        for (ColorModel c : StaticValues.getColorsList()) {
            if (c.getNameEn().equals(car.getColor())) {
                String lang = StringSaver.getVal(context, StaticValues.lang);
                switch (lang) {
                    case "kk":
                        holder.name.setText(c.getNameKz() + " " + car.getMark());
                        break;
                    case "ru":
                        holder.name.setText(c.getNameRu() + " " + car.getMark());
                        break;
                    case "en":
                        holder.name.setText(c.getNameEn() + " " + car.getMark());
                        break;
                    default:
                        holder.name.setText(c.getNameKz() + " " + car.getMark());
                        break;
                }
            }
        }
        // A new listener is attached on every bind so that it captures this row's car, replacing
        // the one left from the holder's previous row.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder
                        .setTitle(context.getString(R.string.delete_car_title))
                        .setMessage(context.getString(R.string.delete_car_info))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The token is read when the user confirms, and the answer
                                        // is handled by deletingResult.
                                        taxiAPI.deleteCar(StringSaver.getVal(context, StaticValues.token),
                                                car).enqueue(deletingResult);
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        holder.gosNumber.setText("№ " + car.getGosNumber());

        holder.carItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard is what limits the adapter to one select request at a time.
                if (!clicked) {
                    clicked = true;
                    // The tapped holder shows the selecting state at once, without waiting for a
                    // rebind. A later rebind gives the same state to this car's row through the
                    // selecting check.
                    holder.delete.setVisibility(View.GONE);
                    holder.checked.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    currentCar = car;
                    Log.e(StaticValues.logTag, "selected car id: " + car.getId()+" car: "+car.getMark());
                    // The request body carries only this car's id and the two boolean arguments;
                    // its other fields are null.
                    taxiAPI.selectCar(StringSaver.getVal(context, StaticValues.token),
                            new Car(car.getId(),null,null,null, true, false,null))
                            .enqueue(selectedResult);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return carsList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public RelativeLayout carItem;
        public TextView name, gosNumber;
        public ProgressBar loading;
        public ImageView checked, delete;

        public Holder(View iv) {
            super(iv);
            carItem =  iv.findViewById(R.id.carItem);
            name =  iv.findViewById(R.id.name);
            gosNumber =  iv.findViewById(R.id.gosNumber);
            loading =  iv.findViewById(R.id.loading);
            checked =  iv.findViewById(R.id.checked);
            delete =  iv.findViewById(R.id.delete);
        }
    }

    /**
     * Reads currentCar, which the tap handler set to the tapped car and which binding does not
     * change while clicked is true.
     */
    Callback<Car> selectedResult = new Callback<Car>() {
        @Override
        public void onResponse(Call<Car> call, Response<Car> response) {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    // A successful response with a null body does nothing, and clicked stays set,
                    // so taps remain blocked.
                    StringSaver.setVal(context, StaticValues.driverId, response.body().getId());
                    StringSaver.setVal(context, StaticValues.regColor, currentCar.getColor());
                    StringSaver.setVal(context, StaticValues.regMark, currentCar.getMark());
                    StringSaver.setVal(context, StaticValues.regGosNumber, currentCar.getGosNumber());

                    // The views are looked up in the activity's own layout, outside this list.
                    TextView name = ((StartActivity) context).findViewById(R.id.carName),
                            gosNumber = ((StartActivity) context).findViewById(R.id.carNumber);

                    for (ColorModel c : StaticValues.getColorsList()) {
                        if (c.getNameEn().equals(currentCar.getColor())) {
                            String lang = StringSaver.getVal(context, StaticValues.lang);
                            switch (lang) {
                                case "kk":
                                    name.setText(c.getNameKz() + " " + currentCar.getMark());
                                    break;
                                case "ru":
                                    name.setText(c.getNameRu() + " " + currentCar.getMark());
                                    break;
                                case "en":
                                    name.setText(c.getNameEn() + " " + currentCar.getMark());
                                    break;
                                default:
                                    name.setText(c.getNameKz() + " " + currentCar.getMark());
                                    break;
                            }
                        }
                    }
                    gosNumber.setText("№ " + currentCar.getGosNumber());

                    Fragment fragment = new CustomsWithMapFragment();
                    FragmentTransaction transaction = ((StartActivity) context).getSupportFragmentManager().beginTransaction();
                    // commitAllowingStateLoss lets the replacement go through even if the activity
                    // has already saved its state when the answer arrives. A plain commit would
                    // throw in that case.
                    transaction.replace(R.id.content, fragment).commitAllowingStateLoss();
                }
            }
            else {
                // Clearing the flag lets the user tap a car again after the server rejects the
                // select, and the rebind gives the row back its delete icon.
                clicked = false;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(Call<Car> call, Throwable t) {
            // Handled the same way as a rejected select, so the user can tap a car again.
            clicked = false;
            notifyDataSetChanged();
        }
    };


    /**
     * Only a successful response with a body has an effect: the content is swapped for a new
     * SelectCarFragment. Rejected or failed deletes change nothing on screen.
     */
    Callback<Car> deletingResult = new Callback<Car>() {
        @Override
        public void onResponse(Call<Car> call, Response<Car> response) {
            if(response.isSuccessful()){
                if(response.body()!= null) {
                    Fragment fragment=new SelectCarFragment();
                    FragmentTransaction transaction =((StartActivity)context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, fragment).commitAllowingStateLoss();
                }
            }
        }

        @Override
        public void onFailure(Call<Car> call, Throwable t) { }
    };


}

/*
 * Lists tariffs in a RecyclerView and adds one extra last row that opens an instruction screen.
 * Each tariff row shows its 1-based number, the name for the stored language and the price with a
 * currency unit. Its enable button first checks the package names saved under
 * StaticValues.blacklist; if none is installed, it asks for confirmation and sends enableTariff
 * with the saved token. The single paymentResult callback then stores the payment id and balance
 * and opens CustomsWithMapFragment, or explains a shortage of funds. All navigation casts the
 * context to StartActivity.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.CustomsWithMapFragment;
import kz.tormebex.InstructionFragment;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.PaymentResponse;
import kz.tormebex.models.Tariff;
import kz.tormebex.models.TariffPost;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TariffsV2Adapter extends RecyclerView.Adapter<TariffsV2Adapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list is held by reference; the item count is one more than its size because of the
     * trailing info row.
     */
    private List<Tariff> tariffsList;

    public TariffsV2Adapter(Context context, List<Tariff> tariffsList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.tariffsList = tariffsList;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.tariffs_v3_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Log.e(StaticValues.logTag, "pos: " + position + " size: " + tariffsList.size());
        // getItemCount reports size + 1, so the position equal to size is the trailing row. With 3
        // tariffs, positions 0 to 2 are tariffs and 3 is the info row; with an empty list only
        // position 0, the info row, exists.
        if(tariffsList.size() == position) {
            // One layout holds both views, so each branch sets both visibilities; a holder
            // recycled from the other kind of row would otherwise show the wrong part.
            holder.driverInfo.setVisibility(View.VISIBLE);
            holder.item.setVisibility(View.GONE);
            holder.driverInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the same instruction screen the low-balance dialog opens, pushed on
                    // the back stack so Back returns to the list.
                    InstructionFragment fragment = InstructionFragment.newInstance(11);
                    ((StartActivity) context).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content, fragment)
                            .addToBackStack("dogovor")
                            .commit();
                }
            });
        }
        else if(tariffsList.size() > 0) {
            holder.driverInfo.setVisibility(View.GONE);
            holder.item.setVisibility(View.VISIBLE);
            final Tariff tariff = tariffsList.get(position);
            // The tariff and the API client are final so the nested dialog listener can use them
            // later, when the user confirms.
            final taxiAPI api = AppController.getApi();
            holder.tariffId.setText("" + tariff.getId());

            // Row numbering starts at 1, so position 0 shows "1".
            holder.title.setText("" + (position + 1));

            // Unknown language codes fall back to Kazakh; the description goes into the holder
            // field rather than onto the screen.
            switch (StringSaver.getVal(context, StaticValues.lang)) {
                case "ru":
                    holder.name.setText(tariff.getNameRu());
                    holder.desc = tariff.getDescRu();
                    break;
                case "kk":
                    holder.name.setText(tariff.getNameKz());
                    holder.desc = tariff.getDescKz();
                    break;
                case "en":
                    holder.name.setText(tariff.getNameEn());
                    holder.desc = tariff.getDescEn();
                    break;
                default:
                    holder.name.setText(tariff.getNameKz());
                    holder.desc = tariff.getDescKz();
                    break;
            }
            // The price text is the number followed by the unit string, so a price of 1500 shows
            // as 1500 plus the unit resource.
            holder.price.setText(tariff.getPrice() + context.getString(R.string.unit_kz));

            holder.enableBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(StaticValues.logTag, "city " + StringSaver.getVal(context, StaticValues.cityFromId).equals("4") + " app " + isAppInstalled(context, "sinet.startup.inDriver"));
                    // The package names are stored as one comma-separated string, so "a.b,c.d"
                    // splits into two entries. Each installed one gets its own conflict dialog.
                    String[] blackList = StringSaver.getVal(context, StaticValues.blacklist).split(",");
                    // This is set once any listed package is found installed, and it blocks the
                    // confirmation dialog below. A tariff can only be enabled when none of them is
                    // installed.
                    boolean isWithApp = false;
                    for (final String app:blackList) {
                        Log.e(StaticValues.logTag, "block app: " + app);
                        if(app != "") {
                            if(isAppInstalled(context, app)) {
                                isWithApp = true;
                                PackageManager pm = context.getPackageManager();
                                ApplicationInfo ai = null;
                                try {
                                    ai = pm.getApplicationInfo(app, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                                // If the info lookup threw, ai stays null and the dialog names the
                                // app as "???".
                                final String appName = ai != null ? pm.getApplicationLabel(ai).toString() : "???";
                                Drawable icon = null;
                                try {
                                    // A failed icon lookup leaves icon null, and that null is
                                    // passed on to setIcon.
                                    icon = pm.getApplicationIcon(app);
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.conflict_app))
                                        .setMessage(context.getString(R.string.conflict_app_msg) + " " + appName + " " + context.getString(R.string.conflict_app_msg2))
                                        .setCancelable(false)
                                        .setIcon(icon)
                                        .setPositiveButton(context.getString(R.string.settings),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        try {
                                                            // Opens the system details screen for the
                                                            // conflicting package; NEW_TASK starts it in its own
                                                            // task. If launching throws, a toast asks the user
                                                            // to do it by hand.
                                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app, null));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            Toast.makeText(context, context.getResources().getString(R.string.error) + ", " + context.getResources().getString(R.string.try_with_hand), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(context.getString(R.string.close),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }

                    // Reached only when no listed package was found installed, so no conflict
                    // dialog was shown.
                    if (!isWithApp) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.connecting_tariff))
                                .setMessage(context.getString(R.string.do_you_wanna_tariff))
                                .setCancelable(false)
                                .setPositiveButton(context.getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Sends the saved token and a TariffPost holding the
                                                // tariff id. The reply goes to the adapter-wide
                                                // paymentResult callback, not to a per-row handler.
                                                api.enableTariff(StringSaver.getVal(context, StaticValues.token), new TariffPost(tariff.getId())).enqueue(paymentResult);
                                            }
                                        })
                                .setNegativeButton(context.getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
    }

    /**
     * Returns true exactly when the package manager can resolve the package; a
     * NameNotFoundException means it is not installed and gives false.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * There is one callback per adapter, shared by every row's request. It reads context, so that
     * context must still be the live StartActivity when the reply arrives.
     */
    Callback<PaymentResponse> paymentResult = new Callback<PaymentResponse>() {
        @Override
        public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
            Log.e(StaticValues.logTag, "EnableTariff: " + response.code() + " body: " + response.body());
            // Unsuccessful HTTP codes and empty bodies are only logged, and nothing is shown to
            // the user.
            if (response.isSuccessful()) {
                if(response.body() != null) {
                    PaymentResponse paymentResponse = response.body();
                    Log.e(StaticValues.logTag, "payment: " + paymentResponse.getPaymentId() + " " + paymentResponse.getBalance());
                    Log.e(StaticValues.logTag, "minSumm: " + paymentResponse.getMinSumm() + " " + paymentResponse.getErrorText());
                    // A non-null payment id marks success. The id and balance are saved as strings
                    // and the balance view in StartActivity is updated, so a balance of 2500 shows
                    // as 2500 plus the unit.
                    if(paymentResponse.getPaymentId() != null) {
                        StringSaver.setVal(context, StaticValues.paymentId, paymentResponse.getPaymentId());
                        StringSaver.setVal(context, StaticValues.balance, paymentResponse.getBalance() + "");
                        ((TextView) ((StartActivity)context).findViewById(R.id.balanceTextSt)).setText(paymentResponse.getBalance() + context.getString(R.string.unit_kz));
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // reply arrives after the activity has saved its state, where commit would
                        // throw.
                        CustomsWithMapFragment fragment = new CustomsWithMapFragment();
                        ((StartActivity)context).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content, fragment)
                                .addToBackStack("payInfo").commitAllowingStateLoss();
                    } else {
                        // Without a payment id, only the error text "Few Money" gets a dialog, and
                        // any other error text shows nothing. The dialog states the minimum sum
                        // from the response, so minSumm 1000 appears as 1000 followed by the unit.
                        if(paymentResponse.getErrorText().equals("Few Money")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.few_money))
                                    .setMessage(context.getString(R.string.few_money_desc) + " " + paymentResponse.getMinSumm() + context.getString(R.string.unit_kz))
                                    .setCancelable(true)
                                    .setNegativeButton(context.getString(R.string.how_pay),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // The dialog is closed first, then the instruction
                                                    // screen is pushed under the back-stack name
                                                    // payInfo.
                                                    InstructionFragment fragment = InstructionFragment.newInstance(11);
                                                    ((StartActivity)context).getSupportFragmentManager().beginTransaction()
                                                            .replace(R.id.content, fragment)
                                                            .addToBackStack("payInfo")
                                                            .commit();
                                                }
                                            })
                                    .setPositiveButton(context.getString(R.string.close),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<PaymentResponse> call, Throwable t) {
            // Network or parsing failures end in a long connection-error toast.
            Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public int getItemCount() {
        // The extra one is the trailing info row, so the count is never zero: zero tariffs still
        // give a count of 1.
        return tariffsList.size() + 1;
    }

    /**
     * Caches the row's views; desc receives the localized description during binding.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView tariffId;
        public TextView title;
        public TextView name;
        public TextView price;
        public TextView time;
        public Button enableBtn;
        public Button infoBtn;

        public RelativeLayout item;
        public RelativeLayout driverInfo;

        public String desc;

        public Holder(View itemView) {
            super(itemView);
            tariffId = itemView.findViewById(R.id.tariffId);
            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            time = itemView.findViewById(R.id.time);

            enableBtn = itemView.findViewById(R.id.enableBtn);

            // item is the tariff layout and driverInfo is the info-row layout, and binding shows
            // exactly one of them.
            item = itemView.findViewById(R.id.list_item);
            driverInfo = itemView.findViewById(R.id.infoBtn2);
        }
    }
}

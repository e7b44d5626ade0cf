/*
 * Shows TruckCustom posts in a RecyclerView and lets the user phone a post's number, open it in
 * WhatsApp, or delete the post. onCreateViewHolder inflates each row and applies the dark
 * background when the saved theme is "dark". onBindViewHolder fills the row and wires its buttons.
 * Deletion runs as a tap, then a confirmation dialog, then an API call whose callback removes the
 * row; the row index passes between these steps in the shared currentPosition field, where -1
 * means nothing is pending. The call and WhatsApp actions cast the context to StartActivity, so
 * the adapter must be built with that activity.
 */
package kz.tormebex.adapters;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.TruckCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TruckAdapter extends RecyclerView.Adapter<TruckAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Held by reference, not copied: a successful delete removes the entry in place, so the
     * caller's list shrinks too.
     */
    private List<TruckCustom> customsList;
    private String customId = "";
    /**
     * Index of the row waiting to be deleted, set on a delete tap and read by deleteResult; -1
     * means no deletion is pending.
     */
    private int currentPosition = -1;

    /**
     * Caches each row's child views, found once by id in the i_customs_item layout so that binding
     * doesn't search the view tree again.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public LinearLayout listItem;
        public TextView customId;
        public LinearLayout carBlock;
        public TextView carName;
        public TextView fromPoint;
        public TextView toPoint;
        public TextView price;
        public LinearLayout commentBlock;
        public TextView comment;
        public ImageView typeImg;
        public ImageView peoplesImg;
        public TextView peoples;
        public TextView time;
        public LinearLayout callBlock;
        public LinearLayout callBtn;
        public LinearLayout waBtn;
        public LinearLayout delBtn;

        public Holder(View itemView) {
            super(itemView);
            listItem = itemView.findViewById(R.id.list_item);
            customId = itemView.findViewById(R.id.customId);
            carBlock = itemView.findViewById(R.id.carBlock);
            carName = itemView.findViewById(R.id.carName);
            fromPoint = itemView.findViewById(R.id.fromPoint);
            toPoint = itemView.findViewById(R.id.toPoint);
            price = itemView.findViewById(R.id.price);
            commentBlock = itemView.findViewById(R.id.commentBlock);
            comment = itemView.findViewById(R.id.comment);
            peoplesImg = itemView.findViewById(R.id.peoplesImg);
            peoples = itemView.findViewById(R.id.peoples);
            time = itemView.findViewById(R.id.time);
            callBlock = itemView.findViewById(R.id.callBlock);
            callBtn = itemView.findViewById(R.id.call);
            waBtn = itemView.findViewById(R.id.whatsApp);
            delBtn = itemView.findViewById(R.id.del);
        }
    }

    /**
     * The inflater comes from the given context, which must be a StartActivity for the call
     * permission request and the WhatsApp action to work.
     */
    public TruckAdapter(Context context, List<TruckCustom> list) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        customsList = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params resolve against it.
        View view = inflater.inflate(R.layout.i_customs_item, parent, false);
        // The theme is read from storage each time a row is created, so a theme change reaches
        // only rows created afterwards.
        if(StringSaver.getVal(context, "myTheme").equals("dark")) {
            Log.e(StaticValues.logTag, "dark customs");
            view.setBackgroundResource(R.color.selectedDarkTab);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final TruckCustom custom = customsList.get(position);
        // The people icon and count are hidden on every bind, whatever the post holds.
        holder.peoplesImg.setVisibility(View.GONE);
        holder.peoples.setVisibility(View.GONE);
        Log.e(StaticValues.logTag,
                "from: " + custom.getFromAddress()
                + " price: " + custom.getPrice()
                + " Id: " + custom.getId()
                        + " isDriver: -" + custom.isDriver() + "-");
        // Only driver posts show the car line, built as the localized color, a space, then the
        // mark. Both branches set visibility because a recycled row keeps whatever the previous
        // post left.
        if(custom.isDriver()) {
            holder.carBlock.setVisibility(View.VISIBLE);
            holder.carName.setText(getLocalColor(custom.getCarColor()) + " " + custom.getCarMark());
        } else {
            holder.carBlock.setVisibility(View.GONE);
        }

        // An id equal to this literal shows the call and WhatsApp block and hides delete; any
        // other id shows only delete. Both views are set in each branch for the same recycling
        // reason.
        if(custom.getId().equals("00000000-0000-0000-0000-000000000000")) {
            Log.e(StaticValues.logTag, "Id: " + custom.getId());
            holder.delBtn.setVisibility(View.GONE);
            holder.callBlock.setVisibility(View.VISIBLE);
        } else {
            Log.e(StaticValues.logTag, "Id: " + custom.getId());
            holder.callBlock.setVisibility(View.GONE);
            holder.delBtn.setVisibility(View.VISIBLE);
        }


        // A null or empty comment hides the comment block.
        if(custom.getComment() != null && !custom.getComment().equals("")) {
            holder.commentBlock.setVisibility(View.VISIBLE);
            holder.comment.setText("" + custom.getComment());
        } else {
            holder.commentBlock.setVisibility(View.GONE);
        }
        holder.time.setText(custom.getDateString());
        holder.customId.setText(custom.getId());
        holder.fromPoint.setText(custom.getFromAddress());
        holder.toPoint.setText(custom.getToAddress());
        // Concatenating with an empty string turns the price into text before setText.
        holder.price.setText("" + custom.getPrice());

        // Listeners are replaced on each bind and capture this row's custom, so a recycled view
        // acts on the post it currently shows.
        holder.callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Android M the permission is granted at install, so the call goes straight
                // through. From M onward, without CALL_PHONE the tap only requests it, and the
                // user must tap again once it is granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
                    ((StartActivity) context).requestPermissions(permissions, 888);
                } else {
                    // ACTION_CALL dials immediately, without the dialer step that ACTION_DIAL
                    // would show, which is why CALL_PHONE is checked first.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    Log.e(StaticValues.logTag, "call: " + custom.getPhoneNumber());
                    intent.setData(Uri.parse("tel:" + custom.getPhoneNumber()));
                    context.startActivity(intent);
                }
            }
        });

        holder.waBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is passed with every plus sign removed, then handed to
                // StartActivity.whatsAppCall.
                Log.e(StaticValues.logTag, "waNumber: " + getWhatsAppNumber(custom.getPhoneNumber()));
                ((StartActivity) context).whatsAppCall(getWhatsAppNumber(custom.getPhoneNumber()));
            }
        });

        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bound position is stored before the dialog opens, so deleteResult knows
                // which row to remove once the server answers.
                currentPosition = position;
                confirmDeletePost(custom.getId());
            }
        });
    }

    /**
     * Shows a dialog that back presses can't dismiss, so the user must pick yes or no. Yes sends
     * the id, the saved token and an empty price to deleteTruck, and the reply is handled later by
     * deleteResult. No sends nothing and resets currentPosition to -1.
     */
    public void confirmDeletePost(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.deleting))
                .setMessage(context.getString(R.string.delete_post))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getApi().deleteTruck(StringSaver.getVal(context, StaticValues.token), new CustomPostModel(id, "")).enqueue(deleteResult);
                            }
                        })
                .setNegativeButton(context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentPosition = -1;
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Retrofit delivers these callbacks on Android's main thread, so the list and adapter can be
     * changed here. Only the HTTP status decides success; the Boolean body is not read. On success
     * with a pending index, that entry leaves the list and the adapter is notified. A non-2xx
     * reply changes nothing. A network failure resets the pending index and shows a connection
     * error toast.
     */
    Callback<Boolean> deleteResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "delete result: " + response.code() + " isSuccess: " + response.isSuccessful());
            if (response.isSuccessful()) {
                if(currentPosition > -1) {
                    customsList.remove(currentPosition);
                    notifyItemRemoved(currentPosition);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {
            currentPosition = -1;
            Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Translates a color stored by its English name into the saved app language. It scans the
     * color list for the first exact, case-sensitive match: "ru" gives the Russian name, "en" the
     * English name, and "kk" or any other language the Kazakh name. A color with no match comes
     * back unchanged.
     */
    public String getLocalColor(String color) {
        List<ColorModel> colorsList = StaticValues.getColorsList();
        String cColor = color;
        String lang = StringSaver.getVal(context, StaticValues.lang);
        for (ColorModel item : colorsList) {
            if(item.getNameEn().equals(color)) {
                switch (lang) {
                    case "kk":
                        cColor = item.getNameKz();
                        break;
                    case "ru":
                        cColor = item.getNameRu();
                        break;
                    case "en":
                        cColor = item.getNameEn();
                        break;
                    default:
                        cColor = item.getNameKz();
                        break;
                }
                break;
            }
        }
        return cColor;
    }

    /**
     * Removes every plus sign and keeps everything else, e.g. "+123 45" becomes "123 45".
     */
    public String getWhatsAppNumber(String number) {
        return number.replace("+", "").toString();
    }

    /**
     * Picks one part of a three-part slash-separated name by the saved language: "A/B/C" gives "B"
     * for "ru", "C" for "en", and "A" for "kk" or any other language. Input that doesn't split
     * into exactly three parts gives "", e.g. "A/B", and also "A/B/", because split drops trailing
     * empty parts.
     */
    public String getLocalCityName(String cityName) {
        String cName = "";
        String lang = StringSaver.getVal(context, StaticValues.lang);
        String[] arr = cityName.split("/");
        if(arr != null && arr.length == 3) {
            switch (lang) {
                case "kk":
                    cName = arr[0];
                    break;
                case "ru":
                    cName = arr[1];
                    break;
                case "en":
                    cName = arr[2];
                    break;
                default:
                    cName = arr[0];
                    break;
            }
        }
        return cName;
    }

    /**
     * Converts meters to kilometers with one decimal, e.g. 2500 gives "2.5". Formatting uses the
     * default locale, so the separator may be a comma.
     */
    public String getKM(int meters) {
        return String.format("%.1f", meters / 1000.0);
    }

    @Override
    public int getItemCount() {
        return customsList.size();
    }
}

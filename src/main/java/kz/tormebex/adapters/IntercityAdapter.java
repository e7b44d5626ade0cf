/*
 * Shows intercity trip posts in a RecyclerView, one row per entry of the Intercity list handed to
 * the constructor. onCreateViewHolder inflates a row and gives it the dark background when that
 * theme is saved, and onBindViewHolder fills the Holder's views. For the user's own post it shows
 * a delete button, and for other posts it shows call and messenger buttons. Deletion passes
 * through confirmDeletePost, then the deleteIntercity API call, then the deleteResult callback.
 * The row index is carried between these steps in the shared currentPosition field. Color and city
 * names are localized from the language saved under StaticValues.lang.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.AppController;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.CustomPostModel;
import kz.tormebex.models.Intercity;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntercityAdapter extends RecyclerView.Adapter<IntercityAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Kept by reference, not copied, so when deleteResult removes an entry the caller's list loses
     * it too.
     */
    private List<Intercity> customsList;
    private String customId = "";
    /**
     * Index of the row whose delete is awaiting confirmation or a server reply. -1 means none, and
     * deleteResult removes nothing while it is -1.
     */
    private int currentPosition = -1;

    public IntercityAdapter(Context context, List<Intercity> customsList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.customsList = customsList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.i_customs_item, viewGroup, false);
        // Only a saved theme value of exactly "dark" changes the background. Any other value keeps
        // the layout's own background.
        if (StringSaver.getVal(context, "myTheme").equals("dark")) {
            Log.e(StaticValues.logTag, "dark customs");
            view.setBackgroundResource(R.color.selectedDarkTab);
        }
        return new Holder(view);
    }

    /**
     * Looks up the color entry whose English name equals the given value and returns that entry's
     * name in the saved language. "kk" and any unrecognized language both give the Kazakh name. If
     * no entry matches, the input comes back unchanged, so an unknown color is still shown as
     * stored. For example, with language "ru" and a matching entry, the result is that entry's
     * Russian name.
     */
    public String getLocalColor(String color) {
        List<ColorModel> colors = StaticValues.getColorsList();
        String lang = StringSaver.getVal(context, StaticValues.lang);
        for (ColorModel colorModel : colors) {
            if (colorModel.getNameEn().equals(color)) {
                switch (lang) {
                    case "en":
                        color = colorModel.getNameEn();
                        break;
                    case "ru":
                        color = colorModel.getNameRu();
                        break;
                    case "kk":
                        color = colorModel.getNameKz();
                        break;
                    default:
                        color = colorModel.getNameKz();
                        break;
                }
                // Stops at the first match, so if two entries share an English name, the earlier
                // one in the list wins.
                break;
            }
        }
        return color;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder myViewHolder, int position) {
        final Intercity custom = customsList.get(position);
        Log.e(StaticValues.logTag, "from: " + custom.getFromAddress() + " price: " + custom.getPrice() + " Id: " + custom.getId() + " isDriver: -" + custom.isDriver() + "-");

        // The car line appears only on driver posts and reads as the localized color, a space,
        // then the make. Both branches set visibility because recycled holders keep whatever state
        // the previous row left.
        if (custom.isDriver()) {
            myViewHolder.carBlock.setVisibility(View.VISIBLE);
            myViewHolder.carName.setText(getLocalColor(custom.getCarColor()) + " " + custom.getCarMark());
        } else {
            myViewHolder.carBlock.setVisibility(View.GONE);
        }
        if (custom.getId().equals("00000000-0000-0000-0000-000000000000")) {
        }

        // A null comment and an empty comment both hide the block.
        if (custom.getComment() != null && !custom.getComment().equals("")) {
            myViewHolder.commentBlock.setVisibility(View.VISIBLE);
            myViewHolder.comment.setText(custom.getComment() + "");
        } else {
            myViewHolder.commentBlock.setVisibility(View.GONE);
        }

        // Concatenating with "" turns the value into a String before setText receives it.
        myViewHolder.peoples.setText(custom.getPeoplesCount() + "");
        myViewHolder.time.setText(custom.getDateString());
        myViewHolder.customId.setText(custom.getId());

        // The address is appended after a comma only when it is non-null and non-empty. City "A"
        // with address "B" gives "A, B", while city "A" with an empty address gives just "A".
        String fromText = custom.getFromCityName() + ((custom.getFromAddress() != null && !custom.getFromAddress().equals("")) ? ", " + custom.getFromAddress() : "");
        myViewHolder.fromPoint.setText(fromText);
        String toText = custom.getToCityName() + ((custom.getToAddress() != null && !custom.getToAddress().equals("")) ? ", " + custom.getToAddress() : "");
        myViewHolder.toPoint.setText(toText);
        myViewHolder.price.setText(custom.getPrice() + "");

        // Own posts swap the contact controls for a delete button. Both visibilities are set in
        // each branch so that a recycled row does not keep the other mode's buttons.
        if (custom.isMyPost()) {
            myViewHolder.callBlock.setVisibility(View.GONE);
            myViewHolder.delBtn.setVisibility(View.VISIBLE);
            myViewHolder.delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog and the network callback never receive the position, so it is
                    // stored here before the confirmation dialog opens.
                    currentPosition = position;
                    confirmDeletePost(custom.getId());
                }
            });
        } else {
            myViewHolder.callBlock.setVisibility(View.VISIBLE);
            myViewHolder.delBtn.setVisibility(View.GONE);

            myViewHolder.callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API 23 and later without CALL_PHONE, this asks the host activity for the
                    // permission with request code 888 and places no call on this tap. The cast
                    // requires the adapter's context to be a StartActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ((StartActivity) context).requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                    } else {
                        // ACTION_CALL dials the number straight away rather than opening the
                        // dialer, which is why the permission check above is needed.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Log.e(StaticValues.logTag, "call: " + custom.getPhoneNumber());
                        intent.setData(Uri.parse("tel:" + custom.getPhoneNumber()));
                        context.startActivity(intent);
                    }
                }
            });

            // The host activity receives the phone number with every '+' removed, as produced by
            // getWhatsAppNumber.
            myViewHolder.waBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(StaticValues.logTag, "waNumber: " + getWhatsAppNumber(custom.getPhoneNumber()));
                    ((StartActivity) context).whatsAppCall(getWhatsAppNumber(custom.getPhoneNumber()));
                }
            });
        }
    }


    /**
     * Caches the row's views once per inflated layout so binding does not repeat findViewById.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public TextView customId;
        public LinearLayout listItem, carBlock, commentBlock;
        public TextView carName, fromPoint, toPoint, comment, price, peoples, time;
        public LinearLayout callBlock, callBtn, waBtn, delBtn;
        public ImageView typeImg;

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
            peoples = itemView.findViewById(R.id.peoples);
            time = itemView.findViewById(R.id.time);

            callBlock = itemView.findViewById(R.id.callBlock);
            callBtn = itemView.findViewById(R.id.call);
            waBtn = itemView.findViewById(R.id.whatsApp);
            delBtn = itemView.findViewById(R.id.del);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it or by pressing back. Yes sends
     * the delete request for postId using the saved token. No resets currentPosition to -1 so that
     * a later reply cannot remove a row.
     */
    public void confirmDeletePost(final String postId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(context.getString(R.string.deleting))
                .setMessage(context.getString(R.string.delete_post))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CustomPostModel postData = new CustomPostModel(postId, "");
                        // enqueue runs the request asynchronously, and the list changes only later
                        // inside deleteResult.
                        AppController.getApi().deleteIntercity(StringSaver.getVal(context, StaticValues.token), postData).enqueue(deleteResult);
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        currentPosition = -1;
                        dialog.cancel();
                    }
                });

        alert.create().show();
    }

    /**
     * Removes every '+', so "+123" becomes "123". The trailing toString returns the same String.
     */
    public String getWhatsAppNumber(String number) {
        return number.replace("+", "").toString();
    }

    /**
     * Expects a name made of exactly three '/'-separated parts in the order Kazakh, Russian,
     * English. With "A/B/C", "ru" gives "B", while "kk" or any unknown language gives "A". Any
     * other number of parts returns "".
     */
    public String getLocalCityName(String name) {
        String lang = StringSaver.getVal(context, StaticValues.lang);
        String[] splitArr = name.split("/");
        if (splitArr != null && splitArr.length == 3) {
            switch (lang) {
                case "kk":
                    name = splitArr[0];
                    break;
                case "ru":
                    name = splitArr[1];
                    break;
                case "en":
                    name = splitArr[2];
                    break;
                default:
                    name = splitArr[0];
                    break;
            }
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Converts meters to kilometers with one decimal, so 1530 becomes "1.5". String.format uses
     * the default locale, so the decimal separator may be a comma.
     */
    public String getKM(int meters) {
        return String.format("%.1f", (double) meters / 1000);
    }

    @Override
    public int getItemCount() {
        return customsList.size();
    }

    /**
     * When the response is a 2xx, removes the entry at currentPosition from the list and refreshes
     * the view. Non-2xx replies and network failures leave the list untouched.
     */
    Callback<Boolean> deleteResult = new Callback<Boolean>() {
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Log.e(StaticValues.logTag, "delete result: " + response.code() + " isSuccess: " + response.isSuccessful());
            if (response.isSuccessful()) {
                // Guards against a reply arriving when no row has been selected for deletion.
                if (currentPosition > -1) {
                    customsList.remove(currentPosition);
                    notifyItemRemoved(currentPosition);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {

        }
    };
}

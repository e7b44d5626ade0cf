/*
 * Renders ride history entries. Each row shows the route with an optional door number, a comment,
 * the user, the price, a localized date, the car and driver details, contact buttons and a status
 * line. onBindViewHolder reads each HistoryModel together with the saved language, and isDriver
 * reads the saved mode to decide whose point of view the status wording takes. Call and messenger
 * buttons are wired only when the entry has a phone number, and both launch activities directly
 * from the adapter's context.
 */
package kz.tormebex.adapters;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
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
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.HistoryModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class NewHistoryAdapter extends RecyclerView.Adapter<NewHistoryAdapter.Holder> {
    private LayoutInflater inflater;
    private Context context;
    private List<HistoryModel> historyList;

    public NewHistoryAdapter(Context context, List<HistoryModel> historyList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.new_history_item, viewGroup, false);
        // The dark background applies only when the saved theme is exactly "dark".
        if (StringSaver.getVal(context, "myTheme").equals("dark"))
            view.setBackgroundResource(R.color.selectedDarkTab);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        final HistoryModel history = historyList.get(i);
        Log.e(StaticValues.logTag, "from: " + history.getFromStreet() + " price: " + history.getPrice());

        String fromStreet = history.getFromStreet();
        // The door number is appended only when it is non-null and greater than zero. For example,
        // street "S" with door 3 becomes "S, " followed by the localized door word and "3".
        if (history.getDoorNumber() != null && history.getDoorNumber() > 0) {
            fromStreet += ", " + context.getString(R.string.door) + " " + history.getDoorNumber();
        }
        holder.fromPoint.setText(fromStreet);
        holder.toPoint.setText(history.getToStreet() + "");

        if (history.getComment() != null && !history.getComment().equals("")) {
            holder.commentBlock.setVisibility(View.VISIBLE);
            holder.comment.setText(history.getComment());
        } else holder.commentBlock.setVisibility(View.GONE);

        // Any non-null user name, including an empty one, makes the user block visible.
        if (history.getUserName() != null) {
            holder.userBlock.setVisibility(View.VISIBLE);
            holder.userName.setText(history.getUserName());
        } else holder.userBlock.setVisibility(View.GONE);

        holder.price.setText(history.getPrice() + "");
        String lang = StringSaver.getVal(context, StaticValues.lang);
        // Each language has its own preformatted date string. "kk" and unrecognized languages both
        // use the Kazakh one.
        switch (lang) {
            case "ru":
                holder.time.setText(history.getDateRu());
                break;
            case "en":
                holder.time.setText(history.getDateEn());
                break;
            case "kk":
                holder.time.setText(history.getDateKz());
                break;
            default:
                holder.time.setText(history.getDateKz());
                break;
        }
        Log.e(StaticValues.logTag, "car: " + history.getMark() + " drv: " + history.getDriverName() + " gos_num: " + history.getGosNumber());
        // A null car make is treated as no driver assigned, so the driver details and call buttons
        // are hidden.
        if (history.getMark() == null) {
            holder.driverBlock.setVisibility(View.GONE);
            holder.callBlock.setVisibility(View.GONE);
        } else {
            holder.driverBlock.setVisibility(View.VISIBLE);
            holder.callBlock.setVisibility(View.VISIBLE);

            holder.driverName.setText(history.getDriverName());
            int imgId = 0;
            String color = "";
            // The loop does not break, so if several entries share the English name, the last
            // match supplies both the text and the image id.
            for (ColorModel colorModel : StaticValues.getColorsList()) {
                if (colorModel.getNameEn().equals(history.getColor())) {
                    switch (lang) {
                        case "ru":
                            color = colorModel.getNameRu() + " " + history.getMark();
                            break;
                        case "kk":
                            color = colorModel.getNameKz() + " " + history.getMark();
                            break;
                        case "en":
                            color = colorModel.getNameEn() + " " + history.getMark();
                            break;
                        default:
                            color = colorModel.getNameKz() + " " + history.getMark();
                            break;
                    }
                    imgId = colorModel.getResourceId();
                }
            }
            // When no color entry matched, the raw stored color is shown before the make instead
            // of a translation.
            if (color.equals("")) {
                color = history.getColor() + " " + history.getMark();
            }
            holder.carName.setText(color);
            holder.gosNumber.setText(context.getString(R.string.enterGosNumber) + ": " + history.getGosNumber());

            // A positive id shows the matched color's resource. Otherwise the background is reset
            // to white so a recycled row loses the previous car's color.
            if (imgId > 0) {
                holder.myDriver.setBackgroundResource(imgId);
            } else {
                holder.myDriver.setBackgroundResource(R.color.white);
            }
        }
        // This runs after the make check, so the phone number makes the final call on callBlock
        // visibility: a row with a driver but no number still hides the call buttons.
        if (history.getPhoneNumber() == null) {
            holder.callBlock.setVisibility(View.GONE);
        } else {
            holder.callBlock.setVisibility(View.VISIBLE);
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API 23 and later without CALL_PHONE, the permission is requested through
                    // the host activity with code 888 and no call is placed on this tap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ((StartActivity) context).requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 888);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Log.e(StaticValues.logTag, "call: " + history.getPhoneNumber());
                        intent.setData(Uri.parse("tel:" + history.getPhoneNumber()));
                        context.startActivity(intent);
                    }
                }
            });
            holder.whatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    whatsAppCall(getWhatsAppNumber(history.getPhoneNumber()));
                }
            });
        }

        // Status order: an entry with no closedBy and no driver is "not accepted" when the viewer
        // is not a driver. Any other entry with no closedBy is rejected or done, depending on
        // getRejected. "driver" and "client" show a cancellation worded relative to the viewer,
        // followed by the closing date in parentheses.
        if (history.getClosedBy() == null && history.getMark() == null && !isDriver()) {
            holder.statusText.setText(context.getString(R.string.сustom_not_accepted));
        } else if (history.getClosedBy() == null) {
            if (history.getRejected()) {
                holder.statusText.setText(context.getString(R.string.rejected));
            } else {
                holder.statusText.setText(context.getString(R.string.doneCustom));
            }
        } else if (history.getClosedBy().equals("driver")) {
            // The same closedBy value reads as "canceled by you" or "canceled by the other party"
            // depending on whether the viewer is in driver mode.
            if (isDriver()) {
                holder.statusText.setText(context.getString(R.string.canceledByU) + " (" + history.getClosedDate() + ")");
            } else {
                holder.statusText.setText(context.getString(R.string.canceledByDriver) + " (" + history.getClosedDate() + ")");
            }
        } else if (history.getClosedBy().equals("client")) {
            if (isDriver()) {
                holder.statusText.setText(context.getString(R.string.canceledByUser) + " (" + history.getClosedDate() + ")");
            } else {
                holder.statusText.setText(context.getString(R.string.canceledByU) + " (" + history.getClosedDate() + ")");
            }
        }
    }

    /**
     * True only when the saved mode is exactly "taxi". Storage is read again on every call, and a
     * single bind can call this up to three times.
     */
    private boolean isDriver() {
        Log.e(StaticValues.logTag, "isDriver: " + StringSaver.getVal(context, StaticValues.mode));
        return StringSaver.getVal(context, StaticValues.mode).equals("taxi");
    }


    /**
     * The field names do not match the view ids: driverName is found by R.id.rideStatus, carName
     * by R.id.driverName and gosNumber by R.id.driverNumber. Keep these pairings when changing the
     * layout.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public TextView fromPoint, toPoint, comment, userName, price, time, statusText;
        public LinearLayout commentBlock, userBlock;
        public LinearLayout driverBlock, callBlock, call, whatsApp;
        public TextView driverName, carName, gosNumber;
        public ImageView myDriver;


        public Holder(View itemView) {
            super(itemView);

            fromPoint = itemView.findViewById(R.id.fromPoint);
            toPoint = itemView.findViewById(R.id.toPoint);
            commentBlock = itemView.findViewById(R.id.commentBlock);
            comment = itemView.findViewById(R.id.comment);
            userBlock = itemView.findViewById(R.id.userBlock);
            userName = itemView.findViewById(R.id.userName);
            price = itemView.findViewById(R.id.price);
            time = itemView.findViewById(R.id.time);

            driverBlock = itemView.findViewById(R.id.driverBlock);
            driverName = itemView.findViewById(R.id.rideStatus);
            carName = itemView.findViewById(R.id.driverName);
            gosNumber = itemView.findViewById(R.id.driverNumber);
            myDriver = itemView.findViewById(R.id.myDriver);

            callBlock = itemView.findViewById(R.id.callBlock);
            call = itemView.findViewById(R.id.call);
            whatsApp = itemView.findViewById(R.id.whatsApp);

            statusText = itemView.findViewById(R.id.statusText);
        }

    }

    /**
     * Removes every '+' from the number, so "+123" becomes "123".
     */
    public String getWhatsAppNumber(String number) {
        return number.replace("+", "").toString();
    }

    /**
     * Launches the explicitly named external conversation activity. The chat target is passed in
     * the "jid" extra as the digits followed by a fixed address suffix.
     */
    private void whatsAppCall(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
        intent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }
}

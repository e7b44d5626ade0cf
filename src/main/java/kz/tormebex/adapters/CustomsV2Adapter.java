/*
 * Renders NCustom orders as list rows and, on tap, fills the detail bottom sheet of the hosting
 * StartActivity for that order. Binding sets route, price, optional comment and distance per row
 * and dims taken entries. A tap on an untaken entry writes its id and an open flag into static
 * fields of CustomsWithMapFragment, asks the map WebView to draw its points, computes three offer
 * prices and expands the sheet. The context passed in must be a StartActivity, because the click
 * handler and showAlert cast it to reach its views and fragment manager.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

import kz.tormebex.CustomsWithMapFragment;
import kz.tormebex.InstructionFragment;
import kz.tormebex.R;
import kz.tormebex.StartActivity;
import kz.tormebex.models.NCustom;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class CustomsV2Adapter extends RecyclerView.Adapter<CustomsV2Adapter.Holder> {

    private LayoutInflater inflater;
    private Context context;
    private List<NCustom> customsList;

    public CustomsV2Adapter(Context context, List<NCustom> customsList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.customsList = customsList;
    }


    @Override
    public CustomsV2Adapter.Holder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.customs_v2_item, parent, false);
        // The dark background is applied once when a holder is created, not on each bind, so
        // existing recycled holders keep whatever background they were inflated with.
        if(StringSaver.getVal(context, "myTheme").equals("dark")){
            Log.e(StaticValues.logTag, "dark customs");
            view.setBackgroundResource(R.color.selectedDarkTab);
        }

        return new CustomsV2Adapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(CustomsV2Adapter.Holder holder, int position) {
        final NCustom custom = customsList.get(position);

        // Taken orders are drawn at 40% opacity without the arrow; both branches set values
        // because holders are reused.
        if(custom.isTaken()){
            holder.arrow.setVisibility(View.GONE);
            holder.listItem.setAlpha(0.4f);
        }else {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.listItem.setAlpha(1f);
        }

        // Null and empty comments both hide the block and clear the text, so a recycled row shows
        // no stale comment.
        if(custom.getComment() == null || custom.getComment().equals("")){
            holder.commentBlock.setVisibility(View.GONE);
            holder.comment.setText("");
        }else {
            holder.commentBlock.setVisibility(View.VISIBLE);
            holder.comment.setText(custom.getComment() + "");
        }

        String fromPointText = custom.getFromStreet();
        // A door number, when present, is appended after the street with the localized door label,
        // e.g. "street, <door label> 3".
        if(custom.getDoorNumber() != null){
            fromPointText = custom.getFromStreet() +
                    ", " + context.getResources().getText(R.string.door) + " " + custom.getDoorNumber();
        }
        holder.fromPoint.setText(fromPointText);
        holder.toPoint.setText(custom.getToStreet());
        // The currency suffix depends on the origin city id: 24 selects unit_ru, any other id
        // unit_kz; the accept button and the offer buttons follow the same rule.
        if(custom.getFromCityId() == 24){
            holder.price.setText(custom.getPrice() + context.getString(R.string.unit_ru));
        }else {
            holder.price.setText(custom.getPrice() + context.getString(R.string.unit_kz));
        }

        Log.e(StaticValues.logTag, "distance: " + custom.getDistance());
        // Any negative distance hides both the text and its icon; 0 to 999 is shown in meters,
        // larger values in kilometers via getKM, e.g. 2340 becomes "2.3" plus the km label.
        if (custom.getDistance() == -2) {
            holder.distance.setVisibility(View.GONE);
            holder.distanceImg.setVisibility(View.GONE);
        } else if (custom.getDistance() < 0) {
            holder.distance.setVisibility(View.GONE);
            holder.distanceImg.setVisibility(View.GONE);
        } else {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distanceImg.setVisibility(View.VISIBLE);
            if (custom.getDistance() > 999) {
                holder.distance.setText(getKM(custom.getDistance()) + " " + context.getString(R.string.km));
            } else {
                holder.distance.setText(custom.getDistance() + " " + context.getResources().getText(R.string.m));
            }
        }

        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only untaken orders open the sheet; taken ones just show a toast.
                if(!custom.isTaken()){
                    // A static field, so the selected id is shared by every CustomsWithMapFragment
                    // instance.
                    CustomsWithMapFragment.currentCustomIdBsh = custom.getId();
                    final WebView mapView = ((StartActivity)context).findViewById(R.id.mapView);
                    LinearLayout closeBtn = ((StartActivity)context).findViewById(R.id.closeBtn);
                    RelativeLayout acceptedStatus = ((StartActivity)context).findViewById(R.id.acceptedStatus);

                    acceptedStatus.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.VISIBLE);
                    ((StartActivity) context).findViewById(R.id.driverbackstagebtn).setTag("opened");

                    String userId = StringSaver.getVal(context, StaticValues.userId);
                    // evaluateJavascript exists from KitKat on; older versions run the same call
                    // through a javascript: URL. The user id and order id are spliced into
                    // single-quoted arguments, with a fixed "ru" as the third argument.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mapView.evaluateJavascript("customPoints('" + userId + "','" + custom.getId() + "', 'ru')", null);
                    } else {
                        mapView.loadUrl("javascript: customPoints('" + userId + "', '" + custom.getId() + "', 'ru')");
                    }

                    TextView fromPointBsh = ((StartActivity)context).findViewById(R.id.fromPointBsh);
                    String door = custom.getDoorNumber() != null ? ", подъезд " + custom.getDoorNumber() : "";
                    fromPointBsh.setText(custom.getFromStreet() + door);
                    // The sheet views are shared between taps, so any strike-through flag is
                    // masked out while the other paint flags are kept.
                    fromPointBsh.setPaintFlags(fromPointBsh.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));

                    TextView toPointBsh = ((StartActivity)context).findViewById(R.id.toPointBsh);
                    toPointBsh.setText(custom.getToStreet());

                    TextView userNameBsh = ((StartActivity)context).findViewById(R.id.userNameBsh);
                    userNameBsh.setText(custom.getUserName());

                    if(custom.getComment() == null || custom.getComment().equals("")){
                        LinearLayout commentBlockBsh = ((StartActivity)context).findViewById(R.id.commentBlockBsh);
                        commentBlockBsh.setVisibility(View.GONE);
                    }else {
                        LinearLayout commentBlockBsh = ((StartActivity)context).findViewById(R.id.commentBlockBsh);
                        TextView commentBsh = ((StartActivity)context).findViewById(R.id.commentBsh);
                        commentBlockBsh.setVisibility(View.VISIBLE);
                        commentBsh.setText(custom.getComment());
                    }

                    Button acceptBsh = ((StartActivity)context).findViewById(R.id.acceptBsh);
                    // The unit_kz text is set first and replaced when the origin city id is 24.
                    acceptBsh.setText(context.getString(R.string.accept_for) + " "
                            + custom.getPrice() + context.getString(R.string.unit_kz));
                    if (custom.getFromCityId() == 24) {
                        acceptBsh.setText(context.getString(R.string.accept_for) + " "
                                + custom.getPrice() + context.getString(R.string.unit_ru));
                    }

                    TextView orderTimeBsh = ((StartActivity)context).findViewById(R.id.orderTimeBsh);
                    orderTimeBsh.setText(custom.getDate());

                    // Offer prices: for city 24 the price is rounded down to a multiple of 10 and
                    // raised by 10, 20, 30, e.g. 347 gives 350, 360, 370. Otherwise it is rounded
                    // down to a multiple of 50 and raised in steps of 200 above 2000, 100 from
                    // 400, else 50; e.g. 1234 gives 1300, 1400, 1500 and 2130 gives 2300, 2500,
                    // 2700.
                    int defaultCorrection = 50;
                    if(custom.getFromCityId() == 24){
                        defaultCorrection = 10;
                    }
                    int correction = correctedPrice(custom.getPrice(), defaultCorrection);
                    int difference, correctedPrice = 0;
                    for(int i = 1; i <= 3;i++){
                        // Buttons offerBsh1 to offerBsh3 are looked up by resource name; each tag
                        // holds the price as a plain number string without the unit suffix.
                        int id = context.getResources().getIdentifier("offerBsh" + i, "id", context.getPackageName());
                        Button btn = ((StartActivity)context).findViewById(id);

                        if(custom.getFromCityId() == 24){
                            correctedPrice = correctedPrice(custom.getPrice(), 10);
                            correctedPrice += i * 10;
                            btn.setText(correctedPrice + context.getString(R.string.unit_ru));
                            btn.setTag(correctedPrice + "");
                        }else {
                            difference = correction > 2000 ? 200 : correction >= 400 ? 100 : 50;
                            correctedPrice = correction;
                            correctedPrice += i * difference;
                            btn.setText(correctedPrice + context.getString(R.string.unit_kz));
                            btn.setTag(correctedPrice + "");
                        }
                    }


                    LinearLayout priceBlockBsh = ((StartActivity)context).findViewById(R.id.priceBlockBsh);
                    LinearLayout acceptBlockBsh = ((StartActivity)context).findViewById(R.id.acceptBlockBsh);
                    RelativeLayout offerBlockBsh = ((StartActivity)context).findViewById(R.id.offerBlockBsh);
                    LinearLayout contactsBsh = ((StartActivity)context).findViewById(R.id.contactsBsh);

                    // Puts the sheet into its offer state: accept and offer controls shown,
                    // contacts and price block hidden, and the swipe list hidden.
                    acceptBlockBsh.setVisibility(View.VISIBLE);
                    acceptBsh.setVisibility(View.VISIBLE);
                    offerBlockBsh.setVisibility(View.VISIBLE);
                    contactsBsh.setVisibility(View.GONE);
                    priceBlockBsh.setVisibility(View.GONE);

                    SwipeRefreshLayout swipeLayout = ((StartActivity)context).findViewById(R.id.swipeLayout);
                    swipeLayout.setVisibility(View.GONE);

                    final LinearLayout bottomSheet = ((StartActivity)context).findViewById(R.id.bottom_sheet);
                    final BottomSheetBehavior baseBehavior = BottomSheetBehavior.from(bottomSheet);
                    final LinearLayout fromBlock = ((StartActivity)context).findViewById(R.id.fromBlock);

                    bottomSheet.setVisibility(View.VISIBLE);
                    baseBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Peek height can only be measured after layout, so a one-shot layout listener
                    // sets it to the fromBlock height plus 32 pixels and then removes itself,
                    // using the pre-Jelly Bean method name on older versions. Each tap registers a
                    // new listener.
                    fromBlock.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Log.e(StaticValues.logTag, "bottom sheet height: " + fromBlock.getHeight());
                                    baseBehavior.setPeekHeight(fromBlock.getHeight() + 32);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        fromBlock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        fromBlock.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });

                    // Set last, after the sheet is filled and expanded.
                    CustomsWithMapFragment.isOpenInfo = true;
                }else {
                    Toast.makeText(context, context.getString(R.string.taken_custom), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Rounds price down to a multiple of defaultCorrection, e.g. (347, 10) gives 340. Java's
     * remainder keeps the sign, so a negative price moves toward zero. A zero divisor throws
     * ArithmeticException; the callers here pass only 10 or 50.
     */
    public int correctedPrice(int price, int defaultCorrection) {
        return  price - price % defaultCorrection;
    }


    /**
     * Converts meters to kilometers with one decimal, formatted in the default locale, so the
     * separator may be a comma; e.g. 1000 gives "1.0".
     */
    public String getKM(int dist) {
        double doubleVal = Double.valueOf(dist) / 1000d;
        return String.format("%.1f", doubleVal);
    }

    /**
     * Builds and shows a dialog whose Close button replaces the content container with a new
     * CustomsWithMapFragment, not on the back stack; commitAllowingStateLoss avoids an exception
     * if state was already saved. When third is true, a second button opens InstructionFragment
     * with argument 2, pushed onto the back stack as "payInfo".
     */
    public void showAlert(String title, String msg, boolean third) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (third) {
            builder.setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(context.getString(R.string.how_pay), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            InstructionFragment instructionFragment = InstructionFragment.newInstance(2);
                            ((StartActivity) context).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content, instructionFragment)
                                    .addToBackStack("payInfo")
                                    .commit();
                        }
                    })
                    .setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                            ((StartActivity) context).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content, customsFragment)
                                    .commitAllowingStateLoss();

                            dialogInterface.cancel();
                        }
                    });
        } else {
            builder.setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CustomsWithMapFragment customsFragment = new CustomsWithMapFragment();
                            ((StartActivity) context).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content, customsFragment)
                                    .commitAllowingStateLoss();

                            dialogInterface.cancel();
                        }
                    });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public int getItemCount() {
        return customsList.size();
    }


    /**
     * Caches the row's views once per inflated item so binding avoids repeated lookups.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public RelativeLayout listItem;
        public TextView fromPoint;
        public TextView toPoint;
        public TextView price;
        public LinearLayout commentBlock;
        public TextView comment;
        public TextView distance;
        public ImageView distanceImg;
        public ImageView arrow;

        public Holder(final View itemView) {
            super(itemView);
            listItem = itemView.findViewById(R.id.list_item);
            fromPoint = itemView.findViewById(R.id.fromPoint);
            toPoint = itemView.findViewById(R.id.toPoint);
            price = itemView.findViewById(R.id.price);
            commentBlock = itemView.findViewById(R.id.commentBlock);
            comment = itemView.findViewById(R.id.comment);
            distance = itemView.findViewById(R.id.distance);
            distanceImg = itemView.findViewById(R.id.distanceImg);
            arrow = itemView.findViewById(R.id.arrow);
        }

    }
}

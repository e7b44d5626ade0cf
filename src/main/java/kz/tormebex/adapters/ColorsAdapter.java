/*
 * Shows ColorModel entries as a single-choice picker: each row gets the color as the palette
 * background, a name in the saved language, and a check image only on the selected row. Tapping an
 * unchecked row selects it and saves its English name under the driverColor key; tapping the
 * checked row clears the selection.
 */
package kz.tormebex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kz.tormebex.R;
import kz.tormebex.models.ColorModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.Holder>{
    private LayoutInflater inflater;
    private Context context;
    /**
     * Adapter position of the checked row, or -1 when none is checked; only the click handler
     * changes it, and each bind compares against it.
     */
    private int mPosition = -1;
    private List<ColorModel> colorsList;


    public ColorsAdapter(Context context, List<ColorModel> colorsList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.colorsList = colorsList;
    }


    @Override
    public ColorsAdapter.Holder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.color_item, parent, false);
        return new ColorsAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(final ColorsAdapter.Holder holder, final int position) {
        // Recycled holders may still carry an old check image, so both branches set the image; 0
        // removes it.
        if(position == mPosition){
            Log.e(StaticValues.logTag, position + " - true");
            holder.palette.setImageResource(R.drawable.done_fa);
        }else {
            Log.e(StaticValues.logTag, position + " - false");
            holder.palette.setImageResource(0);
        }

        final ColorModel colorModel = colorsList.get(position);
        Log.e(StaticValues.logTag, "nameKz: " + colorModel.getNameKz() +
                " nameRu: " + colorModel.getNameRu() +
                " nameEn: " + colorModel.getNameEn());

        holder.palette.setBackgroundResource(colorModel.getResourceId());

        // Codes other than "ru" and "en", including "kk", show the Kazakh name.
        switch (StringSaver.getVal(context, StaticValues.lang)){
            case "kk":
                holder.name.setText(colorModel.getNameKz());
                break;
            case "ru":
                holder.name.setText(colorModel.getNameRu());
                break;
            case "en":
                holder.name.setText(colorModel.getNameEn());
                break;
            default:
                holder.name.setText(colorModel.getNameKz());
        }

        holder.colorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No drawable means this row is unchecked, so it becomes the selection. The
                // position is read at click time because the bound one can be stale. Deselecting
                // leaves the saved driverColor value unchanged.
                if(holder.palette.getDrawable() == null){
                    mPosition = holder.getAdapterPosition();
                    StringSaver.setVal(context, StaticValues.driverColor, colorModel.getNameEn());
                }else {
                    mPosition = -1;
                }

                // Rebinds every row so the old check disappears; e.g. with row 1 checked, tapping
                // row 3 sets mPosition to 3 and both rows redraw.
                notifyDataSetChanged();

            }
        });

    }


    @Override
    public int getItemCount() {
        return colorsList.size();
    }


    public class Holder extends RecyclerView.ViewHolder {
        public LinearLayout colorItem;
        public TextView name;
        public ImageView palette;


        public Holder(final View itemView) {
            super(itemView);
            colorItem = itemView.findViewById(R.id.colorItem);
            name = itemView.findViewById(R.id.name);
            palette = itemView.findViewById(R.id.palette);
        }

    }
}
